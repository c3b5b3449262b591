/*
 * Handles view clicks for several screens, with mode choosing the branch and how target is cast.
 * The branches close drawers, open this app's system settings page, dismiss a dialog, start a
 * Drive folder query, or open the store or subscription management link.
 */
package app.ui;

import core.AppHelper;

import app.map.DriveQueryTask;
import app.map.DriveUploader;
import app.map.CountedLabel;

import app.listener.LoggingListener;

import org.greenrobot.eventbus.EventBus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.HomeFragment;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ViewClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ((DrawerLayout) target).closeDrawers();

                return;

            case 1:
                UpdateCheckListener listener = (UpdateCheckListener) target;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The settings page is opened for this package through a "package:" URI, using the
                // update listener's activity as the context.
                Context context = listener.activity;
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);

                return;

            case 2:
                ((AlertDialog) target).dismiss();

                return;

            case 3:
                DriveUploader client = AppManager.instance.driveClient;
                // Without a Drive client, target is the message text, posted with count 1 so
                // AppManager shows a long toast.
                if (client == null) {
                    EventBus.getDefault().post(new CountedLabel((String) target, 1));
                } else {
                    // The first value of the saved folder pair is the folder id; an empty id only
                    // logs, otherwise the folder is queried on the client's executor.
                    String folderId = (String) AppHelper.fromSavedFolder().first;
                    if (folderId.isEmpty()) {
                        Log.e("FieldMate", "Import failed no Google Drive folder associated");
                    } else {
                        DriveQueryTask queryTask = new DriveQueryTask(client, folderId, 0);
                        Task task = Tasks.call(client.executor, queryTask);
                        task.addOnSuccessListener(new LoggingListener(6));
                        task.addOnFailureListener(new LoggingListener(7));
                    }
                }

                return;


            default:
                HomeFragment fragment = (HomeFragment) target;
                // A null premium flag counts as false, so only a true flag opens the subscription
                // management link.
                Uri playStoreUri = Uri.parse(fragment.premium != null && fragment.premium ?
                        AppManager.instance.appService.getResources().getString(R.string.url_manage_subscriptions) :
                        AppManager.instance.appService.getResources().getString(R.string.url_play_store)
                );

                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, playStoreUri);
                fragment.startActivity(playStoreIntent);

        }
    }
}
