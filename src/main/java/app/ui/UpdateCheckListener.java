package app.ui;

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

    public UpdateCheckListener(com.ralmerel.fieldmate.MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override 
    public void onSuccess(Object update) {
        AppUpdateInfo updateInfo = (AppUpdateInfo) update;
        switch (mode) {
            case 0:
                // Mode 0 acts only on an update the app already started that is still in
                // progress, so the flow is resumed.
                if (updateInfo.updateAvailability() == AppUpdateInfo.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(updateInfo, 1, activity, 3);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

                return;

            default:
                // Other modes start only when an update is available and the immediate type is
                // allowed.
                if (updateInfo.updateAvailability() == AppUpdateInfo.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(1)) {
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(updateInfo, 1, activity, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }
}
