/*
 * Holds the settings and writer list of one export job, and opens the first export dialog.
 * showExportDialog copies the notes from AppManager and shows them in an ExportListView. Its Next
 * button gets a mode-0 ExportClickListener, which later fills list with ExportWriter objects and
 * hands the controller to TaskRunnable.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.Toast;

import app.compat.FontCompatBase;
import app.map.dialog.ExportListView;
import app.ui.AppManager;

import java.util.ArrayList;

/**
 * An export job: formats bitmask, compressed flag, list of exports.
 */
public final class ExportController {
    /**
     * Bitmask: bit 1 requests the map writer and bit 2 the KMZ writer; both can be set at once.
     */
    public int formats;

    public boolean compressed;
    /**
     * Filled by the click listener before the job starts; it starts empty.
     */
    public final ArrayList<ExportWriter> list;

    public ExportController(int formats, boolean compressed)
    {
        this.formats = formats;
        this.compressed = compressed;
        list = new ArrayList<>();
    }

    public static void showExportDialog(Context context, boolean compressOutput) {
        ArrayList<Note> allNotes = new ArrayList<Note>(AppManager.instance.markerFiles.getNotes());

        ExportListView exportListView = new ExportListView(context, allNotes);

        final ListAdapter adapter = exportListView.getAdapter();

        // When no notes are listed, a toast is shown and no dialog opens.
        if (adapter.getCount() == 0) {
            Toast.makeText(context, FontCompatBase.translateString(FontCompatBase.translateString("No data to export. All maps are empty")), Toast.LENGTH_LONG).show();
            return;
        }

        // Scrolls the list so its last entry is visible.
        exportListView.setSelection(adapter.getCount() - 1);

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
