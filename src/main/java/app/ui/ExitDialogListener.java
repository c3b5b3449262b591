package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralmerel.fieldmate.BootActivity;

/**
 * Every mode calls finishAffinity. That closes this activity and the activities below it in the
 * task that share its affinity.
 */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final BootActivity activity;

    public ExitDialogListener(BootActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity act = this.activity;
        switch (this.mode) {
            case 0:
                int i = BootActivity.NONE;
                act.finishAffinity();
                return;

            default:
                int j = BootActivity.NONE;
                act.finishAffinity();
        }
    }

    public final int mode;
}
