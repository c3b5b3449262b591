/*
 * Draws a side view of a shape rising above or sinking below a horizontal surface line, with
 * captions for maximum height, minimum height and surface length. updateMatrices maps a real
 * frame, with x from 0 to surface and y from floor to ceil, onto the padded view area and keeps
 * the inverse. onMeasure, flipHeight and setShapeCeil rebuild that mapping, while the other
 * setters only request a redraw. onDraw maps the height and both edges through the matrix, then
 * draws the surface line, the outline and the labels.
 */
package app.map.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.geo.FontProviderLookup;

import com.ralmerel.fieldmate.R;

import java.util.Locale;

public final class ShapePreviewView
        extends View {

    public ShapeType shape;

    public double width;

    /**
     * The height is signed. Positive values map above the surface line, since ceil maps to the top
     * of the view, and negative values map below it.
     */
    public double height;

    /**
     * setShapeCeil keeps floor at -ceil, so real y 0 maps to the vertical centre, where onDraw
     * draws the surface line.
     */
    public double ceil;

    public double floor;

    /**
     * Derived rather than set directly: updateMatrices sets it to twice ceil, the horizontal span
     * of the frame.
     */
    public double surface;

    public final Paint textPaint;

    public final Paint linePaint;

    public final Rect textBounds;

    public final Matrix matrix;

    public final Matrix inverseMatrix;

    public final float[] points;

    public final Path path;

    public final int padding;

    public ShapePreviewView(Context context) {
        super(context);
        this.padding = context.getResources().getDimensionPixelSize(R.dimen.offsetfinderpadding);
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(4.0f);
        this.linePaint.setColor(Color.BLACK);
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.thinner_tool_textsize);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.textBounds = new Rect();
        this.path = new Path();
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.points = new float[2];

        int background = ContextCompat.getColor(context, R.color.title_background_color);

        this.setBackgroundColor(background);
        this.shape = ShapeType.Rectangle;
        this.ceil = 1.0;
        this.floor = -1.0;
        this.height = 0.0;
        this.width = 0.0;
        this.surface = 0.0;
    }

    // fewer decimals for larger distances
    public static String formatDistance(double distance) {
        String unit;

        boolean imperial = FontProviderLookup.imperialUnits;

        if (imperial) {
            unit = "ft";
        } else {
            unit = "m";
        }
        // The format is chosen by absolute value and rounds in Locale.US. For example, 0.456 gives
        // 0.46, 3.14 gives 3.1, and 12.9 gives 12 because the int cast truncates. The imperial
        // flag only changes the unit label.
        if (Math.abs(distance) < 1.0D) {
            return String.format(Locale.US, "%.2f " + unit, Double.valueOf(distance));
        } else if (Math.abs(distance) < 10.0D) {
            return String.format(Locale.US, "%.1f " + unit, Double.valueOf(distance));
        } else {
            return String.format(Locale.US, "%d " + unit, Integer.valueOf((int) distance));
        }
    }

    // makes the height positive or negative, as asked
    public final void flipHeight(boolean side) {
        double shapeHeight = this.height;

        // side true asks for a positive height. Zero, a negative height with false and a positive
        // height with true are left as they are. For example, -2 with true becomes 2, then the
        // matrices are rebuilt and a redraw is posted.
        if (shapeHeight == 0.0) {
        } else {
            if (shapeHeight < 0.0
                    && !side) {
            } else {
                if (shapeHeight > 0.0
                        && side) {
                } else {
                    this.height = -shapeHeight;

                    this.updateMatrices();
                    this.postInvalidate();
                }
            }
        }
    }

    public final void updateMatrices() {
        // For example, ceil 5 gives surface 10, so the frame spans x from 0 to 10 and y from -5 to
        // 5.
        this.surface = this.ceil * 2.0;

        // source points
        float[] src = new float[]{0.0f, (float) this.ceil, (float) this.surface, (float) this.ceil, 0.0f, (float) this.floor, (float) this.surface, (float) this.floor};

        // target points, min and max screen coordinates
        float[] dst = new float[]{this.padding, this.padding, this.getWidth() - this.padding,
                this.padding, this.padding, this.getHeight() - this.padding,
                this.getWidth() - this.padding, this.getHeight() - this.padding};

        Matrix realToScreen = this.matrix;

        realToScreen.reset();

        // setup transformation matrix, real to screen
        realToScreen.setPolyToPoly(src, 0, dst, 0, 4);

        Matrix screenToReal = this.inverseMatrix;

        screenToReal.reset();

        // setup inverse transformation matrix
        screenToReal.setPolyToPoly(dst, 0, src, 0, 4);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float screenRight = this.getWidth();

        // map the shape's height and both of its edges to screen coordinates
        float[] points = new float[]{0.0F, (float) this.height};

        Matrix extent = this.matrix;

        float[] mapped = this.points;

        // Only the y of this result is kept, as minY: the screen y of the shape's top, or of its
        // bottom when height is negative.
        extent.mapPoints(mapped, points);

        float minY = mapped[1];

        // The edges sit symmetrically about surface/2; e.g. surface 10 and width 4 give real x 3
        // and 7.
        points[0] = (float) (this.surface / 2.0D) - (float) (this.width / 2.0D);
        points[1] = 0.0F;
        extent.mapPoints(mapped, points);

        float leftX = mapped[0];

        points[0] = (float) (this.surface / 2.0D) + (float) (this.width / 2.0D);
        points[1] = 0.0F;
        extent.mapPoints(mapped, points);

        float rightX = mapped[0];

        // centerY is used as the surface line's screen y, which matches real y 0 while floor is
        // -ceil. centerX is the apex for the triangle and wave outlines.
        float centerX = this.getWidth() / 2.0F;
        float centerY = this.getHeight() / 2.0F;

        canvas.save();

        Paint lines = this.linePaint;

        canvas.drawLine(0.0f, centerY, leftX, centerY, lines);
        canvas.drawLine(rightX, centerY, screenRight, centerY, lines);

        Path shape = this.path;

        // Cases follow ShapeType's declaration order: Rectangle, Triangle, Wave, SteepWave.
        switch (this.shape.ordinal()) {
            case 0:
                canvas.drawLine(leftX, centerY, leftX, minY, lines);
                canvas.drawLine(leftX, minY, rightX, minY, lines);
                canvas.drawLine(rightX, minY, rightX, centerY, lines);
                break;
            case 1:
                canvas.drawLine(leftX, centerY, centerX, minY, lines);
                canvas.drawLine(centerX, minY, rightX, centerY, lines);
                break;
            case 2:
                shape.reset();
                shape.moveTo(leftX, centerY);
                // Each half is a cubic from an edge to the apex. Its second control point sits at
                // the edge's x and the apex's y, so the side rises steeply and rounds off towards
                // the top.
                shape.cubicTo(leftX, centerY, leftX, minY, centerX, minY);
                shape.moveTo(rightX, centerY);
                shape.cubicTo(rightX, centerY, rightX, minY, centerX, minY);
                canvas.drawPath(shape, lines);
                break;
            case 3:
                // the control point overshoots the height so the curve reaches it
                float overshoot = Math.abs(centerY - minY) * 1.2F;

                shape.reset();
                shape.moveTo(leftX, centerY);
                // With the start and the first control point both on the line, the peak is 4/9 of
                // the second control point's offset. That offset is 2.2 times the height, so the
                // curve peaks near 0.98 of the height.
                shape.cubicTo(leftX, centerY, centerX, minY < centerY ? minY - overshoot : minY + overshoot, rightX, centerY);
                canvas.drawPath(shape, lines);
                break;
        }

        canvas.restore();
        canvas.save();
        int halfPadding = this.padding / 2;
        String maxLabel = "Max " + app.compat.FontCompatBase.translateString("Height") + ": " + formatDistance(this.ceil);

        // the labels are measured with the text paint they are drawn with
        this.textPaint.getTextBounds(maxLabel, 0, maxLabel.length(), this.textBounds);
        float textX = halfPadding;
        // drawText takes a baseline, so adding the text height keeps the label's top about half a
        // padding below the top edge.
        float textY = this.textBounds.height() + halfPadding;

        canvas.drawText(maxLabel, textX, textY, this.textPaint);

        String minLabel = "Min " + app.compat.FontCompatBase.translateString("Height") + ": " + formatDistance(this.floor);

        this.textPaint.getTextBounds(minLabel, 0, minLabel.length(), this.textBounds);

        // Half of textX is a quarter of the padding. The min label's baseline sits its text height
        // plus that amount above the bottom edge.
        float quarterPadding = textX / 2.0F;
        textY = this.getHeight() - (this.textBounds.height() + quarterPadding);

        canvas.drawText(minLabel, textX, textY, this.textPaint);

        String surfaceCaption = app.compat.FontCompatBase.translateString("Surface") + ":";

        this.textPaint.getTextBounds(surfaceCaption, 0, surfaceCaption.length(), this.textBounds);
        // The caption sits three text heights above the surface value, whose baseline is a quarter
        // padding above the centre line.
        textY = this.getHeight() / 2.0F - quarterPadding - this.textBounds.height() * 3.0F;

        canvas.drawText(surfaceCaption, textX, textY, this.textPaint);

        String surfaceLabel = formatDistance(this.surface).concat(" \u279e");

        textY = this.getHeight() / 2.0F - quarterPadding;

        canvas.drawText(surfaceLabel, textX, textY, this.textPaint);
        canvas.restore();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes whatever size the parent offers, in any mode, then rebuilds the matrices.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        this.setMeasuredDimension(widthSize, heightSize);
        this.updateMatrices();
    }

    public void setShape(ShapeType shape) {
        this.shape = shape;
        this.postInvalidate();
    }

    /**
     * Changing ceil changes the frame, so the matrices are rebuilt. postInvalidate lets these
     * setters be called off the UI thread.
     */
    public void setShapeCeil(double ceil) {
        this.ceil = ceil;
        this.floor = -ceil;

        this.updateMatrices();
        this.postInvalidate();
    }

    public void setShapeHeight(double height) {
        this.height = height;
        this.postInvalidate();
    }

    public void setShapeWidth(double width) {
        this.width = width;
        this.postInvalidate();
    }
}
