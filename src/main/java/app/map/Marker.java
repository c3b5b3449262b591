/*
 * Holds one map item, told apart by the int type: a point, a path, an area or a four-corner
 * layout, with the static helpers giving labels and predicates for each type. The constructors
 * differ in where the position, timestamp and bounds come from. New items take the current time,
 * path-based ones derive their position from the points, stored ones take every value as given,
 * and the copy builds new path and corner objects. bounds is set only for type 4 with exactly four
 * points.
 */
package app.map;

import app.bounds.GeoBounds;
import app.compat.FontCompatBase;
import app.geo.GeoUtils;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import java.util.Collections;

public final class Marker {
	public final GeoBounds bounds;
	public final String comment;
	public final String description;
	public final String name;
	public final TrackImporter path;
	public final int type;
	public final long timestamp;
	public final boolean hasAudio;
	public double latitude;
	public double longitude;
	public int style;
	public boolean hasImage;

	/**
	 * New marker.
	 */
	public Marker( final String name, final int type, final double latitude,
			final double longitude, final String description, final String comment,
			final boolean hasAudio) {
		this.name = name;
		this.timestamp = System.currentTimeMillis();
		this.type = type;
		this.path = null;
		this.bounds = null;
		this.latitude = latitude;
		this.longitude = longitude;
		this.style = 0;
		this.description = description;
		this.comment = comment;
		this.hasImage = false;
		this.hasAudio = hasAudio;
	}

	/**
	 * New marker with a path.
	 */
	public Marker( final String name, final int type, final TrackImporter path,
			final String description, final String comment, final int style, final boolean hasAudio) {
		// Path types 5 and 7 anchor at their last point. Other shapes use the computed center and
		// fall back to the first point when it is null, so the path must hold at least one point.
		final IGeoPoint center = isPathType(type)
				? Collections.unmodifiableList(path.points).get(Collections.unmodifiableList(path.points).size() - 1)
				: GeoUtils.computeCenter(path);

		this.name = name;
		this.type = type;
		this.timestamp = System.currentTimeMillis();
		this.latitude =
				center == null ? Collections.unmodifiableList(path.points).get(0).getLatitude() : center.getLatitude();
		this.longitude =
				center == null ? Collections.unmodifiableList(path.points).get(0).getLongitude() : center.getLongitude();
		this.path = path;
		// toBounds returns null unless the path has exactly four points.
		this.bounds = type == 4 ? toBounds(path) : null;
		this.description = description;
		this.comment = comment;
		this.style = style;
		this.hasImage = false;
		this.hasAudio = hasAudio;
	}

	/**
	 * Existing marker.
	 */
	public Marker( final String name, final long timestamp, final int type,
			final double latitude, final double longitude, final TrackImporter path,
			final String description, final String comment, final int style,
			final boolean hasImage, final boolean hasAudio) {
		this.name = name;
		this.timestamp = timestamp;
		this.type = type;
		this.path = path;
		this.bounds = type == 4 ? toBounds(path) : null;
		this.latitude = latitude;
		this.longitude = longitude;
		this.style = style;
		this.description = description;
		this.comment = comment;
		this.hasImage = hasImage;
		this.hasAudio = hasAudio;
	}

	/**
	 * Copy.
	 */
	public Marker( final Marker source) {
		this.name = source.name;
		this.timestamp = source.timestamp;
		this.type = source.type;
		this.latitude = source.latitude;
		this.longitude = source.longitude;
		// A new TrackImporter is built from the source path, and each corner below becomes a new
		// GeoPoint, so the copy holds none of the source's bounds objects.
		this.path = source.path == null ? null : new TrackImporter(source.path);

		GeoBounds boundsCopy = null;

		if (source.bounds != null) {
			boundsCopy = new GeoBounds();
			boundsCopy.northWest = new GeoPoint(source.bounds.northWest);
			boundsCopy.northEast = new GeoPoint(source.bounds.northEast);
			boundsCopy.southWest = new GeoPoint(source.bounds.southWest);
			boundsCopy.southEast = new GeoPoint(source.bounds.southEast);
		}

		this.bounds = boundsCopy;
		this.description = source.description;
		this.comment = source.comment;
		this.style = source.style;
		this.hasImage = source.hasImage;
		this.hasAudio = source.hasAudio;
	}

	/**
	 * The points are read as a ring around the rectangle: 0 is north-west, 1 north-east, 2
	 * south-east and 3 south-west. Any other point count gives null.
	 */
	public static GeoBounds toBounds(final TrackImporter path) {
		if (path == null) {
			return null;
		} else if (Collections.unmodifiableList(path.points).size() != 4) {
			return null;
		}

		final GeoBounds bounds = new GeoBounds();

		bounds.northWest = new GeoPoint(Collections.unmodifiableList(path.points).get(0));
		bounds.northEast = new GeoPoint(Collections.unmodifiableList(path.points).get(1));
		bounds.southWest = new GeoPoint(Collections.unmodifiableList(path.points).get(3));
		bounds.southEast = new GeoPoint(Collections.unmodifiableList(path.points).get(2));

		return bounds;
	}

	/**
	 * Types 3 and 6 are areas and 5 and 7 are paths, while 6 and 7 are the filled variants, so a
	 * type can be both filled and an area or a path.
	 */
	public static boolean isAreaType( final int type) {
		return type == 3 || type == 6;
	}

	public static boolean isPathType( final int type) {
		return type == 5 || type == 7;
	}

	public static boolean isFilledType( final int type) {
		return type == 6 || type == 7;
	}

	/**
	 * Any type outside 3 through 7, such as 0, gets the Marker label.
	 */
	public static String typeLabel( final int type) {
		switch (type) {
			case 6:
			case 3: {
				return FontCompatBase.translateString("Area");
			}
			case 4: {
				return FontCompatBase.translateString("Layout");
			}
			case 7:
			case 5: {
				return FontCompatBase.translateString("Path");
			}
		}

		return FontCompatBase.translateString("Marker");
	}
}
