/*
 * Immutable pair of a label string and a bitmap, both set once by the constructor.
 */
package app.map;

import android.graphics.Bitmap;

public final class LabeledImage {
    public final String label;
    public final Bitmap image;

    public LabeledImage(String label, Bitmap image) {
        this.label = label;
        this.image = image;
    }
}
