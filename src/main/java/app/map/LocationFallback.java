/*
 * Consumer for a one-shot location request that passes a non-null fix to the HeadingTracker and
 * drops a null result, so no further retry follows.
 */
package app.map;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationFallback implements Consumer {
    public final HeadingTracker tracker;

    public LocationFallback(HeadingTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void accept(Object o) {
        Location location = (Location) o;
        if (location != null) {
            tracker.handleLocation(location);
        }
    }
}
