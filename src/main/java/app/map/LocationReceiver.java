/*
 * Forwards a non-null location to the HeadingTracker. On null it asks the tracker's
 * LocationManager for one fresh GPS fix, delivered on the service's main executor to a
 * LocationFallback.
 */
package app.map;

import android.location.Location;
import android.location.LocationManager;

import com.ralmerel.fieldmate.AppService;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class LocationReceiver implements Consumer {
    public final HeadingTracker tracker;
    public final AppService service;

    public LocationReceiver(HeadingTracker tracker, AppService service) {
        this.tracker = tracker;
        this.service = service;
    }

    @Override
    public final void accept(Object o) {
        Location location = (Location) o;

        if (location == null) {
            Executor mainExecutor = service.getMainExecutor();

            LocationFallback fallback =
                    new LocationFallback(tracker);

            // Passing null as the cancellation signal means nothing here can cancel the request
            // once it is made.
            tracker.locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, mainExecutor, fallback);
        } else {
            tracker.handleLocation(location);
        }
    }
}
