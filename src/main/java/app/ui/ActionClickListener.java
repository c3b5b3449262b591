/*
 * Handles dialog button clicks for several unrelated screens, with the constructor's action number
 * choosing which branch runs and how target and payload are cast. The branches ask for
 * permissions, start the location service, save event filters, start Drive imports, or remove a
 * marker with its files and database row. Others post a map tap choice, save slider and colour
 * settings, or jump to typed coordinates or a geocoded address. Most branches read shared state
 * from AppManager.instance, so that instance must exist before a click arrives. Several branches
 * post their result on the default EventBus instead of returning it.
 */
package app.ui;

import app.io.ImportSuccessListener;

import app.listener.LoggingListener;

import app.map.CountedLabel;
import app.map.DriveQueryTask;
import app.map.DriveUploader;
import app.map.LocationSample;
import app.map.Listener;
import app.map.MapEvent;
import app.map.MarkerData;
import app.map.MarkerDatabase;
import app.map.MarkerIconCache;
import app.map.MarkerManager;
import app.map.EventFilterStore;
import app.map.StoragePaths;
import app.map.ToastMessage;
import app.map.Marker;

import app.map.dialog.ExportListView;
import app.map.dialog.LayerListView;
import app.map.dialog.MapItemClickListener;
import app.map.dialog.MapController;
import app.map.dialog.MeasureOverlay;
import app.map.dialog.ValueSliderView;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.BootActivity;

import org.osmdroid.util.GeoPoint;

import org.greenrobot.eventbus.EventBus;

import app.util.DialogHelper;

