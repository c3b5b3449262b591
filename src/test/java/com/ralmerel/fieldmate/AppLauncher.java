package com.ralmerel.fieldmate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as a user does: BootActivity, its disclosure dialogs answered and the permissions
 * it asks for granted as Allow would, the service it starts, and the MainActivity it opens.
 */
public final class AppLauncher {
    public ActivityController<BootActivity> boot;
    public ServiceController<AppService> service;
    public ActivityController<MainActivity> main;

    public static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            "android.permission.FOREGROUND_SERVICE_LOCATION"};

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Answers the activity's last permission request as a user would. */
    public static void answerPermissions(BootActivity activity, boolean allow) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (allow) app.grantPermissions(asked[i]);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        idle();
    }

    /**
     * From the launcher to MainActivity, answering every question with yes. The default event bus
     * is made anew first: it outlives each test, with the subscribers of runs that never exited.
     */
    public MainActivity start() {
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        boot = Robolectric.buildActivity(BootActivity.class).setup();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        answerPermissions(boot.get(), true);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        answerPermissions(boot.get(), true);
        return startService();
    }

    /** Runs the service that BootActivity started and opens the activity that follows. */
    public MainActivity startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main.get();
    }

    /** The first view of the given class in the tree under root, or null. */
    public static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
