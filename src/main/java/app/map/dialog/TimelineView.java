/*
 * Draws a time strip: a window of timelinePeriod milliseconds ending at timelineTime is mapped
 * onto the view by two CurveMapper objects that updateCurves rebuilds. onDraw paints grid labels,
 * segments between start and end events, filtered event icons, the red selected-time line, a zoom
 * label and a handle triangle. Touches turn an x position back into a time through inverseCurve
 * and push it into AppManager's timelineClock, which also ends live mode. Two timers and the
 * event-filter listener trigger redraws; onDetachedFromWindow stops them and saves the window to
 * preferences, which the constructor reads back.
 */
package app.map.dialog;

import app.ui.AppManager;
import com.ralmerel.fieldmate.R;
import geometry.CurveMapper;
import app.map.FileUtils;
import app.map.Listener;
import app.map.LocationSample;
import app.map.MarkerIconCache;
import app.map.SizeCategory;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;

// Timeline strip showing recorded events over the visible time window; touching it selects a time.
public final class TimelineView extends View implements Listener {
    /**
     * Maps a (time, y) pair to view pixels; it stays null until updateCurves first runs.
     */
    public CurveMapper forwardCurve;
    /**
     * Maps pixels back to time; onTouchEvent checks it for null before use.
     */
    public CurveMapper inverseCurve;
    public final Context context;
    public final CompositeDisposable worker;
    public final int textOffset;
    public final int barHeight;
    public final int zoomStroke;
    public final int touchSlop;
    public final int zoomBoxWidth;
    public final int zoomBoxHeight;
    /**
     * Right edge of the visible window in epoch milliseconds; the left edge is timelineTime -
     * timelinePeriod.
     */
    public long timelineTime;
    /**
     * Width of the visible window in milliseconds; 300000 is shown as 100 % zoom.
     */
    public long timelinePeriod;
    public boolean touchDown;
    /**
     * While true, onTouchEvent snaps probes near either edge to that edge.
     */
    public boolean dragEdge;
    public boolean disabled;
    /**
     * While true, onTouchEvent consumes events without moving the time; ACTION_UP clears it.
     */
    public boolean dragLocked;
    /**
     * Top y of the handle triangle, used to keep the selected-time label clear of the handle.
     */
    public float handleTop;
    public final RectF bounds;
    /**
     * Holds the drawn triangle's box only while onSizeChanged builds handlePath, then the handle's
     * touch area.
     */
    public final RectF handleRect;
    public final Rect textBounds;
    public final Path handlePath;
    public final Path eventPath;
    /**
     * Output arrays reused by every transform call, so results need no new array per event.
     */
    public final double[] eventPoint;
    public final double[] valueBuffer;
    public final Paint gridPaint;
    public final Paint textPaint;
    public final Paint zoomPaint;
    public final Paint bitmapPaint;
    public final Paint eventPaint;
    public final GradientDrawable topShade;
    public final GradientDrawable bottomShade;
    /**
     * Both timers are cancelled in onDetachedFromWindow.
     */
    public final Timer fastTimer;
    public final Timer slowTimer;

    public TimelineView(Context context) {
        super(context);
        this.context = context;
        this.worker = new CompositeDisposable();
        this.textOffset = context.getResources().getDimensionPixelSize(R.dimen.timeline_text_offset);
        this.barHeight = context.getResources().getDimensionPixelSize(R.dimen.timeline_bar_height);
        this.zoomStroke = context.getResources().getDimensionPixelSize(R.dimen.timeline_zoom_stroke);
        this.touchSlop = context.getResources().getDimensionPixelSize(R.dimen.timeline_touch_slop);
        this.zoomBoxWidth = context.getResources().getDimensionPixelSize(R.dimen.timeline_zoom_box_w);
        this.zoomBoxHeight = context.getResources().getDimensionPixelSize(R.dimen.timeline_zoom_box_h);

        // A stored 0, including a key never saved, falls back to the current time and a 5-minute
        // window.
        SharedPreferences prefs = AppManager.instance.prefs;
        this.timelineTime = prefs.getLong("timeline_time", 0L);
        this.timelinePeriod = prefs.getLong("timeline_period", 0L);
        if (this.timelineTime == 0) this.timelineTime = System.currentTimeMillis();
        if (this.timelinePeriod == 0) this.timelinePeriod = 300000L; // default 5 min

        this.touchDown = false;
        this.dragEdge = false;
        this.disabled = false;
        this.dragLocked = false;
        this.handleTop = 0f;

        this.bounds = new RectF();
        this.handleRect = new RectF();
        this.textBounds = new Rect();
        this.handlePath = new Path();
        this.eventPath = new Path();
        this.eventPoint = new double[2];
        this.valueBuffer = new double[2];

        this.gridPaint = new Paint();
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setAntiAlias(true);

        int simpleTextHeight = context.getResources().getDimensionPixelSize(R.dimen.timeline_text_size);
        this.textPaint = new Paint();
        this.textPaint.setTextSize(simpleTextHeight);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setAlpha(255);
        this.textPaint.setAntiAlias(true);

        this.zoomPaint = new Paint();
        this.zoomPaint.setStyle(Paint.Style.FILL);
        this.zoomPaint.setAntiAlias(true);

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);
        this.bitmapPaint.setAntiAlias(true);

