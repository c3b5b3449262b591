/*
 * Wraps one object so it can be copied through Object.clone; the copy is shallow and shares the
 * same value reference.
 */
package app.map;

public final class CloneableBox implements Cloneable
{
	public final Object value;

	public CloneableBox( Object value )
	{
		this.value = value;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
