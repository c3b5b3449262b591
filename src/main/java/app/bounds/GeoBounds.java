package app.bounds;

import org.osmdroid.util.GeoPoint;

/**
 * The four corners of a box on the map. Corners start as null and are set by the caller.
 */
public final class GeoBounds {
    public GeoPoint northWest;
    public GeoPoint northEast;
    public GeoPoint southWest;
    public GeoPoint southEast;
}
