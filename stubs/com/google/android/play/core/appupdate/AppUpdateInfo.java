// Stand-in for Google Play's AppUpdateInfo (see AppUpdateManagerFactory).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;

    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }

    /** Both update types (0 flexible, 1 immediate) are allowed while an update is available or running. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return availability != UPDATE_NOT_AVAILABLE && (appUpdateType == 0 || appUpdateType == 1);
    }
}
