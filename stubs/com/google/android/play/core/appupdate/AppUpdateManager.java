// Stand-in for Google Play's AppUpdateManager (see AppUpdateManagerFactory): it reports a fixed AppUpdateInfo
// and records the update flows it is asked to start instead of showing Play's update screen.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    private final AppUpdateInfo info;
    /** The request code of the last update flow started, or -1. */
    public int startedRequestCode = -1;

    AppUpdateManager(AppUpdateInfo info) {
        this.info = info;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(info);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) return false;
        startedRequestCode = requestCode;
        return true;
    }
}
