/*
 * Holds one map event for display. The constructor maps the numeric code to a translated message
 * and keeps the icon along with a mutable checked flag that CheckAllListener sets.
 */
package app.map;

import android.graphics.Bitmap;

import app.compat.FontCompatBase;

public final class MapEvent {

    /**
     * Set once from code; codes outside the known set give an empty string, which is not passed to
     * translateString.
     */
    public final String message;
    public final Bitmap icon;

    /**
     * The only mutable field, so list handlers can toggle it in place.
     */
    public boolean checked;

    /**
     * The event id, matching the keys EventFilterStore loads from the events table.
     */
    public final int code;
    public MapEvent(final int code, final boolean checked, final Bitmap icon) {
        this.code = code;
        // Codes come in hundreds by subject, with 00 for the add or acquire event and 01 for the
        // remove or lost event; for example, 500 gives Area Added and 501 gives Area Removed. The
        // 800 group runs instead from 800 to 803, for measurement started, canceled, failed and
        // completed.
        switch (this.code) {
            case 100: {
                this.message = FontCompatBase.translateString("GPS Fix Acquired");
                break;
            }
            case 101: {
                this.message = FontCompatBase.translateString("GPS Fix Lost");
                break;
            }
            case 200: {
                this.message = FontCompatBase.translateString("General Marker Added");
                break;
            }
            case 201: {
                this.message = FontCompatBase.translateString("General Marker Removed");
                break;
            }
            case 300: {
                this.message = FontCompatBase.translateString("Warning Marker Added");
                break;
            }
            case 301: {
                this.message = FontCompatBase.translateString("Warning Marker Removed");
                break;
            }
            case 400: {
                this.message = FontCompatBase.translateString("Info Marker Added");
                break;
            }
            case 401: {
                this.message = FontCompatBase.translateString("Info Marker Removed");
                break;
            }
            case 500: {
                this.message = FontCompatBase.translateString("Area Added");
                break;
            }
            case 501: {
                this.message = FontCompatBase.translateString("Area Removed");
                break;
            }
            case 600: {
                this.message = FontCompatBase.translateString("Path Added");
                break;
            }
            case 601: {
                this.message = FontCompatBase.translateString("Path Removed");
                break;
            }
            case 700: {
                this.message = FontCompatBase.translateString("Layout Added");
                break;
            }
            case 701: {
                this.message = FontCompatBase.translateString("Layout Removed");
                break;
            }
            case 800: {
                this.message = FontCompatBase.translateString("GPS Measurement Started");
                break;
            }
            case 801: {
                this.message = FontCompatBase.translateString("GPS Measurement Canceled");
                break;
            }
            case 802: {
                this.message = FontCompatBase.translateString("GPS Measurement Failed");
                break;
            }
            case 803: {
                this.message = FontCompatBase.translateString("GPS Measurement Completed");
                break;
            }
            // Any code outside the eighteen listed, including zero, lands here.
            default: {
                this.message = "";
                break;
            }
        }
        // The icon is stored as given, with no null check.
        this.icon = icon;
        this.checked = checked;
    }
}
