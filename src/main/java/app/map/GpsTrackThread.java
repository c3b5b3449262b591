/*
 * Runs a background loop that samples the latest fix from the HeadingTracker about once a second
 * while a track is recorded, and appends accepted fixes to the current TrackImporter. A fix is
 * accepted only if it differs from the last accepted one and reports an accuracy within the
 * configured limit. Accepted raw fixes are also kept, so the track can be rebuilt when that limit
 * changes in preferences. stopRecording ends a session and either posts the finished track as a
 * new marker or reports too few points. stateLock guards recording state across the loop, the
 * preference callback and stopRecording; sleepLock is only the loop's wait object.
 */
package app.map;

import android.content.SharedPreferences;
import android.location.Location;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.R;

import app.compat.FontCompatBase;
import app.map.dialog.MapController;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * GpsTrackThread — Background thread for GPS track recording.
 */
public final class GpsTrackThread extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * When not recording, the loop waits on this monitor with no timeout, so something must notify
     * sleepLock before sampling resumes.
     */
    public final Object sleepLock = new Object();

    public final Object stateLock = new Object();

    public final AppService service;
    public final SharedPreferences preferences;
    /**
     * Raw Location fixes that passed the accuracy limit in force when they arrived, kept for
     * rebuilding the track points.
     */
    public final ArrayList pendingLocations;
    public final HeadingTracker locationSource;
    public final ValueCache publisher;
    /**
     * recordPoint casts each entry to MapController and invalidates its map view after every
     * accepted point.
     */
    public final ArrayList listeners;
    public Location lastLocation;
    public TrackImporter track;
    public boolean recording;
    public boolean measureDistance;
    /**
     * Largest accepted fix accuracy, compared against Location.getAccuracy; defaults to 25 and
     * follows the gps_accuracy_meters preference.
     */
    public int minAccuracy;
    /**
     * Volatile so the loop sees the flag cleared from another thread; the loop also clears it when
     * it ends by exception.
     */
    public volatile boolean running;

    public GpsTrackThread(AppService service, SharedPreferences preferences, HeadingTracker locationSource, ValueCache bus) {
        this.service = service;
        this.preferences = preferences;
        this.pendingLocations = new ArrayList();
        this.locationSource = locationSource;
        this.publisher = bus;
        this.listeners = new ArrayList();
        this.lastLocation = null;
        this.track = null;
        this.recording = false;
        this.measureDistance = false;
        this.minAccuracy = preferences.getInt("gps_accuracy_meters", 25);

        this.preferences.registerOnSharedPreferenceChangeListener(this);
        this.running = true;
        // The thread starts inside the constructor, so the loop can run before the caller has
        // stored this object.
        this.start();
    }

    /**
     * The loop calls this while holding stateLock. It does nothing unless a track exists,
     * recording is set and the source has a fix.
     */
    public void recordPoint() {
        TrackImporter track = this.track;
        if (track != null) {
            if (this.recording) {
                Location loc = this.locationSource.lastFix();
                if (!(loc == null)) {
                    double currentLatitude = loc.getLatitude();
                    Location lastLoc = this.lastLocation;
                    boolean samePosition;
                    if (lastLoc != null) {
                        double lastLatitude = lastLoc.getLatitude();
                        double currentLongitude = loc.getLongitude();
                        double lastLongitude = this.lastLocation.getLongitude();
                        // Exact coordinate equality: a fix moved by any amount counts as a new
                        // position, while an identical repeated fix is skipped.
                        samePosition = currentLatitude == lastLatitude && currentLongitude == lastLongitude;
                    } else {
                        samePosition = false;
                    }

                    // With the default limit of 25, a fix reporting 25.0 is accepted; one
                    // reporting 25.1, or no accuracy at all, is rejected.
                    if (!samePosition && loc.hasAccuracy() && loc.getAccuracy() <= this.minAccuracy) {
                        this.pendingLocations.add(loc);
                        double longitude = loc.getLongitude();
                        this.track.points.add(new GeoPoint(currentLatitude, longitude));

                        for (Listener handle : (ArrayList<Listener>) this.listeners) {
                            MapController mapController = (MapController) handle;
                            synchronized (mapController) {
                                mapController.mapView.postInvalidate();

                            }
                        }

                        this.lastLocation = loc;
                    }
                }
            }
        }
    }

    /**
     * Returns false if no recording was running. Otherwise it clears recording, tries to publish
     * the track, then always drops the track and the pending fixes and returns true.
     */
    public boolean stopRecording() {
        synchronized(this.stateLock) {
            if (!this.recording) {
                return false;
            } else {
                this.recording = false;

                if (this.running) {
                    TrackImporter track = this.track;
                    // measureDistance picks the point rule and marker type: distance sessions post
                    // type 5, area sessions type 3. The style is marker_color (red by default) and
                    // needsLocation is set.
                    if (track != null && track.hasMinPoints(this.measureDistance)) {
                        int markerColor = this.preferences.getInt("marker_color", ContextCompat.getColor(service, R.color.red));
                        EventBus.getDefault().post(new MarkerData(this.measureDistance ? 5 : 3, new TrackImporter(this.track), markerColor, true));
                    } else {
                        track = this.track;
                        // The error sample and toast appear only when the track fails even
                        // hasMinPoints(false). A distance track that passes that check but fails
                        // hasMinPoints(true) posts nothing.
                        if (track != null && !track.hasMinPoints(false)) {
                            LocationSample gpsError = new LocationSample(802, this.locationSource.lastFix());
                            this.publisher.addSample(gpsError);
                            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(this.measureDistance ? "Too few GPS points to measure distance" : "Too few GPS points to measure area"), 3500));
                        }
                    }
                }

                this.track = null;
                this.pendingLocations.clear();
                return true;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        synchronized(this.stateLock) {
            if (key != null && key.equals("gps_accuracy_meters")) {
                // Changing the limit rebuilds the track from the kept fixes. Only fixes that
                // passed the old limit were kept, so loosening it cannot restore rejected ones.
                // Example: lowering the limit from 25 to 10 drops a kept fix of accuracy 18 from
                // the rebuilt points.
                this.minAccuracy = prefs.getInt("gps_accuracy_meters", 25);
                TrackImporter track = this.track;
                if (track != null) {
                    track.points.clear();

                    for (Location loc : (ArrayList<Location>) this.pendingLocations) {
                        if (loc.hasAccuracy() && loc.getAccuracy() <= this.minAccuracy) {
                            double latitude = loc.getLatitude();
                            double longitude = loc.getLongitude();
                            this.track.points.add(new GeoPoint(latitude, longitude));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            while(this.running) {
                synchronized(this.stateLock){this.recordPoint();}
                synchronized(this.sleepLock){
                // Checked under sleepLock: when not recording the loop waits until notified, and
                // when recording it waits up to 1000 ms before the next sample.
                if (!this.recording) {
                    this.sleepLock.wait();
                } else {
                    this.sleepLock.wait(1000L);}
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during wait, ends the loop and marks the
            // thread as not running.
            this.running = false;
            e.printStackTrace();
        }

    }
}
