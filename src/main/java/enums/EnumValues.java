package enums;

/**
 * Tips are passed around as numbers 1 to 5 (background restriction, draw area, points area,
 * marker, volume); this gives the 0-based position of one.
 */
public final class EnumValues
{
	public static int ordinal( int value )
	{
		return value - 1;
	}
}
