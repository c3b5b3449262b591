/*
 * Dialog button handler for three flows chosen by mode: the map file options list, the confirmed
 * removal of a map file, and the background location prompt. The options flow opens a follow-up
 * dialog whose positive button carries another handler, either a MapResetListener or a mode 1
 * instance, so one long press can chain two dialogs. host, data and id change meaning with mode,
 * as the two constructors show.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import app.compat.FontCompatBase;
import app.map.ListItem;
import app.map.NoteStore;
import app.ui.AppManager;
import app.util.DialogHelper;
import com.ralmerel.fieldmate.BootActivity;

public final class MapDialogClickListener implements DialogInterface.OnClickListener {

    // 0: map file options, 1: confirmed map removal, 2: background location request
    public final Object host;
    public final Object data;
    public final int id;
    public final int mode;

    /**
     * This constructor sets mode 2, and id is used as the permission request code.
     */
    public MapDialogClickListener(BootActivity bootActivity, SharedPreferences sharedPreferences, int requestCode) {
        this.mode = 2;
        this.host = bootActivity;
        this.data = sharedPreferences;
        this.id = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MarkerListAdapter eventListAdapter = (MarkerListAdapter) this.host;
                int fileId = this.id;
                // which is the item index from MapLongClickListener's list: 0 Reset, 1 Rename, 2
                // Remove. Any other index is ignored, and for file id 0 only Reset is offered.
                if (which != 0) {
                    ListItem listItem = (ListItem) this.data;
                    if (which != 1) {
                        if (which != 2) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(eventListAdapter.getContext()).setTitle(FontCompatBase.translateString("Remove Map"));
                        StringBuilder sb = new StringBuilder();
                        sb.append(FontCompatBase.translateString("Remove"));
                        sb.append(" ");
                        sb.append(listItem.name);
                        sb.append("?");
                        // Confirming creates a mode 1 instance with the same adapter, file id and
                        // item, so removal happens only after this second dialog.
                        DialogHelper.showDialog("Cancel", builder.setMessage(sb.toString()).setPositiveButton(FontCompatBase.translateString("Remove"), new MapDialogClickListener(eventListAdapter, fileId, listItem, 1)), null);
                        return;
                    }
                    Context context = eventListAdapter.getContext();
                    String title = FontCompatBase.translateString("Rename Map");
                    String buttonLabel = FontCompatBase.translateString("Rename");
                    ((MapFilesView) eventListAdapter.owner).showNameDialog(context, title, buttonLabel, listItem);
                    return;
                }
                DialogHelper.showDialog("Cancel", new AlertDialog.Builder(eventListAdapter.getContext()).setTitle(FontCompatBase.translateString("Reset Map")).setMessage(FontCompatBase.translateString("Remove all map markings?")).setPositiveButton(FontCompatBase.translateString("Reset"), new MapResetListener(eventListAdapter, fileId)), null);
                return;
            case 1:
                MarkerListAdapter eventListAdapter2 = (MarkerListAdapter) this.host;
                eventListAdapter2.getClass();
                int removedId = this.id;
                // Ids below 1 are never removed, which includes the default file 0 and the -1 that
                // MarkerListAdapter uses for an unparsable id.
                if (removedId >= 1) {
                    NoteStore noteStore = AppManager.instance.markerFiles;
                    noteStore.noteDao.deleteMarkers(removedId);
                    // The id is boxed, so this calls the remove(Object) overload rather than
                    // removing by position.
                    noteStore.notes.remove(Integer.valueOf(removedId));
                    ListItem listItem2 = (ListItem) this.data;
                    if (listItem2.selected) {
                        // If the removed file was the selected one, selection falls back to file 0
                        // before the row disappears.
                        AppManager.instance.markerFiles.setLastFileId(0);
                    }
                    eventListAdapter2.remove(listItem2);
                    eventListAdapter2.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                BootActivity bootActivity = (BootActivity) this.host;
                SharedPreferences.Editor editor = ((SharedPreferences) this.data).edit();
                editor.putBoolean("background_location_asked", true);
                // The asked flag is written before the request, so it is recorded even if the
                // system prompt is dismissed; apply writes asynchronously.
                editor.apply();
                ActivityCompat.requestPermissions(bootActivity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, this.id);
                return;
        }
    }

    /**
     * Used for modes 0 and 1, which the last argument gives.
     */
    public MapDialogClickListener(MarkerListAdapter eventListAdapter, int fileId, ListItem listItem, int mode) {
        this.mode = mode;
        this.host = eventListAdapter;
        this.id = fileId;
        this.data = listItem;
    }
}
