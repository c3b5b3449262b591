/*
 * Builds and holds the app-wide services. On construction it makes sure six storage directories
 * exist, opens preferences, resets the timeline values, builds the database, caches, trackers and
 * stores, and registers itself on the default EventBus. Other code reaches these through the
 * static instance field. attachActivity links a MainActivity so toasts, takePicture calls and
 * screenshot sharing have a screen to use. Map positions and integer pairs go into the same
 * preferences through small helpers, and EventBus CountedLabel and TextHolder messages become
 * toasts and takePicture calls.
 */
package app.ui;

import app.cache.ImageCache;

import core.AppHelper;

import app.sync.SyncScheduler;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.compat.FontCompatBase;
import app.geo.FontProviderLookup;
import app.map.ClockState;
import app.map.CountedLabel;
import app.map.DriveUploader;
import app.map.EventFilterStore;
import app.map.FileUtils;
import app.map.HeadingTracker;
import app.map.LocationTracker;
import app.map.MarkerDatabase;
import app.map.MarkerIconCache;
import app.map.MarkerManager;
import app.map.NoteStore;
import app.map.StoragePaths;
import app.map.TextHolder;
import app.map.ValueCache;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;

import org.osmdroid.util.GeoPoint;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Central application facade that wires services, manages activity lifecycle, and coordinates between components
public final class AppManager {
    /**
     * Shared instance read by saveMapPosition and by other classes; the constructor does not
     * assign it, so whoever creates the manager must store it here before those reads.
     */
    public static AppManager instance;
    public final AppService appService;
    public final MarkerDatabase dataStore;
    public final SharedPreferences prefs;
    public final StoragePaths storage;
    public final ClockState timelineClock;
    public final CompositeDisposable disposables;
    public final NoteStore markerFiles;
    public final MarkerManager markerRepository;
    public final EventFilterStore eventFilterStore;
    public final HeadingTracker headingTracker;
    public final LocationTracker locationTracker;
    /**
     * activity and driveClient are the two non-final fields; attachActivity replaces the first and
     * clears the second.
     */
    public MainActivity activity;
    public final SyncScheduler audioRecorder;
    public final AppHelper tips;
    public final AppHelper driveSettings;
    public final MarkerIconCache markerIcons;
    public DriveUploader driveClient;
    public final ImageCache audioPlayer;
    public final StoragePaths locationSearch;
    public final ImageCache thumbnailCache;
    public final ValueCache sessionBus;
    public final ValueCache mapBus;

    public static void saveMapPosition(double lat, double lon) {
        SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
        
        // Double.MAX_VALUE in either coordinate is the signal to clear the start position to an
        // empty string.
        if (lat == Double.MAX_VALUE || lon == Double.MAX_VALUE) {
            editor.putString("start_map_with_location_position", "");
        } else {
            // Locale.US keeps a dot as the decimal mark, so 52.1 and 4.3 are stored as
            // "52.100000,4.300000" whatever the device language.
            String position = String.format(Locale.US, "%f,%f", lat, lon);
            editor.putString("start_map_with_location_position", position);
        }
        
        editor.apply();
    }

    public final void attachActivity(MainActivity activity) {
        this.activity = activity;
        // Clearing the Drive client here drops any client from an earlier activity, so one must be
        // set again before Drive actions work.
        this.driveClient = null;

        // Unit settings are copied into static fields, with defaults false, 0 and 0 when absent.
        FontProviderLookup.imperialUnits = this.prefs.getBoolean("imperial_units", false);
        FontProviderLookup.areaUnit    = this.prefs.getInt("area_unit",    0);
        FontProviderLookup.distanceUnit = this.prefs.getInt("distance_unit", 0);

        // Three raw resources are written into storage path 5, the directory the constructor makes
        // sure exists.
        FileUtils.saveRawResourceAsPng(this.appService, R.raw.fm_general_marker_kml, this.storage.getPath(5));
        FileUtils.saveRawResourceAsPng(this.appService, R.raw.fm_info_marker_kml, this.storage.getPath(5));
        FileUtils.saveRawResourceAsPng(this.appService, R.raw.fm_warning_marker_kml, this.storage.getPath(5));
    }

