package app.map;

import android.view.MotionEvent;

import app.view.MapView;
import app.overlay.MapContext;
import app.overlay.OverlayConfig;

/**
 * Consumes touch events that reach this overlay.
 */
public final class TouchConsumer extends OverlayConfig {
    public TouchConsumer(MapContext mapContext) {
        super(mapContext);
    }

    @Override
    public final boolean onTouchDown(MotionEvent motionEvent, MapView mapView) {
        super.onTouchDown(motionEvent, mapView);
        // Returns true whatever the base class returned, so the event counts as handled.
        return true;
    }

    @Override
    public final boolean onTouchUp(MotionEvent motionEvent, MapView mapView) {
        super.onTouchUp(motionEvent, mapView);
        return true;
    }
}
