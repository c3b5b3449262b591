/*
 * Acts as the launch gate: it obtains location permissions, starts AppService, and only then opens
 * MainActivity. onCreate registers with EventBus, picks a permission list by API level, and either
 * shows a disclosure dialog or requests the permissions directly under request code 1.
 * onRequestPermissionsResult may show a background-location disclosure on Q and later; otherwise
 * it starts the service or shows a closing dialog. When the running service posts its
 * ServiceHolder, onEventBusMessage ties an AppManager to it, starts MainActivity and finishes this
 * activity.
 */
package com.ralmerel.fieldmate;

import app.ui.ActionClickListener;
import app.ui.AppManager;
import app.ui.ExitDialogListener;

import app.map.ServiceHolder;

import app.map.dialog.MapDialogClickListener;

import app.compat.FontCompatBase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class BootActivity extends Activity {

    /**
     * Base for the codes used here: 0 is passed to the first dialog's listeners, and NONE + 1,
     * that is 1, is the permission request code checked in onRequestPermissionsResult.
     */
    public static final int
            NONE = 0;

    /**
     * Set once MainActivity has been started, so that later ServiceHolder posts, for example from
     * a recreated sticky service, are ignored.
     */
    public boolean launched = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy; only while registered does a ServiceHolder post
        // reach onEventBusMessage.
        EventBus.getDefault().register(this);

        // Set before any translateString call below; lowercasing with the root locale keeps the
        // result independent of the device locale's case rules.
        FontCompatBase.language = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);

        String[] permissions;
        // The list grows with API level: 34 and later add the location foreground-service
        // permission, 28 and later add FOREGROUND_SERVICE, and older levels request neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.FOREGROUND_SERVICE,
                    "android.permission.FOREGROUND_SERVICE_LOCATION",
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        // Without location permission the user first sees a disclosure: Next hands the permission
        // list to ActionClickListener, Dismiss goes to ExitDialogListener, and the dialog cannot
        // be closed by Back or by tapping outside it.
        if (!hasLocationPermission()) {
            new AlertDialog.Builder(this)
                    .setMessage(FontCompatBase.translateString("Field Mate collects location data to enable GPS area measuring even when the app is closed or not in use."))
                    .setPositiveButton(FontCompatBase.translateString("Next"), new ActionClickListener(this, permissions, NONE))
                    .setNegativeButton(FontCompatBase.translateString("Dismiss"), new ExitDialogListener(BootActivity.this, NONE))
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            // Even when permission is already granted, requesting again routes through
            // onRequestPermissionsResult, the same path that starts the service.
            requestPermissions(permissions, NONE + 1);
        }
    }

    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(ServiceHolder event) {
        // Ignores every holder after the first successful launch.
        if (launched) return;

        try {
            // AppManager.instance is set before MainActivity starts.
            // A new launch of the running service keeps its AppManager, so one stays on the bus.
            if (AppManager.instance == null || AppManager.instance.appService != event.service)
                AppManager.instance = new AppManager(event.service);

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

            // Finishing removes this activity, so Back from MainActivity does not return here.
            finish();

            // Set only after both calls succeed; if either one throws, the flag stays false and
            // the next holder retries the launch.
            launched = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; any other code falls through to the empty default.
        switch (requestCode) {
            case NONE + 1:
                // permissions and grantResults are parallel arrays, so permissions[2] pairs with
                // grantResults[2]; an interrupted request delivers empty arrays and nothing is
                // logged.
                for (int p = 0; p < grantResults.length; p++) {
                    boolean granted = grantResults[p] == PackageManager.PERMISSION_GRANTED;
                    Log.i("FieldMate", permissions[p] + (granted ? " granted" : " not granted"));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SharedPreferences sharedPreferences =
                            getSharedPreferences("field_mate_ralmerel", MODE_PRIVATE);
                    // The flag defaults to false, so the disclosure keeps showing until true is
                    // stored under this key; both dialog buttons receive the preferences.
                    boolean backgroundLocationAsked = sharedPreferences.getBoolean("background_location_asked", false);

                    // In this branch nothing here starts the service; what follows depends on the
                    // listeners of the two dialog buttons.
                    if (hasLocationPermission() && !backgroundLocationAsked) {
                        new AlertDialog.Builder(BootActivity.this)
                                .setTitle(FontCompatBase.translateString("Background location disclosure"))
                                .setMessage(FontCompatBase.translateString("Field Mate collects location data to enable GPS area measuring even when the app is closed or not in use. The purpose for this permission is convenience, so that you can measure an area with GPS while the mobile device is in pocket with screen off."))
                                .setPositiveButton(
                                        FontCompatBase.translateString("Approve background location access"),
                                        new MapDialogClickListener(BootActivity.this, sharedPreferences, requestCode))
                                .setNegativeButton(FontCompatBase.translateString("Dismiss"), new ActionClickListener(BootActivity.this, sharedPreferences, NONE + 1))
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        // Reached on Q and later when the disclosure was already shown or location
                        // is not granted.
                        if (hasLocationPermission()) {
                            startLocationService();
                        } else {
                            showPermissionDeniedDialog();
                        }
                    }
                } else {
                    // Below Q there is no disclosure step; the outcome depends only on the current
                    // location grant.
                    if (hasLocationPermission()) {
                        startLocationService();
                    } else {
                        showPermissionDeniedDialog();
                    }
                }
                break;
            default:
        }
    }

    /**
     * True only when both coarse and fine location are granted, plus the location
     * foreground-service permission on API 34 and later; for example, coarse alone gives false.
     */
    public final boolean hasLocationPermission() {
        boolean coarsePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean finePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationServicePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            locationServicePermission = ContextCompat.checkSelfPermission(this,
                    "android.permission.FOREGROUND_SERVICE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            return coarsePermission && finePermission && locationServicePermission;
        }
        return coarsePermission && finePermission;
    }

    /**
     * The dialog cannot be cancelled, so its single Close button, which passes code 1 to
     * ExitDialogListener, is the only way out of it.
     */
    public final void showPermissionDeniedDialog() {
        new AlertDialog.Builder(BootActivity.this)
                .setTitle(FontCompatBase.translateString("Location permissions"))
                .setMessage(FontCompatBase.translateString("For Field Mate to function well, location permissions are needed. Since no location permissions were granted, the app will close... If you wish to grant permissions, go to Settings > Apps > Field Mate > Permissions > Location."))
                .setPositiveButton(FontCompatBase.translateString("Close"), new ExitDialogListener(BootActivity.this, NONE + 1))
                .setCancelable(false)
                .create()
                .show();
    }

    public final void startLocationService() {
        try {
            // Starting the service leads to AppService.onStartCommand, whose ServiceHolder post
            // finishes the launch in onEventBusMessage; a failure here is only printed, so this
            // activity stays open with nothing launched.
            startForegroundService(new Intent(BootActivity.this, AppService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
