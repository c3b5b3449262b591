package app.map;

/**
 * Mutable holder for one string, which is null until it is assigned.
 */
public final class TextHolder
{
	public String text;
}
