package app.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.compat.FontCompatBase;

/**
 * Small helpers shared by the dialogs: path/text joining and showing a built dialog with its
 * translated negative button.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Appends a and b to the builder and returns the whole text.
     */
    public static String concat(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Adds the translated negative button to the builder, then creates and shows the dialog.
     */
    public static void showDialog(String label, AlertDialog.Builder builder, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(FontCompatBase.translateString(label), listener).create().show();
    }
}
