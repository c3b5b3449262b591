package app.ui;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.ralmerel.fieldmate.MainActivity;

/**
 * Handles a Play Core update check. Both branches start an immediate update flow (type 1) with
 * request code 3, which the activity's result handler receives.
 */
public final class UpdateCheckListener implements OnSuccessListener {
    public final int mode;
    public final com.ralmerel.fieldmate.MainActivity activity;

    public UpdateCheckListener(com.ralmerel.fieldmate.MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override 
    public void onSuccess(Object update) {
        com.ralmerel.fieldmate.MainActivity activity = this.activity;
        int mode = this.mode;
        AppUpdateInfo updateInfo = (AppUpdateInfo) update;
        switch (mode) {
            case 0:
                GoogleSignInOptions options = com.ralmerel.fieldmate.MainActivity.signInOptions;
                activity.getClass();
                // Mode 0 acts only on availability 3, an update the app already started that is
                // still in progress, so the flow is resumed.
                if (updateInfo.updateAvailability() == 3) {
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(updateInfo, 1, activity, 3);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

                return;

            default:
                GoogleSignInOptions signInOptions = com.ralmerel.fieldmate.MainActivity.signInOptions;
                activity.getClass();
                // Other modes start only when an update is available (2) and the immediate type is
                // allowed.
                if (updateInfo.updateAvailability() == 2 && updateInfo.isUpdateTypeAllowed(1)) {
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(updateInfo, 1, activity, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }
}
