package app.map;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Passes double taps to the overlays and then consumes them, so the map does not zoom in on a
 * double tap.
 */
public final class TouchConsumer extends DefaultOverlayManager {
    public TouchConsumer(TilesOverlay mapContext) {
        super(mapContext);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent, MapView mapView) {
        super.onDoubleTap(motionEvent, mapView);
        // Returns true whatever the base class returned, so the event counts as handled.
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent motionEvent, MapView mapView) {
        super.onDoubleTapEvent(motionEvent, mapView);
        return true;
    }
}
