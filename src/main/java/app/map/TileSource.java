package app.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Online tile source of the map screen. Kind 0 builds OpenStreetMap paths (z/x/y plus the file
 * ending); kinds 1, 2 and 3 build Google tile queries for road, satellite and hybrid layers.
 */
public final class TileSource extends OnlineTileSourceBase {
	public final int kind;

	public TileSource(String name, int minZoom, int maxZoom, int tileSize, String ext,
			String[] baseUrls, String copyright, int kind) {
		super(name, minZoom, maxZoom, tileSize, ext, baseUrls, copyright);
		this.kind = kind;
	}

	@Override
	public String getTileURLString(long index) {
		int zoom = MapTileIndex.getZoom(index);
		int x = MapTileIndex.getX(index);
		int y = MapTileIndex.getY(index);
		if (kind == 0) {
			return getBaseUrl() + zoom + "/" + x + "/" + y + mImageFilenameEnding;
		}
		String layer = kind == 1 ? "m" : kind == 2 ? "s" : "y";
		return getBaseUrl() + "lyrs=" + layer + "&x=" + x + "&y=" + y + "&z=" + zoom;
	}
}
