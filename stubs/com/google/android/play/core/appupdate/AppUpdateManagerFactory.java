// Stand-in for Google Play's in-app update library (com.google.android.play:app-update), which needs the
// Play Store on the device. Its managers answer "no update available" unless a test sets another answer.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    /** The availability every new manager reports; only tests change it. */
    static int availability = AppUpdateInfo.UPDATE_NOT_AVAILABLE;

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(new AppUpdateInfo(availability));
    }

    /** For tests: the availability that managers created from now on report. */
    public static void setUpdateAvailabilityForTest(int updateAvailability) {
        availability = updateAvailability;
    }
}
