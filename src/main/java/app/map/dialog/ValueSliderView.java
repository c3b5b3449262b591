/*
 * Horizontal slider view that draws a track with Min and Max labels, a translucent thumb and a
 * "value unit" caption, and lets the user drag the thumb to set an integer value. onMeasure sizes
 * the track and builds a forward mapping from values to track x positions plus its inverse. onDraw
 * uses the forward mapping once to place the thumb from the initial value. onTouchEvent moves the
 * thumb and reads the value back through the inverse, so measurement must happen before the first
 * draw or touch.
 */
package app.map.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ralmerel.fieldmate.R;

import androidx.core.content.ContextCompat;

import geometry.CurveMapper;

public final class ValueSliderView extends View {
    public final Context context;
    public final int maxValue;
    public final int divisions;
    public final String unit;
    public final int thumbWidth;
    public final int barHeight;
    /**
     * Set by the constructor and afterwards only by touches, through a cast to int of the inverse
     * mapping, so fractions are truncated.
     */
    public int value;
    /**
     * Null until the first onDraw; while it is null, touches are ignored.
     */
    public Rect thumbRect;
    public final Rect trackRect;
    public final Rect textBounds;
    public final Paint paint;
    /**
     * Built in each onMeasure and null before then.
     */
    public CurveMapper forward;
    public CurveMapper inverse;

    public ValueSliderView(Context context, int value, String unit) {
        super(context);
        this.context = context;
        // 500; this and divisions (5) are the two value-axis corners passed to the mappings in
        // onMeasure.
        this.maxValue = 5 * 100;
        this.divisions = 5;
        this.unit = unit;

        setBackgroundColor(ContextCompat.getColor(context, R.color.slider_background));

        thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.slider_thumb_width);
        barHeight = context.getResources().getDimensionPixelSize(R.dimen.slider_bar_height);

        thumbRect = null;
        trackRect = new Rect();
        textBounds = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        this.value = value;
        // The thumb position cannot be computed here because forward does not exist until
        // onMeasure, so onDraw does it lazily.
        postInvalidate();
    }

    public int getValue() {
        return value;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs only once; later draws reuse the rectangle that touches move. Only the x result of
        // the mapping is used, and the thumb spans the full bar height.
        if (thumbRect == null) {
            thumbRect = new Rect();

            double[] pointFrom = new double[2];
            double[] pointTo = new double[2];

            pointFrom[0] = value;
            pointFrom[1] = 0;

            forward.transform(pointFrom, pointTo);

            int left = (int) pointTo[0];
            thumbRect.set(left, 0, left + thumbWidth, barHeight);
        }

        canvas.save();

        paint.setColor(ContextCompat.getColor(context, R.color.slider_track));
        paint.setAlpha(255);
        canvas.drawRect(trackRect, paint);

        if (thumbRect != null) {
            // Inset for the Min and Max labels, e.g. 40 px on a 1000 px wide view.
            float margin = getWidth() * 0.04f;

            paint.setTextSize(0.35f * barHeight);
            paint.setColor(Color.BLACK);
            paint.setAlpha(255);

            String minLabel = "Min";
            paint.getTextBounds(minLabel, 0, minLabel.length(), textBounds);
            float lx = margin;
            // Adding half the text height to the track's middle gives a baseline that centres the
            // text vertically on the track.
            float ly = (trackRect.height() / 2f) + (textBounds.height() / 2f);
            canvas.drawText(minLabel, lx, ly, paint);

            String maxLabel = "Max";
            paint.getTextBounds(maxLabel, 0, maxLabel.length(), textBounds);
            float rx = getWidth() - margin - textBounds.width();
            float ry = (trackRect.height() / 2f) + (textBounds.height() / 2f);
            canvas.drawText(maxLabel, rx, ry, paint);

            paint.setTextSize(0.25f * barHeight);
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);

            String text = value + " " + unit;
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // The caption starts one thumb width right of the thumb. Example: thumbWidth 20, thumb
            // at 800 to 820, caption 60 wide, track right 850: 840 + 60 exceeds 850, so it moves
            // to 800 - 60 - 20 = 720.
            float tx1 = thumbRect.right + thumbWidth;
            float ty1 = (getHeight() / 2f) + (textBounds.height() / 2f);

            // Put the label left of the thumb when it would run past the track.
            if (tx1 + textBounds.width() > trackRect.right) {
                tx1 = thumbRect.left - textBounds.width() - thumbWidth;
            }
            canvas.drawText(text, tx1, ty1, paint);

            paint.setColor(Color.BLACK);
            paint.setAlpha(180);
            // Drawn last so the thumb sits over the track and labels.
            canvas.drawRect(thumbRect, paint);
        }

        canvas.restore();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the spec size whatever its mode; height is always barHeight.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // 15% inset on each side, so a 1000 px width gives a track from 150 to 850.
        int margin = (int) (width * 0.15);
        trackRect.set(margin, 0, width - margin, barHeight);

        setMeasuredDimension(width, barHeight);

        // Corner points of the value range and of the track, used to map values to positions and back.
        double[] pointsFrom = new double[] {
            maxValue, 1,
            divisions, 1,
            maxValue, 0,
            divisions, 0
        };

        // The right corners stop one thumb width short of the track end, so a thumb placed there
        // stays inside the track, matching the touch bound below.
        double[] pointsTo = new double[] {
            trackRect.left,      0,
            trackRect.right - thumbWidth, 0,
            trackRect.left,      barHeight,
            trackRect.right - thumbWidth, barHeight
        };

        forward = CurveMapper.fromQuads(pointsFrom[0], pointsFrom[1], pointsFrom[2], pointsFrom[3],
            pointsFrom[4], pointsFrom[5], pointsFrom[6], pointsFrom[7],
            pointsTo[0],   pointsTo[1],   pointsTo[2],   pointsTo[3],
            pointsTo[4],   pointsTo[5],   pointsTo[6],   pointsTo[7]);
        // Same corner pairs with source and target swapped, turning a pixel x back into a value.
        inverse = CurveMapper.fromQuads(pointsTo[0],   pointsTo[1],   pointsTo[2],   pointsTo[3],
            pointsTo[4],   pointsTo[5],   pointsTo[6],   pointsTo[7],
            pointsFrom[0], pointsFrom[1], pointsFrom[2], pointsFrom[3],
            pointsFrom[4], pointsFrom[5], pointsFrom[6], pointsFrom[7]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and move events are handled and consumed; every other action goes to View's
        // default handling.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            int current = (int) event.getX();

            if (thumbRect != null) {
                // A touch outside left to right minus thumbWidth leaves thumb and value unchanged
                // rather than clamping, yet the event is still consumed.
                if (trackRect.left <= current && current <= trackRect.right - thumbWidth) {
                    thumbRect.set(current, 0,
                        current + thumbWidth, barHeight);

                    if (thumbRect != null) {
                        double[] pointFrom = new double[2];
                        double[] pointTo = new double[2];

                        pointFrom[0] = thumbRect.left;
                        pointFrom[1] = 0;

                        inverse.transform(pointFrom, pointTo);

                        value = (int) pointTo[0];
                        postInvalidate();
                    }
                }
            }
            break;
        default:
            return super.onTouchEvent(event);
        }
        return true;
    }
}
