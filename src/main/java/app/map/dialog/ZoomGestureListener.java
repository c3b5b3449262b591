/*
 * Touch handler for a TimelineView that passes each event to a gesture detector, a scale detector
 * and the view itself. Pinching changes the chart's visible time period and repositions
 * timelineTime. Long-pressing the handle sets the timeline clock to now and enables it.
 * Double-tapping shows a "Reset zoom?" dialog. The scale callbacks set chart.disabled for the
 * length of a pinch.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.compat.FontCompatBase;
import app.util.DialogHelper;
import app.map.ConfirmClickListener;
import app.ui.AppManager;

public final class ZoomGestureListener implements
    View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
    ScaleGestureDetector.OnScaleGestureListener {
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public final TimelineView chart;

    public ZoomGestureListener(TimelineView chart, Context context) {
        this.chart = chart;
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, this);
    }

    public boolean onDown(MotionEvent event) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent event) {
        // The Yes button gets a ConfirmClickListener bound to this listener; showing the dialog
        // does not itself change the chart.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppManager.instance.activity)
            .setTitle(FontCompatBase.translateString("Zoom"))
            .setMessage(FontCompatBase.translateString("Reset zoom?"))
            .setPositiveButton(FontCompatBase.translateString("Yes"), new ConfirmClickListener(this, 2));
        DialogHelper.showDialog("No", builder, null);
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public void onShowPress(MotionEvent event) {
    }

    public void onLongPress(MotionEvent event) {
        // Only a long press inside handleRect acts. It locks dragging and gives haptic feedback,
        // and it sets the clock before the curves are rebuilt and redrawn.
        if (chart.handleRect.contains(event.getX(),
            event.getY())) {
            chart.dragLocked = true;
            chart.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            AppManager.instance.timelineClock.setTime(System.currentTimeMillis());
            AppManager.instance.timelineClock.setEnabled(true);
            chart.updateCurves();
            chart.postInvalidate();
        }
    }

    public boolean onScroll(MotionEvent event1, MotionEvent event2,
        float distanceX, float distanceY) {
        return false;
    }

    public boolean onFling(MotionEvent event1, MotionEvent event2,
        float velocityX, float velocityY) {
        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        chart.disabled = true;
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        chart.disabled = false;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        // Each scale event moves the period by 5% of its current value, at least 1 ms. Spreading
        // fingers (factor above 1) shorten it; otherwise it lengthens. Example: 60000 ms becomes
        // 57000 or 63000.
        long diff = (long) (chart.timelinePeriod * 0.05f);
        if (diff == 0) diff = 1;
        if (!(detector.getScaleFactor() > 1f)) diff = -diff;
        long period = chart.timelinePeriod;
        long timelinePeriodNew = period;

        timelinePeriodNew -= diff;
        // Keep the visible period between one second and three hours.
        timelinePeriodNew = (timelinePeriodNew > 10800000L)
            ? 10800000L
            : timelinePeriodNew;
        timelinePeriodNew = (timelinePeriodNew < 1000L)
            ? 1000L
            : timelinePeriodNew;

        // Clamping can leave the period unchanged, e.g. 1000 ms zooming in gives 950, which is
        // clamped back to 1000; then nothing is recomputed or redrawn.
        if (period != timelinePeriodNew) {
            chart.timelinePeriod = timelinePeriodNew;

            double[] eventFrom = new double[2];

            double time = AppManager.instance.timelineClock.getTime();
            eventFrom[0] = time;
            eventFrom[1] = 0;

            // Uses forwardCurve as it stood before this step, since updateCurves runs afterwards,
            // to find the clock time's x position.
            chart.forwardCurve.transform(eventFrom, chart.eventPoint);

            double ratio = (float) chart.eventPoint[0] / chart.bounds.width();
            if (ratio < 0) ratio = 0;
            if (ratio > 1) ratio = 1;

            // The clock's screen fraction, clamped to 0..1, sets the new timelineTime: with ratio
            // 0.25 and a 57000 ms period, it is the clock time plus 42750.
            chart.timelineTime = (long) ((1 - ratio) * chart.timelinePeriod + time);

            chart.updateCurves();
            chart.postInvalidate();
        }
        return true;
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Both detectors see every event and the view still gets its own onTouchEvent; returning
        // true consumes the event.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        view.onTouchEvent(event);
        return true;
    }
}
