package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.ActionBarContextView;

import animation.AnimationListener;
import app.compat.FontCompatBase;
import app.map.dialog.ExportListView;
import app.ui.AppManager;

import java.util.ArrayList;

/**
 * Has two roles. One is an export job (formats bitmask, compressed flag, list of exports). The
 * other is an animation listener for an action bar view, where compressed means "cancelled".
 */
public final class ExportController implements AnimationListener {
    public int formats;

    public boolean compressed;
    public final Object list;

    public ExportController(int formats, boolean compressed)
    {
        this.formats = formats;
        this.compressed = compressed;
        list = new ArrayList<>();
    }

    public ExportController(ActionBarContextView actionBar) {
        super();
        list = actionBar;
        compressed = false;
    }

    @Override
    public final void onAnimationStart() {
        ActionBarContextView.a((ActionBarContextView) list);
        // The cancel flag is cleared at start, so an earlier cancel cannot suppress this
        // animation's end.
        compressed = false;
    }

    @Override public final void onAnimationCancel() {
        compressed = true;
    }

    @Override
    public final void onAnimationEnd() {

        // After a cancel, the end work is skipped.
        if (compressed) return;
        var view = (ActionBarContextView) list;
        view.j = null;
        ActionBarContextView.b((ActionBarContextView) list, formats);
    }


    /**
     * With no notes, a toast is shown and no dialog opens. The dialog is not cancelable, so only
     * Next or Cancel closes it.
     */
    public static void showExportDialog(Context context, boolean compressOutput) {
        ArrayList<Note> allNotes = new ArrayList<Note>(AppManager.instance.markerManager.getNotes());

        ExportListView exportListView = new ExportListView(context, allNotes);

        final ListAdapter list = exportListView.getAdapter();

        if (list.getCount() == 0) {
            Toast.makeText(context, FontCompatBase.translateString(FontCompatBase.translateString("No data to export. All maps are empty")), Toast.LENGTH_LONG).show();
            return;
        }

        exportListView.setSelection(list.getCount() - 1);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(FontCompatBase.translateString("Export"))
                .setView(exportListView)
                .setPositiveButton(FontCompatBase.translateString("Next"),
                        new ExportClickListener(exportListView, context, compressOutput))
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .setCancelable(false).create();

        dialog.show();
    }

}
