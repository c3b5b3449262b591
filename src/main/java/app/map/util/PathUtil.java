package app.map.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Small path and string helpers.
 */
public final class PathUtil {

    /** The two parts one after the other, for example a folder and "/Images". */
    public static String join(String first, String second) {
        return first + second;
    }

    /** Appends the four parts to the builder in order. */
    public static void appendParts(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Draws the drawable resource (bitmap or vector) into a new width x height bitmap; filter
     * smooths a scaled bitmap drawable.
     */
    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height, boolean filter) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setFilterBitmap(filter);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