    public final void shareScreenshot(File imageFile) {
        // Without an attached activity nothing happens, since the chooser is started from it.
        if (this.activity == null) return;

        Context context = this.appService;
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app or getUriForFile throws.
        String authority = context.getApplicationContext().getPackageName() + ".provider";
        Uri fileUri = FileProvider.getUriForFile(context, authority, imageFile);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        try {
            Intent chooserIntent = Intent.createChooser(sendIntent, FontCompatBase.translateString("Share screenshot"));
            
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(
                chooserIntent, 
                PackageManager.MATCH_DEFAULT_ONLY
            );
            
            // Each resolved package gets read and write access to the file URI before the chooser
            // opens.
            for (ResolveInfo resolveInfo : resInfoList) {
                context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
            
            activity.startActivity(chooserIntent);
            
        } catch (ActivityNotFoundException e) {
            // If no activity can take the share, a short toast replaces the chooser.
            Toast.makeText(activity, FontCompatBase.translateString("No app available for sharing"), 
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When asStartPosition is true, the point becomes the start-up position. When it is false, the
     * start-up position is cleared even for a null point. A null point then skips the
     * last-position update below.
     */
    public final void storeMapPosition(GeoPoint point, boolean asStartPosition) {
        if (asStartPosition) {
            if (point != null) {
                saveMapPosition(point.getLatitude(), point.getLongitude());
            }
        } else {
            saveMapPosition(Double.MAX_VALUE, Double.MAX_VALUE);
        }

        if (point == null) {
            return;
        }

        // The last viewed position is saved as two floats, which keep about seven significant
        // digits, e.g. 52.123456789 is stored near 52.12346.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putFloat("map_latitude", (float) point.getLatitude());
        editor.putFloat("map_longitude", (float) point.getLongitude());
        editor.apply();
    }

    public final void savePreferenceIntPair(int first, int second, String key) {
        // An empty key stores nothing; e.g. first 3, second 7 and key "k" store "3,7" under k.
        if (key.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();

        String pairValue = first + "," + second;
        editor.putString(key, pairValue);
        editor.apply();
    }

    /**
     * Runs on the main thread; the label's count is passed as the toast duration, so 0 gives a
     * short toast and 1 a long one. Errors are printed, not rethrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(CountedLabel event) {
        try {
            if (this.activity != null) {
                Toast.makeText(this.activity, event.text, event.count).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message text goes to the activity's takePicture; with no attached activity the message
     * is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(TextHolder message) {
        try {
            if (this.activity != null) {
                this.activity.takePicture(message.text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AppManager(AppService service) throws Exception {
        this.appService = service;
        
        StoragePaths storagePaths = new StoragePaths(service);
        this.storage = storagePaths;
        
        String appDir = storagePaths.getPath(0);
        // The app directory uses mkdirs so missing parents are created; the other five use mkdir,
        // which creates only the last level. Any failure throws and stops construction.
        if (!new File(appDir).exists()) {
            if (!new File(appDir).mkdirs()) {
                throw new Exception("Failed to create App directory");
            }
        }
        
        String screenshotsDir = storagePaths.getPath(1);
        if (!new File(screenshotsDir).exists()) {
            if (!new File(screenshotsDir).mkdir()) {
                throw new Exception("Failed to create Screenshots directory");
            }
        }
        
        String exportsDir = storagePaths.getPath(2);
        if (!new File(exportsDir).exists()) {
            if (!new File(exportsDir).mkdir()) {
                throw new Exception("Failed to create Exports directory");
            }
        }
        
        String photosDir = storagePaths.getPath(3);
        if (!new File(photosDir).exists()) {
            if (!new File(photosDir).mkdir()) {
                throw new Exception("Failed to create Images directory");
            }
        }
        
        String audioDir = storagePaths.getPath(4);
        if (!new File(audioDir).exists()) {
            if (!new File(audioDir).mkdir()) {
                throw new Exception("Failed to create Recordings directory");
            }
        }
        
        String resourcesDir = storagePaths.getPath(5);
        if (!new File(resourcesDir).exists()) {
            if (!new File(resourcesDir).mkdir()) {
                throw new Exception("Failed to create Resources directory");
            }
        }
        
        // Preferences are private to the app, and the timeline time and period are reset to 0 on
        // every construction.
        SharedPreferences prefs = service.getSharedPreferences("field_mate_ralmerel", Context.MODE_PRIVATE);
        this.prefs = prefs;
        
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("timeline_time", 0);
        prefsEditor.putLong("timeline_period", 0);
        prefsEditor.apply();
        
        // Order matters here. The database must exist before the filter store, marker file store and
        // marker manager that take it. Both ValueCaches must exist before the trackers that
        // receive them.
        this.dataStore = new MarkerDatabase(service, storagePaths);
        
        // The clock starts enabled at time 0, the same value just written to the timeline
        // preferences.
        ClockState timelineState = new ClockState();
        timelineState.time = 0;
        timelineState.enabled = true;
        this.timelineClock = timelineState;
        
        // sessionBus is built with 1 and mapBus with 0; mapBus also receives the marker removal
        // samples posted by ActionClickListener.
        this.sessionBus = new ValueCache(1);
        this.driveSettings = new AppHelper(service);
        this.markerIcons = new MarkerIconCache(service);
        this.mapBus = new ValueCache(0);
        this.eventFilterStore = new EventFilterStore(this.dataStore);
        HeadingTracker headingTracker = new HeadingTracker(service, this.mapBus, this.sessionBus);
        this.headingTracker = headingTracker;
        NoteStore markerFiles = new NoteStore(storagePaths, prefs, this.dataStore);
        this.markerFiles = markerFiles;
        this.markerRepository = new MarkerManager(service, storagePaths, prefs, this.dataStore, markerFiles);
        LocationTracker locationTracker = new LocationTracker(service, this.prefs, headingTracker, this.mapBus);
        this.locationTracker = locationTracker;
        this.disposables = new CompositeDisposable();
        this.audioRecorder = new SyncScheduler(1);
        this.audioPlayer = new ImageCache(9);
        this.locationSearch = new StoragePaths(service);
        this.tips = new AppHelper(service, this.prefs, 4);
        this.thumbnailCache = new ImageCache(service);

        // Registration comes last so events reach only a fully built manager; the bus finds the
        // two @Subscribe methods here.
        EventBus.getDefault().register(this);
    }
}
