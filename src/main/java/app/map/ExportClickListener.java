/*
 * Handles the positive button of two chained export dialogs, with the mode set by whichever
 * constructor was used. In mode 0 it reads the notes picked in an ExportListView. If any are
 * picked, it opens a second multiple-choice dialog listing two output formats, and that dialog's
 * button gets a mode-1 listener carrying those notes. In mode 1 it turns the checked rows into a
 * format bitmask, builds an ExportController with one writer per note and format, and runs it on
 * the io scheduler through TaskRunnable. An empty selection at either step posts a CountedLabel
 * event instead.
 */
package app.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.compat.FontCompatBase;
import app.dispatch.TaskRunnable;
import app.map.dialog.ExportListView;
import app.ui.AppManager;
import app.util.DialogHelper;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class ExportClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch taken in onClick: 0 for the note-picking dialog, 1 for the format dialog;
     * only the constructors set it.
     */
    public final int mode;

    public final boolean compressed;
    public final ListView listView;
    /**
     * Holds a Context in mode 0 and a List<Note> in mode 1; onClick casts it by mode, so the mode
     * and this value must match.
     */
    public final Object items;

    /**
     * Mode 0: the list must be an ExportListView, because onClick casts it back to call
     * getExports().
     */
    public ExportClickListener(ExportListView exportListView, Context context, boolean compressedOutput) {

        mode = 0;
        listView = exportListView;
        items = context;
        compressed = compressedOutput;
    }

    /**
     * Mode 1: listView is the format list whose checked rows are read on click, and the notes are
     * those picked in step one.
     */
    public ExportClickListener(ListView listView, boolean compressedExport, List<Note> exportedNotes) {
        mode = 1;
        this.listView = listView;
        compressed = compressedExport;
        items = exportedNotes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (mode) {

            case 1: {
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // Each checked row sets one bit: row 0 gives 1 and row 1 gives 2, so with both
                // rows checked the mask is 3.
                int selectedFormats = 0;

                // position 0 selects the map format, position 1 the KMZ format
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.get(i)) {
                        switch (i) {
                            case 0:
                                selectedFormats |= 1;
                                break;
                            case 1:
                                selectedFormats |= 2;
                                break;
                        }
                    }
                }

                // With no bit set nothing is exported; the dialog closes after the event is
                // posted.
                if (selectedFormats == 0) {
                    EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("No formats selected"), 0));
                    return;
                }
                final ExportController ec = new ExportController
                        (selectedFormats, compressed);

                //noinspection unchecked
                for (Note note: (List<Note>) items) {
                    // Writers are appended note by note, map writer before KMZ writer, so mask 3
                    // with two notes gives map, kml, map, kml.
                    ArrayList<ExportWriter> exportList = ec.list;
                    if ((ec.formats & 1) != 0) {
                        exportList.add(new MapExporter(note, ec.compressed));
                    }
                    if ((ec.formats & 2) != 0) {
                        exportList.add(new KmlExporter(note, ec.compressed));
                    }
                }

                // The job runs off the main thread on the io scheduler, and the subscription is
                // kept in AppManager's shared disposables. No result or error callback is passed
                // to subscribe.
                Completable export = Completable.fromRunnable(new TaskRunnable(ec, 1));
                AppManager.instance.disposables.add(export.subscribeOn(Schedulers.io()).subscribe());


                break;
            }

            case 0: {
                // This cast relies on the mode-0 constructor having received an ExportListView.
                List<Note> exports = ((ExportListView) listView).getExports();

                if (exports.isEmpty()) {
                    EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("No files selected"), 0));
                } else {


                    // Row order here must match the bits assigned in mode 1: row 0 is the map
                    // format and row 1 is KMZ.
                    final String[] formatNames = {FontCompatBase.translateString("Field Mate Map (.map)"), "Google Earth KMZ (.kmz)"};
                    final Context context = (Context)items;


                    ListView formats = new ListView(context);
                    formats.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    formats.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, formatNames));
                    // Every row starts unchecked, so the user must tick at least one format to
                    // export.
                    for (int i = 0; i < formats.getAdapter().getCount(); i++) {
                        formats.setItemChecked(i, false);
                    }
                    // The new listener captures the format list, the same compressed flag and the
                    // picked notes, which chains step two into mode 1.
                    DialogHelper.showDialog("Cancel", new AlertDialog.Builder(context)
                            .setTitle(FontCompatBase.translateString("Select Format(s)"))
                            .setView(formats)
                            .setPositiveButton(FontCompatBase.translateString("Export"),
                                    new ExportClickListener(formats, compressed, exports))
                    , null);


                }

            }
            break;
        }
    }
}
