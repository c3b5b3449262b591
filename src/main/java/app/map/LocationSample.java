package app.map;

import android.location.Location;

/**
 * Captures an index, a time and coordinates from an Android Location, with fallbacks when the
 * location is null.
 */
public final class LocationSample
{
	public final int index;
	public final long timeMillis;
	public final double latitude;
	public final double longitude;

	public LocationSample( int index, Location location )
	{
		// A null location gives Double.MAX_VALUE for both coordinates, which lies outside every
		// valid latitude and longitude. It also takes the current wall-clock time instead of the
		// fix time.
		double lat = ( location == null ) ? java.lang.Double.MAX_VALUE : location.getLatitude();
		double lng = ( location != null ) ? location.getLongitude() : java.lang.Double.MAX_VALUE;
		this.index = index;
		this.timeMillis = ( location == null ) ? System.currentTimeMillis() : location.getTime();
		this.latitude = lat;
		this.longitude = lng;
	}
}
