package app.map;

/**
 * Pairs two integers with a boxed value. The copy constructor clones the box, so the copy gets its
 * own box that still refers to the same wrapped object.
 */
public final class IndexedValue
{
	public final int major;
	public final int minor;
	public final CloneableBox box;

	public IndexedValue( int major, int minor, Object value )
	{
		this.major = major;
		this.minor = minor;
		this.box = new CloneableBox( value );
	}

	public IndexedValue( IndexedValue o ) throws CloneNotSupportedException
	{
		this.major = o.major;
		this.minor = o.minor;
		this.box = ( CloneableBox ) o.box.clone();
	}

}
