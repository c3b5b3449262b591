/*
 * Opens the options dialog for a map file row on long press and hands the chosen index to a mode 0
 * MapDialogClickListener.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.view.View;

import app.compat.FontCompatBase;
import app.map.ListItem;
import app.util.DialogHelper;

public final class MapLongClickListener implements View.OnLongClickListener {

    public final MarkerListAdapter adapter;
    public final ListItem item;
    public final int fileId;

    public MapLongClickListener(MarkerListAdapter eventListAdapter, int fileId, ListItem listItem) {
        this.adapter = eventListAdapter;
        this.fileId = fileId;
        this.item = listItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        MarkerListAdapter eventListAdapter = this.adapter;
        int fileId = this.fileId;
        // The default map file (id 0) can only be reset
        String[] items = fileId == 0 ? new String[]{FontCompatBase.translateString("Reset")} : new String[]{FontCompatBase.translateString("Reset"), FontCompatBase.translateString("Rename"), FontCompatBase.translateString("Remove")};
        // Item positions must stay in step with the index switch in MapDialogClickListener,
        // because it acts on the position, not the label.
        DialogHelper.showDialog("Cancel", new AlertDialog.Builder(eventListAdapter.getContext()).setTitle(FontCompatBase.translateString("Map File")).setItems(items, new MapDialogClickListener(eventListAdapter, fileId, this.item, 0)), null);
        // Returning true consumes the long press, so no ordinary click is delivered as well.
        return true;
    }
}
