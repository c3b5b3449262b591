/*
 * Starts a GpsTrackThread on construction and reports whether it is recording. The flag is read
 * under the thread's stateLock, so the answer matches updates made by stopRecording.
 */
package app.map;

import android.content.SharedPreferences;

import com.ralmerel.fieldmate.AppService;

/**
 * LocationTracker — GPS recording coordinator.
 */
public final class LocationTracker extends ListenerRegistry {
    public final GpsTrackThread thread;

    public LocationTracker(AppService service, SharedPreferences prefs, HeadingTracker locationSource, ValueCache bus) {
        this.thread = new GpsTrackThread(service, prefs, locationSource, bus);
    }

    public boolean isRecording() {
        GpsTrackThread t = this.thread;
        synchronized(t.stateLock) {
            return t.recording;
        }
    }
}