        int lineStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.timeline_line_stroke);
        this.eventPaint = new Paint();
        this.eventPaint.setStrokeWidth(lineStrokeWidth);
        this.eventPaint.setDither(true);
        this.eventPaint.setStyle(Paint.Style.STROKE);
        this.eventPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eventPaint.setStrokeCap(Paint.Cap.ROUND);
        this.eventPaint.setPathEffect(new CornerPathEffect(lineStrokeWidth * 0.4f));
        this.eventPaint.setAntiAlias(true);

        // Both shades fade from 100-alpha black at the outer edge to transparent toward the
        // middle; onDraw sizes each to barHeight.
        this.topShade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ Color.argb(100, 0, 0, 0), Color.argb(0, 0, 0, 0) });
        this.topShade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        this.bottomShade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{ Color.argb(100, 0, 0, 0), Color.argb(0, 0, 0, 0) });
        this.bottomShade.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        this.setBackgroundColor(ContextCompat.getColor(context, R.color.timeline_bg));
        // Android passes each touch to this listener first and calls onTouchEvent only for events
        // it does not consume.
        this.setOnTouchListener(new ZoomGestureListener(this, context));

        // Registers for refresh() callbacks; onDetachedFromWindow removes it again.
        AppManager.instance.eventFilterStore.addListener(this);

        this.fastTimer = new Timer();
        // Both timers start at once on their own background threads, running RefreshTask tagged 0
        // every 100 ms and tagged 1 every 1000 ms.
        this.fastTimer.scheduleAtFixedRate(new RefreshTask(this, 0), 0L, 100L);
        this.slowTimer = new Timer();
        this.slowTimer.scheduleAtFixedRate(new RefreshTask(this, 1), 0L, 1000L);
    }

    @Override
    public final void refresh() {
        // postInvalidate may be called off the UI thread, so a callback from any thread can
        // request a redraw.
        this.postInvalidate();
    }

    // Builds the mappings between the visible time window (x = time, y = 1..0) and the view bounds, both ways.
    public final void updateCurves() {
        // Corner pairs: (start, 1) goes to top-left, (end, 1) to top-right, (start, 0) to
        // bottom-left and (end, 0) to bottom-right. With a 300000 ms window on a 1000 px wide
        // view, T-300000 lands at x 0 and T at x 1000.
        double[] timeQuad = {
            this.timelineTime - this.timelinePeriod, 1.0d,
            this.timelineTime, 1.0d,
            this.timelineTime - this.timelinePeriod, 0.0d,
            this.timelineTime, 0.0d,
        };
        double[] screenQuad = {
            this.bounds.left, this.bounds.top,
            this.bounds.right, this.bounds.top,
            this.bounds.left, this.bounds.bottom,
            this.bounds.right, this.bounds.bottom,
        };
        this.forwardCurve = CurveMapper.fromQuads(
            timeQuad[0], timeQuad[1], timeQuad[2], timeQuad[3],
            timeQuad[4], timeQuad[5], timeQuad[6], timeQuad[7],
            screenQuad[0], screenQuad[1], screenQuad[2], screenQuad[3],
            screenQuad[4], screenQuad[5], screenQuad[6], screenQuad[7]);
        // Same two quads passed in the opposite order.
        this.inverseCurve = CurveMapper.fromQuads(
            screenQuad[0], screenQuad[1], screenQuad[2], screenQuad[3],
            screenQuad[4], screenQuad[5], screenQuad[6], screenQuad[7],
            timeQuad[0], timeQuad[1], timeQuad[2], timeQuad[3],
            timeQuad[4], timeQuad[5], timeQuad[6], timeQuad[7]);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The listener is removed and the timers cancelled first, so no more redraws are queued
        // for a detached view; a cancelled Timer cannot schedule again.
        AppManager.instance.eventFilterStore.removeListener(this);
        this.fastTimer.cancel();
        this.slowTimer.cancel();
        this.worker.dispose();
        // The next constructor reads these back; apply writes in the background.
        SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
        editor.putLong("timeline_time", this.timelineTime);
        editor.putLong("timeline_period", this.timelinePeriod);
        editor.apply();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In live mode the window's right edge follows the clock on every frame. The curves are
        // rebuilt and the selected time is pushed to timelineClock before anything is drawn.
        boolean liveMode = AppManager.instance.timelineClock.isEnabled();
        if (liveMode) {
            this.timelineTime = System.currentTimeMillis();
            this.updateCurves();
            AppManager.instance.timelineClock.setTime(this.timelineTime);
        }
        // Read after the live-mode update, so the red line uses the time just pushed.
        long currentSettingTime = AppManager.instance.timelineClock.getTime();

        canvas.save();
        this.topShade.setBounds(0, 0, this.getWidth(), this.barHeight);
        this.topShade.draw(canvas);
        this.bottomShade.setBounds(0, this.getHeight() - this.barHeight, this.getWidth(), this.getHeight());
        this.bottomShade.draw(canvas);
        canvas.restore();

        this.gridPaint.setAlpha(255);
        this.gridPaint.setStrokeWidth(0f);
        this.gridPaint.setColor(Color.WHITE);
        // Five columns: labels at i 0 to 4 and lines only for i 1 to 4, skipping the left edge. On
        // a 1000 px view x is 0, 200, 400, 600 and 800, and with a 300000 ms window each step is
        // 60000 ms.
        int gridY = 4;
        // For a 100 px tall view this is 100 / 5 * 0.4 = 8, so label baselines sit at y 92.
        float gridCenterOffset = this.bounds.height() / (gridY + 1f) * 0.4f;
        canvas.save();
        for (int i = 0; i < gridY + 1; i++) {
            float x = this.bounds.left + this.bounds.width() / (gridY + 1) * i;
            if (i > 0) {
                canvas.drawLine(x, this.bounds.top, x, this.bounds.bottom, this.gridPaint);
            }
            double[] uv = {x, 0.0d};
            // Each label is the time at its x, read back through inverseCurve, so labels follow
            // the window with no extra arithmetic.
            this.inverseCurve.transform(uv, this.valueBuffer);
            long label = (long) this.valueBuffer[0];
            String text = FileUtils.timeFormat.format(label);
            canvas.drawText(text, x + this.textOffset * 1.5f,
                this.bounds.top + this.bounds.height() - gridCenterOffset,
                this.textPaint);
        }
        canvas.restore();

        boolean landscape = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float lineY = this.bounds.top + this.bounds.height() / 2f;
        long timelinePeriod = this.timelinePeriod;
        long timelineTime = this.timelineTime;

        this.eventPath.reset();
        canvas.save();
        // True while a start event (index 800) has no closing event yet.
        boolean segmentOpen = false;
        for (LocationSample event : (List<LocationSample>) AppManager.instance.mapBus.getValues(false)) {
            // Only indexes 800 to 803 are used here: 800 opens a segment at its x on the middle
            // line, and 801, 802 or 803 closes it, draws it in that index's color and resets the
            // path.
            switch (event.index) {
                case 800:
                case 801:
                case 802:
                case 803: {
                    double[] uv = {event.timeMillis, 0.0d};
                    this.forwardCurve.transform(uv, this.eventPoint);
                    this.eventPoint[1] = lineY;
                    if (event.index == 800) {
                        this.eventPath.moveTo((float) this.eventPoint[0], lineY);
                        segmentOpen = true;
                    } else {
                        // An end with no open start leaves the path empty, so nothing is drawn for
                        // it.
                        if (this.eventPath.isEmpty() == false) {
                            this.eventPath.lineTo((float) this.eventPoint[0], (float) this.eventPoint[1]);
                        }
                        this.eventPaint.setColor(MarkerIconCache.colorFor(event.index));
                        canvas.drawPath(this.eventPath, this.eventPaint);
                        this.eventPath.reset();
                        segmentOpen = false;
                    }
                }
            }
        }
        // A start still open after the loop is drawn up to the current clock time in blue.
        if (segmentOpen) {
            double[] uv = {System.currentTimeMillis(), 0.0d};
            this.forwardCurve.transform(uv, this.eventPoint);
            this.eventPoint[1] = lineY;
            if (this.eventPath.isEmpty() == false) {
                this.eventPath.lineTo((float) this.eventPoint[0], (float) this.eventPoint[1]);
            }
            this.eventPaint.setColor(Color.BLUE);
            canvas.drawPath(this.eventPath, this.eventPaint);
        }
        canvas.restore();

        canvas.save();
        List<LocationSample> icons = (List<LocationSample>) AppManager.instance.mapBus.getValues(true);
        Iterator<LocationSample> it = icons.iterator();
        while (it.hasNext()) {
            LocationSample event = it.next();
            // Expects an entry in filters for every event index; a missing entry makes the
            // Boolean unboxing throw.
            if ((Boolean) AppManager.instance.eventFilterStore.filters.get(event.index)) continue;
            // Events up to 10000 ms outside either end are still drawn, so icons cut by the edges
            // show. With window T-300000 to T, an event at T+5000 is drawn and one at T+15000 is
            // skipped.
            long distance = 10000L;
            if (event.timeMillis < timelineTime - timelinePeriod - distance) continue;
            if (event.timeMillis > distance + timelineTime) continue;
            double[] uv = {event.timeMillis, 0.0d};
            this.forwardCurve.transform(uv, this.eventPoint);
            this.eventPoint[1] = lineY;
            // Landscape uses Tiny icons and other orientations Medium; each icon is centered on
            // its event point.
            SizeCategory size = landscape ? SizeCategory.Tiny : SizeCategory.Medium;
            Bitmap icon = AppManager.instance.markerIcons.getMarker(event.index, size);
            canvas.drawBitmap(icon,
                (float) this.eventPoint[0] - icon.getWidth() / 2.0f,
                (float) this.eventPoint[1] - icon.getHeight() / 2.0f,
                this.bitmapPaint);
        }
        canvas.restore();

        // The red line marks timelineClock's selected time, which differs from timelineTime once a
        // touch has left live mode.
        double[] nowUv = {currentSettingTime, 0.0d};
        this.forwardCurve.transform(nowUv, this.eventPoint);
        float nowX = (float) this.eventPoint[0];
        this.gridPaint.setColor(Color.RED);
        this.gridPaint.setStrokeWidth(this.zoomStroke);
        this.gridPaint.setAlpha(180);
        String nowText = FileUtils.timeFormat.format(currentSettingTime);
        this.textPaint.getTextBounds(nowText, 0, nowText.length(), this.textBounds);
        canvas.save();
        // A label that would pass the right edge goes left of the line; if its baseline, scaled by
        // 1.1, reaches the handle's top, it is moved further left to end textOffset before the
        // handle's touch area.
        if (nowX + this.textBounds.width() + this.textOffset * 2 >= this.bounds.right) {
            float lineBottom = this.bounds.top + this.textBounds.height() + this.zoomBoxHeight * 1.3f;
            float nowXLeft;
            if (lineBottom * 1.1f >= this.handleTop) {
                nowXLeft = this.handleRect.left - this.textOffset;
            } else {
                nowXLeft = nowX - this.textOffset * 2;
            }
            canvas.drawText(nowText, nowXLeft - this.textBounds.width(), lineBottom, this.textPaint);
        } else {
            // Otherwise the label starts two textOffsets right of the line.
            float lineBottom = this.bounds.top + this.textBounds.height() + this.zoomBoxHeight * 1.3f + this.bounds.top;
            canvas.drawText(nowText, nowX + this.textOffset * 2, lineBottom, this.textPaint);
        }
        canvas.drawLine(nowX, this.bounds.top, nowX, this.bounds.bottom, this.gridPaint);
        canvas.restore();

        this.zoomPaint.setColor(Color.BLACK);
        this.zoomPaint.setAlpha(100);
        canvas.save();
        int zoomFraction;
        // Percent is 300000 / period * 100, truncated: 5 min gives 100, 10 min gives 50 and 1 min
        // gives 500, while a period of exactly 10800000 shows 0.
        if (this.timelinePeriod == 10800000L) {
            zoomFraction = 0;
        } else {
            zoomFraction = (int) (300000.0 / this.timelinePeriod * 100.0);
        }
        String zoomLabel = "Zoom: " + zoomFraction + " %";
        // textPaint is shared with the grid and time labels, so its size is shrunk to 80 % here
        // and restored after.
        float savedTextSize = this.textPaint.getTextSize();
        this.textPaint.setTextSize(savedTextSize * 0.8f);
        this.textPaint.getTextBounds(zoomLabel, 0, zoomLabel.length(), this.textBounds);
        canvas.drawRect(this.bounds.left, this.bounds.top,
            this.bounds.left + this.zoomBoxWidth,
            this.bounds.top + this.zoomBoxHeight,
            this.zoomPaint);
        float zoomTextX = (this.bounds.left + this.zoomBoxWidth) / 2f - this.textBounds.width() / 2f;
        float zoomTextY = (this.bounds.top + this.zoomBoxHeight) / 2f + this.textBounds.height() / 2f;
        canvas.drawText(zoomLabel, zoomTextX, zoomTextY, this.textPaint);
        canvas.restore();
        this.textPaint.setTextSize(savedTextSize);

        this.zoomPaint.setColor(Color.WHITE);
        // The handle is brighter while timelineClock is enabled than after a touch has disabled
        // it.
        this.zoomPaint.setAlpha(liveMode ? 230 : 130);
        canvas.save();
        canvas.drawPath(this.handlePath, this.zoomPaint);
        canvas.restore();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from both specs whatever their mode.
        this.setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bounds starts at 0,0, so the edge snapping in onTouchEvent can use 0 and the width
        // directly.
        this.bounds.set(0.0f, 0.0f, w, h);
        // With h = 90: handleSize 36 and handleThird 8, so the triangle spans x right-32 to
        // right-16 and y 36 to 54, its tip pointing right at y 45; the touch area then runs from
        // right-40 to the right edge over the full height.
        float handleSize = this.bounds.height() / 2.5f;
        float handleThird = handleSize / 4.5f;
        this.handleTop = this.bounds.top + handleSize;
        this.handleRect.set(
            this.bounds.right - handleThird * 4.0f,
            this.handleTop,
            this.bounds.right - handleThird * 2.0f,
            this.bounds.bottom - handleSize);

        this.handlePath.reset();
        this.handlePath.moveTo(this.handleRect.left, this.handleRect.bottom);
        this.handlePath.lineTo(this.handleRect.left, this.handleRect.top);
        this.handlePath.lineTo(this.handleRect.right, this.handleRect.top + this.handleRect.height() / 2.0f);
        this.handlePath.lineTo(this.handleRect.left, this.handleRect.bottom);

        // From here on handleRect is the touch area of the handle, not the drawn triangle.
        this.handleRect.left = this.bounds.right - handleThird * 5.0f;
        this.handleRect.top = this.bounds.top;
        this.handleRect.right = w;
        this.handleRect.bottom = this.bounds.bottom;

        // The curves depend on bounds, so each new size rebuilds them.
        this.updateCurves();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // While disabled, every event goes to the default View handling.
        if (this.disabled) return super.onTouchEvent(e);
        int action = e.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.touchDown = true;
                break;
            case MotionEvent.ACTION_UP:
                this.touchDown = false;
                this.dragEdge = false;
                this.dragLocked = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of several fingers is consumed without moving the time.
                return true;
        }
        // A locked drag swallows events until ACTION_UP clears the lock.
        if (this.dragLocked) return true;
        // Only ACTION_DOWN and ACTION_MOVE inside bounds select a time; anything else goes to the
        // default handler.
        if (action != MotionEvent.ACTION_DOWN &&
            action != MotionEvent.ACTION_MOVE) return super.onTouchEvent(e);
        if (this.bounds.contains(e.getX(), e.getY()) == false) return super.onTouchEvent(e);
        // inverseCurve stays null until the first size change or live frame.
        if (this.inverseCurve == null) return super.onTouchEvent(e);
        this.updateCurves();
        float probeX;
        // With two or more fingers the probe is the midpoint of the first two: fingers at 200 and
        // 400 give 300.
        if (e.getPointerCount() > 1) {
            float x0 = e.getX(0);
            probeX = (x0 + e.getX(1)) / 2.0f;
        } else {
            probeX = e.getX();
        }
        // A probe within touchSlop of either edge snaps to that edge; a probe between the two
        // zones ends edge mode.
        if (this.dragEdge) {
            float left = this.bounds.left;
            float right = this.bounds.right - this.touchSlop;
            if (probeX <= left + this.touchSlop) {
                probeX = 0.0f;
            } else if (probeX >= right) {
                probeX = this.bounds.width();
            } else {
                this.dragEdge = false;
            }
        }
        double[] held = {probeX, 0.0d};
        this.inverseCurve.transform(held, this.valueBuffer);
        long newTime = (long) this.valueBuffer[0];
        // Any selecting touch turns live mode off, so onDraw stops following the clock and the red
        // line stays at newTime.
        AppManager.instance.timelineClock.setEnabled(false);
        AppManager.instance.timelineClock.setTime(newTime);
        this.postInvalidate();
        return true;
    }
}
