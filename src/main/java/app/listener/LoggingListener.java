/*
 * Acts as the success, failure, cancel and preference-change callback for Drive, update-check and
 * settings work, and mode chooses what each callback does. Failures are logged under the FieldMate
 * tag. In modes 3 and 7 a CountedLabel is also posted over EventBus, so the screen shows a
 * message. On success, mode 6 builds the Drive import dialog on AppManager's current activity.
 * Modes 8 to 11 copy the new boolean into AppManager's preferences.
 */
package app.listener;

import android.app.AlertDialog;
import android.util.Log;

import androidx.preference.Preference;

import app.compat.FontCompatBase;
import app.geo.FontProviderLookup;
import app.map.CountedLabel;
import app.map.dialog.ExportListView;
import app.ui.ActionClickListener;
import app.ui.AppManager;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.FileList;

import org.greenrobot.eventbus.EventBus;

/**
 * One listener for several tasks and switches; mode picks the role.
 * 2: update check failed. 3, 4: a Drive download was cancelled or failed. 5: a Drive import is done.
 * 6: the Drive folder's files were listed: the import dialog opens, or a toast when it has no .map
 * file. 7: listing them failed.
 * 8 to 11: a settings switch changed: full_image_quality, imperial_units, auto_remove_screenshots,
 * performance_optimization.
 */
public final class LoggingListener implements OnSuccessListener<Object>, OnFailureListener,
        OnCanceledListener, Preference.OnPreferenceChangeListener {
    public final int mode;

    public LoggingListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSuccess(Object result) {
        switch (mode) {
            case 5:
                Log.i("FieldMate", "Import from Google Drive done");
                return;
            case 6:
                AppManager app = AppManager.instance;
                // The listing can finish after the activity is gone. With no activity there is
                // nothing to show the dialog on, so the result is dropped.
                if (app.activity == null) return;
                ExportListView view = new ExportListView(app.activity, (FileList) result);
                // An empty adapter means no listed file can be offered, so a message is posted
                // instead of an empty dialog.
                if (view.adapter.getCount() == 0) {
                    EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("No files to import"), 0));
                    return;
                }
                // The dialog is not cancelable, so it closes only through Import or Cancel. Import
                // hands the view to ActionClickListener in mode 3.
                new AlertDialog.Builder(app.activity)
                        .setTitle(FontCompatBase.translateString("Import"))
                        .setView(view)
                        .setPositiveButton(FontCompatBase.translateString("Import"),
                                new ActionClickListener(view, app.activity, 3))
                        .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                        .setCancelable(false)
                        .create()
                        .show();
                return;
            default:
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (mode) {
            case 2:
                Log.e("FieldMate", "Google update check failed", e);
                return;
            case 4:
                Log.e("FieldMate", "Google Drive download failed", e);
                return;
            case 7:
                Log.e("FieldMate", "Google Drive file list failed", e);
                EventBus.getDefault().post(new CountedLabel(
                        FontCompatBase.translateString("Failed to query files from Google Drive"), 0));
                return;
            default:
                Log.e("FieldMate", "Task failed", e);
        }
    }

    @Override
    public void onCanceled() {
        // Only mode 3 gets its own log text and a posted message. Every other mode logs the
        // generic text.
        Log.e("FieldMate", mode == 3 ? "Google Drive download cancelled" : "Task cancelled");
        if (mode == 3) {
            EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Download canceled"), 0));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key;
        switch (mode) {
            case 8:
                key = "full_image_quality";
                break;
            case 9:
                key = "imperial_units";
                // The unit texts read this copy of the setting, as after the unit dialogs.
                FontProviderLookup.imperialUnits = (Boolean) newValue;
                break;
            case 10:
                key = "auto_remove_screenshots";
                break;
            case 11:
                key = "performance_optimization";
                break;
            default:
                // Other modes store nothing here. Returning true still lets the preference take
                // the new value.
                return true;
        }
        // newValue must be a Boolean, or the cast throws. apply queues the write without waiting
        // for it to reach storage.
        AppManager.instance.prefs.edit().putBoolean(key, (Boolean) newValue).apply();
        return true;
    }
}
