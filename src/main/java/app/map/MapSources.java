/*
 * Declares four fixed tile sources and picks one of them from the map_tile_source preference.
 * preferenceKeys lists their names. getSelectedSource compares the stored key against each name
 * and falls back to the hybrid source for an empty or unmatched key.
 */
package app.map;

import app.ui.AppManager;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public abstract class MapSources {

	public static final TileSource openStreetMap = new TileSource("Open Street Map", 1, 19,
			256, ".png", new String[] { TileSourceFactory.DEFAULT_TILE_SOURCE.getBaseUrl() },
			"© OpenStreetMap contributors", 0);

	public static final TileSource googleMaps = new TileSource("Google Maps", 0, 22, 256,
			"", new String[] { "https://mt3.google.com/vt/" },
			"© Google LLC", 1);

	public static final TileSource googleMapsSatellite = new TileSource("Google Maps Satellite",
			0, 21, 256, "", new String[] { "https://mt.google.com/vt/" },
			"© Google LLC", 2);

	public static final TileSource googleMapsHybrid = new TileSource("Google Maps Hybrid", 0, 21,
			256, "", new String[] { "https://mt.google.com/vt/" },
			"© Google LLC", 3);

	public static final String[] preferenceKeys;

	static {
		// The order is hybrid, satellite, road map, then OpenStreetMap.
		preferenceKeys = new String[] { googleMapsHybrid.name(), googleMapsSatellite.name(),
				googleMaps.name(), openStreetMap.name() };
	}

	public static TileSource getSelectedSource() {
		final String key =
				AppManager.instance.prefs.getString("map_tile_source", "");

		if (key.equals(openStreetMap.name())) {
			return openStreetMap;
		} else if (key.equals(googleMaps.name())) {
			return googleMaps;
		} else if (key.equals(googleMapsSatellite.name())) {
			return googleMapsSatellite;
		}

		return googleMapsHybrid;
	}
}
