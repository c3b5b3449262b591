package app.map;

/**
 * Wraps a single string that is set once by the constructor.
 */
public final class LabelHolder
{
	public final String text;

	public LabelHolder( String text )
	{
		this.text = text;
	}
}
