/*
 * Handles a tap on an entry in one of the map's list dialogs, reading the tapped item according to
 * `kind`. A marker entry moves the map to that marker, fitting its shape when it has one. An
 * address entry centres the map on that address and shows a toast. A category entry gathers the
 * current file's markers of the matching types and opens a second list whose listener is a kind-0
 * instance over those markers, so both dialogs end up in the marker branch.
 */
package app.map.dialog;

import app.bounds.GeoBounds;
import app.ui.AppManager;
import app.map.FileUtils;
import app.map.Marker;
import app.map.MarkerManager;
import app.map.ToastMessage;
import app.map.TrackImporter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import org.greenrobot.eventbus.EventBus;
import org.osmdroid.api.IGeoPoint;
import app.compat.FontCompatBase;
import app.util.DialogHelper;
import app.geo.FontProviderLookup;
import app.geo.GeoUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import java.util.ArrayList;

public final class MapItemClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects how `items` is read: 0 holds Marker objects, 1 holds Address objects, and any other
     * value holds category label strings; the dialog index must point at the same position in
     * `items`.
     */
    public final int kind;
    public final MeasureOverlay host;
    public final ArrayList items;

    public MapItemClickListener(MeasureOverlay host, ArrayList items, int kind) {
        this.kind = kind;
        this.host = host;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // This starting zoom survives only for point markers (types 0–2), whose case leaves it
        // untouched; the address branch passes 17.0 directly.
        double zoom = 17.0;
        ArrayList items = this.items;
        MeasureOverlay host = this.host;
        switch (this.kind) {
            case 0: {
                Marker mapObject = (Marker) items.get(index);
                int type = mapObject.type;
                TrackImporter path = mapObject.path;
                MapController controller = host.controller;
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
                        // With no path or no computable bounds, there is nothing to fit, so the
                        // current zoom is kept.
                        if (path == null) {
                            zoom = controller.mapView.getZoomLevelDouble();
                            break;
                        }
                        GeoBounds bounds = GeoUtils.computeBounds(path);
                        if (bounds == null) {
                            zoom = controller.mapView.getZoomLevelDouble();
                            break;
                        }
                        GeoPoint southWest = bounds.southWest;
                        double west = southWest.getLongitude();
                        GeoPoint northEast = bounds.northEast;
                        double north = northEast.getLatitude();
                        double east = northEast.getLongitude();
                        double south = southWest.getLatitude();
                        // Fitting is skipped while the map view has no on-screen height, and the
                        // current zoom is kept instead.
                        if (controller.mapView.getScreenRect(null).height() <= 0) {
                            zoom = controller.mapView.getZoomLevelDouble();
                            break;
                        }
                        MapView mapView = controller.mapView;
                        // Fits the bounds at the largest zoom that shows them whole, centred
                        // vertically, without animation.
                        mapView.zoomToBoundingBox(new BoundingBox(north, east, south, west), false);
                        // Path types keep the fitted zoom, while the other shape types step one
                        // level further out, for example a fit at 15.0 becomes 14.0, which leaves
                        // a margin around the shape.
                        if (Marker.isPathType(type)) {
                            zoom = controller.mapView.getZoomLevelDouble();
                            break;
                        }
                        zoom = mapView.getZoomLevelDouble() - 1.0;
                        break;
                    }
                    default: {
                        zoom = controller.mapView.getZoomLevelDouble();
                        break;
                    }
                }

                GeoPoint target;
                // Point types centre on their stored coordinates, and shape types centre on the
                // centre computed from their path. When that yields nothing, the map is not
                // re-centred, although the fit above may already have changed the view.
                if (type != 0 && (type != 1 && type != 2)) {
                    if (path != null) {
                        GeoPoint centroid = GeoUtils.computeCenter(path);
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
            case 1: {
                Address address = (Address) items.get(index);
                double latitude = address.getLatitude();
                double longitude = address.getLongitude();
                host.centerOn(new GeoPoint(latitude, longitude), 17.0);
                // The toast goes through the default EventBus rather than being shown here, so it
                // only appears if something subscribed handles ToastMessage.
                EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Moved to location"), 1500));
                return;
            }
            default: {
                String label = (String) items.get(index);
                int[] types;
                // Labels are compared with their translated text, so the category list must have
                // been built from the same translated strings; an unrecognised label falls through
                // to null and the tap does nothing.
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
                    ArrayList<Integer> typeList = new ArrayList<>();
                    int length = types.length;
                    for (int i = 0; i < length; i++) {
                        typeList.add(Integer.valueOf(types[i]));
                    }

                    String title = (String) items.get(index);
                    MarkerManager markers = AppManager.instance.markerRepository;
                    ArrayList<Marker> matches = new ArrayList<>();
                    // Only markers stored under the session's last file id are considered.
                    int mapId = markers.session.lastFileId;
                    // Each types array holds distinct values, so a marker is added at most once,
                    // and matches keep the order the database returns.
                    for (Marker object : markers.database.getMarkers(mapId)) {
                        for (Integer wanted : typeList) {
                            if (object.type == wanted.intValue()) {
                                matches.add(object);
                            }
                        }
                    }

                    String[] labels = new String[matches.size()];
                    for (int i = 0; i < matches.size(); i++) {
                        Marker object = matches.get(i);
                        int objectType = object.type;
                        StringBuilder builder = new StringBuilder();
                        String name = object.description;
                        // An empty description falls back to the generic label for the marker's
                        // type.
                        if (name.isEmpty()) {
                            name = Marker.typeLabel(object.type);
                        }
                        builder.append(name);
                        builder.append(" (");
                        boolean isArea = Marker.isAreaType(objectType);
                        TrackImporter objectPath = object.path;
                        // The bracketed detail is the length for path types, the category word for
                        // types 0–2, and the area for area types and type 4. A shape without a
                        // path gets empty brackets, e.g. "Trail () (date)".
                        if (!isArea && objectType != 4) {
                            if (Marker.isPathType(objectType)) {
                                if (objectPath != null) {
                                    builder.append(FontProviderLookup.formatLength(GeoUtils.computeLength(objectPath)));
                                }
                            } else if (objectType == 0) {
                                builder.append(FontCompatBase.translateString("General"));
                            } else if (objectType == 1) {
                                builder.append(FontCompatBase.translateString("Warning"));
                            } else if (objectType == 2) {
                                builder.append(FontCompatBase.translateString("Info"));
                            }
                        } else if (objectPath != null) {
                            builder.append(FontProviderLookup.formatArea(2, GeoUtils.computeArea(objectPath)));
                        }
                        // The timestamp is formatted with the shared date format, giving the
                        // pattern "name (detail) (date)".
                        labels[i] = builder.append(") (").append(FileUtils.dateFormat.format(Long.valueOf(object.timestamp))).append(")")
                                .toString();
                    }

                    Context context = host.controller.mapView.getContext();
                    // The new listener gets `matches` in the same order as `labels`, so a tapped
                    // row index selects the right marker when it re-enters the kind-0 branch.
                    DialogHelper.showDialog("Cancel",
                            new AlertDialog.Builder(context).setTitle(FontCompatBase.translateString(title))
                            .setItems(labels, new MapItemClickListener(host, matches, 0)), null);
                }
                return;
            }
        }
    }
}
