package app.map.dialog;

import android.content.DialogInterface;

/**
 * Primes the volume dialog's shape preview once the dialog is shown and laid out: height 0, the
 * given width and a ceiling that fits it.
 */
public final class VolumeShowListener implements DialogInterface.OnShowListener {
    public final MapController owner;
    public final ShapePreviewView shapeView;
    public final double width;

    public VolumeShowListener(MapController owner, ShapePreviewView shapeView, double width) {
        this.owner = owner;
        this.shapeView = shapeView;
        this.width = width;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.shapeView.setShapeCeil(MapController.computeCeil(0.0, this.width));
        this.shapeView.setShapeWidth(this.width);
    }
}
