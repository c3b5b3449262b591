/*
 * Copies the unit index chosen in a unit dialog from the shared AtomicInteger into
 * FontProviderLookup, saves it to SharedPreferences and asks the map view to redraw. Mode 0 writes
 * the distance unit; any other mode writes the area unit.
 */
package app.map.dialog;

import app.geo.FontProviderLookup;
import app.ui.AppManager;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

// An OnClickListener implementation shared by several dialogs

public final class UnitConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Holder that UnitRadioListener fills while the dialog is open; it is read once, in onClick.
     */
    public final AtomicInteger selection;
    public final MeasureOverlay host;
    public final int mode;

    public UnitConfirmListener(MeasureOverlay host, AtomicInteger selection, int mode) {
        this.mode = mode;
        this.host = host;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.mode) {

            case 0: {
                final MeasureOverlay overlay = UnitConfirmListener.this.host;
                // The static field is set before the save and the redraw request, so code reading
                // FontProviderLookup already sees the new unit.
                FontProviderLookup.distanceUnit = this.selection.get();
                final SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
                editor.putInt("distance_unit", FontProviderLookup.distanceUnit);
                editor.apply();
                overlay.controller.mapView.postInvalidate();
                break;
            }
            default: {
                final MeasureOverlay overlay = UnitConfirmListener.this.host;
                FontProviderLookup.areaUnit = this.selection.get();
                final SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
                editor.putInt("area_unit", FontProviderLookup.areaUnit);
                editor.apply();
                overlay.controller.mapView.postInvalidate();
                break;
            }
        }
    }

}
