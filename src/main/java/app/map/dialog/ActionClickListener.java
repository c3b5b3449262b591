/*
 * Runs one of three click actions picked by the action code, casting owner and argument to the
 * types that action needs. Action 0 takes an AboutFragment and an AppService and opens this app's
 * details page in the system settings. Action 1 takes a FilesFragment and a LinearLayout and opens
 * the file list's Create Map name dialog. Every other code takes a FilesFragment and a String
 * label. It posts a CountedLabel on the default EventBus when AppManager has no drive client, and
 * otherwise opens the export dialog.
 */
package app.map.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import app.map.CountedLabel;
import app.map.ExportController;
import app.ui.AppManager;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.ui.AboutFragment;
import com.ralmerel.fieldmate.ui.FilesFragment;

public final class ActionClickListener
        implements View.OnClickListener {
    public final int action;
    public final Fragment owner;
    /**
     * Its type depends on action; a mismatch shows up as a ClassCastException only when the view
     * is clicked.
     */
    public final Object argument;

    public ActionClickListener(Fragment owner, Object argument, int action) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {

        Intent settingsIntent;
        boolean noDriveClient;

        AppService appService;

        Fragment owner;

        switch (this.action) {
            case 0:
                AboutFragment aboutFragment = (AboutFragment) this.owner;

                owner = aboutFragment;

                Object argument = this.argument;

                // opens this app's page in the system settings
                appService = (AppService) argument;

                // This is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS; the package
                // URI built below picks which app's page opens.
                String settingsAction = "android.settings.APPLICATION_DETAILS_SETTINGS";

                String scheme = "package";

                String name = appService.getPackageName();

                String uriFragment = null;

                Intent intent = new Intent(settingsAction);
                Uri uri = Uri.fromParts(scheme, name, uriFragment);

                settingsIntent = intent.setData(uri);

                owner.startActivity(settingsIntent);
                break;
            case 1:
                FilesFragment filesFragment = (FilesFragment) this.owner;

                // The LinearLayout argument only supplies the context the dialog is built with.
                filesFragment.list.showNameDialog(((LinearLayout) this.argument).getContext(), app.compat.FontCompatBase.translateString("Create Map"), app.compat.FontCompatBase.translateString("Done"), null);
                break;
            default:
                FilesFragment exportFragment = (FilesFragment) this.owner;

                owner = exportFragment;

                AppManager appManager = AppManager.instance;

                Object driveClient = appManager.driveClient;

                noDriveClient = driveClient == null;

                // The label is posted with a count of 1.
                if (noDriveClient) {
                    String label = (String) this.argument;

                    CountedLabel countedLabel = new CountedLabel(label, 1);

                    EventBus bus = EventBus.getDefault();

                    bus.post(countedLabel);
                }
                else {
                    // Exports started from here always have compression off.
                    boolean compressOutput = false;

                    Context context = owner.requireContext();

                    ExportController.showExportDialog(context, compressOutput);
                }
        }
    }
}
