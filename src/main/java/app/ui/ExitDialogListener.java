/*
 * Finishes the given activity and the activities below it in its task with the same affinity when
 * any dialog button is clicked, whatever the mode.
 */
package app.ui;

import android.content.DialogInterface;

import com.ralmerel.fieldmate.BootActivity;

public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final BootActivity activity;

    public ExitDialogListener(BootActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                activity.finishAffinity();
                return;

            default:
                activity.finishAffinity();
        }
    }

    public final int mode;
}
