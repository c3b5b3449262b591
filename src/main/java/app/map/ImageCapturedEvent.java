/*
 * Immutable event carrying a file path and a bitmap; MarkerManager deletes that file, then saves
 * the bitmap for its current marker.
 */
package app.map;

import android.graphics.Bitmap;

public final class ImageCapturedEvent {
    public final String filePath;
    public final Bitmap image;

    public ImageCapturedEvent(String filePath, Bitmap image) {
        this.filePath = filePath;
        this.image = image;
    }
}