import app.compat.FontCompatBase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 7 have their own case and any other value falls
     * to the spinner colour branch.
     */
    public final int action;
    /**
     * target and payload are plain Objects cast per branch, so the caller must pass the pair of
     * types that branch expects or onClick throws ClassCastException.
     */
    public final Object target;
    public final Object payload;

    public ActionClickListener(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EventFilterStore store;
        switch (this.action) {
            case 0:
                ((BootActivity) target).requestPermissions((String[]) payload, 1);
                return;

            case 1:
                BootActivity activity = (BootActivity) target;
                SharedPreferences.Editor editor = ((SharedPreferences) payload).edit();
                // The flag is written before the service starts; apply stores it asynchronously,
                // so the service may start before it reaches disk.
                editor.putBoolean("background_location_asked", true);
                editor.apply();
                activity.startLocationService();
                return;

            case 2:
                store = (EventFilterStore) target;
                LayerListView filterLayer = (LayerListView) payload;

                // Each non-null adapter item is written into the layer map under its code with the
                // inverse of its checked flag, e.g. a checked item stores false.
                for (int index = 0; index < filterLayer.adapter.getCount(); index++) {
                    MapEvent item = (MapEvent) filterLayer.adapter.getItem(index);
                    if (item != null) {
                        filterLayer.layers.put(item.code, !item.checked);
                    }
                }

                MarkerDatabase database = store.database;
                LinkedHashMap filters = store.filters;
                // Saving holds the database's lock so it cannot interleave with other code that
                // synchronizes on the same MarkerDatabase.
                synchronized (database) {
                    database.saveEvents(filters, true);
                }

                // After saving, every registered listener refreshes so it reads the new filter
                // state.
                Iterator listeners = store.items.iterator();

                while (listeners.hasNext()) {
                    ((Listener) listeners.next()).refresh();
                }

                return;

            case 3:
                ExportListView exportListView = (ExportListView) target;

                List<String> imports = exportListView.getImports();
                // An empty selection posts a CountedLabel with count 0, which AppManager shows as
                // a short toast.
                if (imports.isEmpty()) {
                    EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("No files selected"), 0));
                } else {
                    DriveUploader client = AppManager.instance.driveClient;
                    String container;
                    // With no Drive client set, the branch ends without any message or import.
                    if (client != null) {
                        // Each click gets a new folder under the external cache directory named by
                        // a random UUID, so files from separate imports do not share a folder;
                        // requireNonNull throws if that directory is unavailable.
                        container = Objects.requireNonNull(((Context) payload).getExternalCacheDir()).getAbsolutePath() +
                                "/" + UUID.randomUUID().toString();
                        File file = new File(container);
                        if (file.mkdir()) {
                            Iterator iterator = imports.iterator();

                            // One query task per selected name runs on the client's executor; its
                            // success handler gets the temporary folder path, and cancel and
                            // failure go to logging listeners.
                            while (iterator.hasNext()) {
                                String fileName = (String) iterator.next();
                                String parentPath = file.getAbsolutePath();
                                LoggingListener logger = new LoggingListener(5);
                                DriveQueryTask queryTask = new DriveQueryTask(client, fileName, 1);
                                Task task = Tasks.call(client.executor, queryTask);
                                task.addOnSuccessListener(new ImportSuccessListener(client, 2, parentPath, logger));
                                task.addOnCanceledListener(new LoggingListener(3));
                                task.addOnFailureListener(new LoggingListener(4));
                            }
                        } else {
                            // If the folder cannot be created, no import starts and only a log
                            // line remains.
                            Log.e("FieldMate", "Error: Failed to create temporary folder for import");
                        }
                    }
                }

                return;

            case 4:
                MapController mapController = (MapController) target;
                Marker marker = (Marker) payload;

                MarkerManager manager = AppManager.instance.markerRepository;

                File file;
                // Action 4: if hasImage is set, the image file is deleted; if hasAudio is set, the
                // audio file is. Both are named after marker.name, e.g. "abc" gives abc.jpeg in
                // path 3 and abc.3gp in path 4. A failed delete is logged and removal goes on.
                if (marker.hasImage) {
                    StringBuilder imagePath = new StringBuilder().append(manager.storage.getPath(3)).append("/");
                    String imageFile = DialogHelper.concat(imagePath, marker.name, ".jpeg");
                    file = new File(imageFile);
                    if (file.exists()) {
                        boolean fileDeleted = file.delete();
                        if (!fileDeleted) {
                            Log.e("FieldMate", "Failed to delete image: " + file.getName());
                        }
                    }
                }

                if (marker.hasAudio) {
                    StringBuilder audioPath = new StringBuilder().append(manager.storage.getPath(4)).append("/");
                    String audioFile = DialogHelper.concat(audioPath, marker.name, ".3gp");
                    file = new File(audioFile);
                    if (file.exists()) {
                        boolean fileDeleted = file.delete();
                        if (!fileDeleted) {
                            Log.e("FieldMate", "Failed to delete audio: " + file.getName());
                        }
                    }
                }

                // The row is matched by the session's current file id and the marker name as guid,
                // so a marker with the same name under another file id is left untouched.
                int fileId = manager.session.lastFileId;
                SQLiteOpenHelper helper = manager.database;
                // The lock on the helper serializes this write with other code that synchronizes
                // on the same helper.
                synchronized (helper) {
                    SQLiteDatabase db = helper.getWritableDatabase();

                    try {
                        db.delete("markers", "fileId = ? AND guid = ?", new String[]{String.valueOf(fileId), marker.name});
                    } catch (Throwable throwable) {
                        // On an error the database is closed before the error is rethrown, and a
                        // failure while closing is attached as suppressed so the first error is
                        // the one seen.
                        if (db != null) {
                            try {
                                db.close();
                            } catch (Throwable closeError) {
                                throwable.addSuppressed(closeError);
                            }
                        }
                        throw throwable;
                    }

                    db.close();
                }

                // The marker leaves the in-memory list only after the delete returns; a thrown
                // delete leaves it in place.
                manager.markers.remove(marker);

                // A sample built from the marker's status code goes to the map bus, then
                // postInvalidate schedules a redraw and may be called from any thread.
                LocationSample event = new LocationSample(MarkerIconCache.statusCodeFor(marker, false), null);

                AppManager.instance.mapBus.addSample(event);
                mapController.mapView.postInvalidate();

                EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Removed"), 1500));

                return;

            case 5:
                MapController mapControllerB = (MapController) target;

                // Only items 0, 1 and 2 post a MarkerData with the tapped point, e.g. item 1 at
                // 52.1, 4.3 posts MarkerData(1, 52.1, 4.3); any other index just redraws.
                if (which == 0 || which == 1 || which == 2) {
                    EventBus.getDefault().post(new MarkerData(which, ((GeoPoint) payload).getLatitude(), ((GeoPoint) payload).getLongitude()));
                }

                mapControllerB.mapView.postInvalidate();

                return;

            case 6:
                MeasureOverlay measureOverlay = (MeasureOverlay) target;

                ValueSliderView slider = (ValueSliderView) payload;

                // The slider value is applied to the overlay first and then stored under
                // gps_accuracy_meters so it persists.
                measureOverlay.gpsAccuracyMeters = slider.getValue();

                SharedPreferences.Editor editor1 = AppManager.instance.prefs.edit();
                editor1.putInt("gps_accuracy_meters", measureOverlay.gpsAccuracyMeters);
                editor1.apply();

                measureOverlay.controller.mapView.postInvalidate();

                return;

            case 7:
                MeasureOverlay measureOverlayB = (MeasureOverlay) target;

                EditText input = (EditText) payload;

                String query = input.getText().toString();

                // An empty query does nothing.
                if (query.isEmpty()) {
                    return;
                }

                // Input with exactly one comma is tried as latitude and longitude, e.g. "52.1,
                // 4.3" splits into two parts, parseDouble trims the space, and centerOn receives
                // that point with 15.0. Three parts, or a part that is not a number, fall through
                // to geocoding.
                String[] coords = query.split(",");
                if (coords.length == 2) {
                    try {
                        double lat = Double.parseDouble(coords[0]);
                        double lon = Double.parseDouble(coords[1]);

                        GeoPoint targetPoint = new GeoPoint(lat, lon);
                        measureOverlayB.centerOn(targetPoint, 15.0);

                        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Moved to coordinates"), 1500));
                        return;
                    } catch (NumberFormatException ex) {
                        // Not coordinates, proceed to geocoding
                    }
                }

                ArrayList addresses = new ArrayList();

                StoragePaths paths = AppManager.instance.locationSearch;

                List geocodingResults = new ArrayList();

                // Geocoding asks for at most 10 matches; a missing Geocoder or any exception is
                // printed and leaves the result list empty, which ends in the "No addresses found"
                // toast.
                try {
                    if (!Geocoder.isPresent()) {
                        throw new Exception("Error: Geocoder not present");
                    }

                    AppService service = paths.service;
                    Geocoder geocoder = new Geocoder(service);
                    List results = geocoder.getFromLocationName(query, 10);
                    if (results != null) {
                        geocodingResults = results;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Iterator addr = geocodingResults.iterator();

                // The outer loop body runs once, since both of its exits return.
                while (true) {
                    while (addr.hasNext()) {
                        Address address = (Address) addr.next();
                        // Only addresses with a non-empty first line and both coordinates are
                        // kept, so every dialog row has a label and a position.
                        if (address != null && !TextUtils.isEmpty(address.getAddressLine(0))) {
                            if (address.hasLatitude() && address.hasLongitude()) {
                                addresses.add(address);
                            }
                        }
                    }

                    if (addresses.isEmpty()) {
                        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("No addresses found"), 2500));
                        return;
                    }

                    int addressCount = addresses.size();
                    String[] addressStrings = new String[addressCount];

                    // Row labels follow the order of the kept list, which the item listener also
                    // receives, so a tapped index picks the matching Address.
                    for (int idx = 0; idx < addressStrings.length; ++idx) {
                        addressStrings[idx] = ((Address) addresses.get(idx)).getAddressLine(0);
                    }

                    Context context = measureOverlayB.controller.mapView.getContext();

                    // The dialog is built on the map view's context.
                    AlertDialog.Builder addressDialog = (new AlertDialog.Builder(context)).setTitle(FontCompatBase.translateString("Select Address")).setItems(addressStrings, new MapItemClickListener(measureOverlayB, addresses, 1));
                    DialogHelper.showDialog("Cancel", addressDialog, null);

                    return;

                }


            default:
                MeasureOverlay measureOverlayC = (MeasureOverlay) target;

                Spinner spinner = (Spinner) payload;

                // The adapter item at the selected position must be an Integer; it is stored as
                // marker_color and set on the controller before the redraw.
                int selectedColor = (Integer) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());

                SharedPreferences.Editor colorEditor = AppManager.instance.prefs.edit();
                colorEditor.putInt("marker_color", selectedColor);
                colorEditor.apply();

                measureOverlayC.controller.markerColor = selectedColor;
                measureOverlayC.controller.mapView.postInvalidate();
        }
    }
}
