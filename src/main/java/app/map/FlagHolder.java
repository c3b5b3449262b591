package app.map;

/**
 * Wraps a single boolean that is fixed at construction.
 */
public final class FlagHolder
{
	public final boolean flag;

	public FlagHolder( boolean flag )
	{
		this.flag = flag;
	}
}
