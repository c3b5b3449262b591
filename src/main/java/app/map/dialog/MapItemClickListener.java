package app.map.dialog;

import B0.GeoBounds;
import I0.AppManager;
import L0.FileUtils;
import L0.MapObject;
import L0.MarkerManager;
import L0.ToastMessage;
import L0.TrackImporter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import e2.EventBus;
import h2.IGeoPoint;
import app.compat.FontCompatBase;
import j0.DialogHelper;
import app.geo.FontProviderLookup;
import app.geo.GeoUtils;
import o2.GeoPoint;
import o2.TileSystem;
import p2.MapController;
import p2.MapProjection;
import p2.MapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Click handler for a list dialog. kind selects how items is read: 0 holds map objects, 1 holds
 * geocoded addresses, and any other value holds category labels that open a second dialog.
 */
public final class MapItemClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MeasureOverlay host;
    public final ArrayList items;

    public MapItemClickListener(MeasureOverlay host, ArrayList items, int kind) {
        this.kind = kind;
        this.host = host;
        this.items = items;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface item, int index) {
        // Default zoom. Types 0 to 2 leave it unchanged, so point markers are centred at level 17.
        double zoom = 17.0;
        ArrayList items = this.items;
        MeasureOverlay host = this.host;
        switch (this.kind) {
            case 0: {
                MapObject mapObject = (MapObject) items.get(index);
                int type = mapObject.type;
                TrackImporter path = mapObject.path;
                MapPanel panel = host.controller;
                switch (type) {
                    case 0:
                    case 1:
                    case 2: {
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        if (path == null) {
                            zoom = panel.mapView.getZoomLevelDouble();
                            break;
                        }
                        GeoBounds bounds = GeoUtils.bounds(path);
                        if (bounds == null) {
                            zoom = panel.mapView.getZoomLevelDouble();
                            break;
                        }
                        GeoPoint southWest = (GeoPoint) bounds.southWest;
                        double west = southWest.longitude;
                        GeoPoint northEast = (GeoPoint) bounds.northEast;
                        double north = northEast.latitude;
                        double east = northEast.longitude;
                        double south = southWest.latitude;
                        // A non-positive screen height means the view has no size yet. The fit
                        // below would divide by zero, so the current zoom is kept.
                        if (panel.mapView.getScreenRect(null).height() <= 0) {
                            zoom = panel.mapView.getZoomLevelDouble();
                            break;
                        }
                        MapView mapView = panel.mapView;
                        double maxZoomLevel = mapView.getMaxZoomLevel();
                        int width = mapView.getWidth();
                        int height = mapView.getHeight();
                        // Zoom level at which the bounds fit horizontally
                        double westX = TileSystem.x01FromLongitude(west, true);
                        double spanX = TileSystem.x01FromLongitude(east, true) - westX;
                        // East lying left of west in 0..1 space means the bounds cross the
                        // antimeridian, so the span wraps. For example, west 0.95 and east 0.05
                        // give a span of 0.10.
                        if (spanX < 0.0) {
                            spanX += 1.0;
                        }
                        double zoomX;
                        // Double.MIN_VALUE marks an axis with no extent and no zoom limit. It is
                        // compared by equality below, not used as a real zoom.
                        if (spanX == 0.0) {
                            zoomX = Double.MIN_VALUE;
                        } else {
                            // This is the zoom at which the span fills the width. For example, a
                            // width of 1080, a span of 0.01 and a tileSize of 256 give
                            // log2(421.875), about 8.72.
                            zoomX = Math.log(width / spanX / TileSystem.tileSize) / Math.log(2.0);
                        }
                        // Zoom level at which the bounds fit vertically
                        double northY = TileSystem.y01FromLatitude(north, true);
                        double spanY = TileSystem.y01FromLatitude(south, true) - northY;
                        double zoomY;
                        // Mercator y grows southward, so south minus north is positive for a real
                        // extent.
                        if (spanY <= 0.0) {
                            zoomY = Double.MIN_VALUE;
                        } else {
                            zoomY = Math.log(height / spanY / TileSystem.tileSize) / Math.log(2.0);
                        }
                        // If one axis has no extent, the other decides. Otherwise the smaller zoom
                        // is used so that both axes fit.
                        if (zoomX == Double.MIN_VALUE) {
                            zoomX = zoomY;
                        } else if (zoomY != Double.MIN_VALUE) {
                            zoomX = Math.min(zoomY, zoomX);
                        }
                        // When both axes are flat, as for a single point, the maximum zoom is
                        // used.
                        double fitZoom = zoomX == Double.MIN_VALUE || zoomX > maxZoomLevel ? maxZoomLevel : zoomX;
                        double targetZoom = Math.min(mapView.getMaxZoomLevel(), Math.max(fitZoom, mapView.getMinZoomLevel()));
                        double centerLatitude = (north + south) / 2.0;
                        double midLongitude = (east + west) / 2.0;
                        // Bounds crossing the antimeridian
                        double centerLongitude = east < west ? midLongitude + 180.0 : midLongitude;
                        double cleanCenterLongitude = TileSystem.cleanLongitude(centerLongitude);
                        GeoPoint center = new GeoPoint(centerLatitude, cleanCenterLongitude);
                        int viewWidth = mapView.getWidth();
                        int viewHeight = mapView.getHeight();
                        float mapOrientation = mapView.getMapOrientation();
                        boolean horizontalWrap = mapView.horizontalWrapEnabled;
                        boolean verticalWrap = mapView.verticalWrapEnabled;
                        int mapCenterOffsetX = mapView.getMapCenterOffsetX();
                        int mapCenterOffsetY = mapView.getMapCenterOffsetY();
                        Rect rect = new Rect(0, 0, viewWidth, viewHeight);
                        TileSystem tileSystem = MapView.getTileSystem();
                        // This projection is built at the target zoom only to measure where the
                        // bounds' edges land on screen. It is not the view's own projection.
                        MapProjection projection = new MapProjection(targetZoom, rect, center, 0L, 0L, mapOrientation,
                                horizontalWrap, verticalWrap, tileSystem, mapCenterOffsetX, mapCenterOffsetY);
                        boolean wrapY = projection.verticalWrapEnabled;
                        boolean wrapX = projection.horizontalWrapEnabled;
                        // Screen positions of the top and bottom edges of the bounds
                        Point point = new Point();
                        double pointMidLongitude = (east + west) / 2.0;
                        double rawPointLongitude = east < west ? pointMidLongitude + 180.0 : pointMidLongitude;
                        double pointLongitude = TileSystem.cleanLongitude(rawPointLongitude);
                        double maxLatitude = Math.max(north, south);
                        double pointX01 = TileSystem.x01FromLongitude(pointLongitude, wrapX);
                        double mapSize = projection.mapSize;
                        point.x = TileSystem.truncateToInt(projection.pixelXFromMercator(
                                TileSystem.wrapMercator(pointX01 * mapSize, mapSize, wrapX), wrapX));
                        // The top edge comes from the larger latitude and the bottom edge from the
                        // smaller one, whatever order north and south arrive in.
                        int topY = point.y = TileSystem.truncateToInt(projection.pixelYFromMercator(
                                TileSystem.wrapMercator(TileSystem.y01FromLatitude(maxLatitude, wrapY) * mapSize, mapSize, wrapY), wrapY));
                        double minLatitude = Math.min(north, south);
                        point.x = TileSystem.truncateToInt(projection.pixelXFromMercator(
                                TileSystem.wrapMercator(TileSystem.x01FromLongitude(pointLongitude, wrapX) * mapSize, mapSize, wrapX), wrapX));
                        int bottomY = point.y = TileSystem.truncateToInt(projection.pixelYFromMercator(
                                TileSystem.wrapMercator(TileSystem.y01FromLatitude(minLatitude, wrapY) * mapSize, mapSize, wrapY), wrapY));
                        // This gives the vertical shift that balances the gap around the bounds.
                        // For example, a height of 1000, topY 300 and bottomY 600 give
                        // (1000-600-300)/2 = 50.
                        int offsetY = (mapView.getHeight() - bottomY - topY) / 2;
                        if (offsetY != 0) {
                            projection.adjustOffsets(0L, offsetY);
                            projection.applyCenter(mapView.getWidth() / 2, mapView.getHeight() / 2, center, false);
                        }
                        ((MapController) mapView.getController()).mapView.setZoomLevel(targetZoom);
                        ((MapController) mapView.getController()).setCenter(center);
                        // Path types keep the fitted zoom. Other types in this range end one level
                        // below it.
                        if (MapObject.isPathType(type)) {
                            zoom = panel.mapView.getZoomLevelDouble();
                            break;
                        }
                        zoom = mapView.getZoomLevelDouble() - 1.0;
                        break;
                    }
                    default: {
                        zoom = panel.mapView.getZoomLevelDouble();
                        break;
                    }
                }

                GeoPoint target;
                // Marker types are centred on their own coordinates, and other types on the
                // centroid of their path. With no path or no centroid, centerOn is not called, so
                // only the zoom set above takes effect.
                if (type != 0 && (type != 1 && type != 2)) {
                    if (path != null) {
                        GeoPoint centroid = GeoUtils.centroid(path);
                        if (centroid != null) {
                            target = new GeoPoint((IGeoPoint) centroid);
                        } else {
                            target = null;
                        }
                    } else {
                        target = null;
                    }
                } else {
                    target = new GeoPoint(mapObject.latitude, mapObject.longitude);
                }
                if (target != null) {
                    host.centerOn(target, zoom);
                }
                return;
            }
            // Search results always go to zoom 17 and show a 1500 ms toast.
            case 1: {
                Address address = (Address) items.get(index);
                double latitude = address.getLatitude();
                double longitude = address.getLongitude();
                host.centerOn(new GeoPoint(latitude, longitude), 17.0);
                EventBus.getInstance().post(new ToastMessage(FontCompatBase.translateString("Moved to location"), 1500));
                return;
            }
            default: {
                String label = (String) items.get(index);
                int[] types;
                // Labels are compared in translated form, so they must match the strings the list
                // was built from. An unrecognised label does nothing.
                if (label.equals(FontCompatBase.translateString("Markers"))) {
                    types = new int[]{0, 2, 1};
                } else if (label.equals(FontCompatBase.translateString("Areas"))) {
                    types = new int[]{3, 6};
                } else if (label.equals(FontCompatBase.translateString("Paths"))) {
                    types = new int[]{5, 7};
                } else if (label.equals(FontCompatBase.translateString("Layouts"))) {
                    types = new int[]{4};
                } else {
                    types = null;
                }

                if (types != null) {
                    SimpleDateFormat dateTimeFormat = FileUtils.dateTimeFormat;
                    ArrayList<Integer> typeList = new ArrayList<>();
                    int length = types.length;
                    for (int i = 0; i < length; i++) {
                        typeList.add(Integer.valueOf(types[i]));
                    }

                    String title = (String) items.get(index);
                    MarkerManager markers = AppManager.instance.markerRepository;
                    ArrayList<MapObject> matches = new ArrayList<>();
                    int mapId = markers.session.mapId;
                    // Objects come out in database order, not in the order of types. Each object
                    // is added at most once because no type list repeats a value.
                    for (MapObject object : (ArrayList<MapObject>) markers.database.loadMarkers(mapId)) {
                        for (Integer wanted : typeList) {
                            if (object.type == wanted.intValue()) {
                                matches.add(object);
                            }
                        }
                    }

                    String[] labels = new String[matches.size()];
                    for (int i = 0; i < matches.size(); i++) {
                        MapObject object = matches.get(i);
                        int objectType = object.type;
                        StringBuilder builder = new StringBuilder();
                        String name = object.description;
                        // An empty description falls back to the type's own label.
                        if (name.isEmpty()) {
                            name = MapObject.typeLabel(object.type);
                        }
                        builder.append(name);
                        builder.append(" (");
                        boolean isArea = MapObject.isAreaType(objectType);
                        TrackImporter objectPath = object.path;
                        // Areas and type 4 show their area, paths show their length, and types 0
                        // to 2 show a category word. An area or path without geometry shows empty
                        // parentheses.
                        if (!isArea && objectType != 4) {
                            if (MapObject.isPathType(objectType)) {
                                if (objectPath != null) {
                                    builder.append(FontProviderLookup.formatLength(GeoUtils.length(objectPath)));
                                }
                            } else if (objectType == 0) {
                                builder.append(FontCompatBase.translateString("General"));
                            } else if (objectType == 1) {
                                builder.append(FontCompatBase.translateString("Warning"));
                            } else if (objectType == 2) {
                                builder.append(FontCompatBase.translateString("Info"));
                            }
                        } else if (objectPath != null) {
                            builder.append(FontProviderLookup.formatMeasure(2, GeoUtils.area(objectPath)));
                        }
                        // The label reads "name (detail) (date)".
                        labels[i] = builder.append(") (").append(FileUtils.dateFormat.format(Long.valueOf(object.timestamp))).append(")")
                                .toString();
                    }

                    Context context = host.controller.mapView.getContext();
                    // The nested dialog reuses this class with kind 0 over matches, so each
                    // clicked index picks the object at the same position.
                    DialogHelper.show("Cancel",
                            new AlertDialog.Builder(context).setTitle(FontCompatBase.translateString(title))
                            .setItems(labels, new MapItemClickListener(host, matches, 0)), null);
                }
                return;
            }
        }
    }
}
