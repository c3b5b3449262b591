/*
 * Reports a cancelled or failed Google Drive folder task with a short toast on the given activity
 * unless silent is set. The mode picks the branch, and it changes only whether a failure's stack
 * trace is printed.
 */
package app.ui;

import android.widget.Toast;

import app.compat.FontCompatBase;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.ralmerel.fieldmate.MainActivity;

public final class DriveFolderListener implements OnFailureListener, OnCanceledListener {
    /**
     * silent suppresses the toasts but not the stack trace printed for failures.
     */
    public final boolean silent;
    public final int mode;
    public final com.ralmerel.fieldmate.MainActivity activity;

    public DriveFolderListener(MainActivity mainActivity, boolean silent, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.silent = silent;
    }

    @Override
    public void onCanceled() {
        boolean silent = this.silent;
        com.ralmerel.fieldmate.MainActivity act = this.activity;
        // Cancellation shows the same canceled message for mode 1 and every other mode.
        switch (this.mode) {
            case 1:
                if (!silent) {
                    Toast.makeText(
                            act,
                            FontCompatBase.translateString("Google Drive folder creation canceled"),
                            Toast.LENGTH_SHORT
                    ).show();
                }

                return;

            default:
                if (!silent) {
                    Toast.makeText(
                            act,
                            FontCompatBase.translateString("Google Drive folder creation canceled"),
                            Toast.LENGTH_SHORT
                    ).show();
                }

        }
    }

    @Override
    public void onFailure(Exception e) {
        boolean silent = this.silent;
        com.ralmerel.fieldmate.MainActivity act = this.activity;
        // Mode 0 returns after the toast, while other modes also print the stack trace; e.g.
        // DriveFolderSearchListener passes 0 for failures, so those are not printed.
        switch (this.mode) {
            case 0:
                if (!silent) {
                    Toast.makeText(
                            act,
                            FontCompatBase.translateString("Google Drive folder creation failed"),
                            Toast.LENGTH_SHORT
                    ).show();
                }

                return;

            default:
                if (!silent) {
                    Toast.makeText(
                            act,
                            FontCompatBase.translateString("Google Drive folder creation failed"),
                            Toast.LENGTH_SHORT
                    ).show();
                }

                e.printStackTrace();
        }
    }
}
