/*
 * Builds a list view of selectable rows. One constructor lists notes that have markers; the other
 * lists .map files from a Drive FileList. Every row is a ListItem with the same marker icon, added
 * to a SelectionAdapter created with mode 1 for notes or 2 for files, and the adapter is notified
 * once after all rows are added. getExports and getImports return the adapter's own selectedNotes
 * and selectedKeys lists, not copies.
 */
package app.map.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import app.map.FileUtils;
import app.map.ListItem;
import app.map.Note;
import app.ui.AppManager;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ralmerel.fieldmate.R;

import java.util.ArrayList;
import java.util.List;

public final class ExportListView
        extends ListView {
    public final SelectionAdapter adapter;
    public final Bitmap icon;

    public ExportListView(Context context, ArrayList notes) {
        super(context);
        this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.markerellipse);
        this.adapter = new SelectionAdapter(context, 1);
        this.setAdapter(this.adapter);

        for (Note note : (ArrayList<Note>) notes) {
            String label = "";
            String value = "";

            // notes without markers are skipped, null entries give an empty row
            if (note == null
                    || !AppManager.instance.dataStore.getMarkers(note.id).isEmpty()) {

                if (note != null) {

                    // A note row uses the note id as its label and the note text as its value.
                    label = String.valueOf(note.id);
                    value = note.text;
                }

                ListItem listItem = new ListItem(label, value, this.icon, null,
                        false);

                this.adapter.add(listItem);
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    public ExportListView(Context context, FileList list) {
        super(context);
        this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.markerellipse);
        this.adapter = new SelectionAdapter(context, 2);
        this.setAdapter(this.adapter);

        String key;
        String value;

        for (File file : list.getFiles()) {
            value = file.getName();

            // A file is listed only when the extension FileUtils derives from its name equals
            // ".map". Its row is keyed on the Drive file id and shows the name.
            if (FileUtils.getFileExtension(new java.io.File(value)).equals(".map")) {
                key = file.getId();
                value = file.getName();

                ListItem listItem = new ListItem(key, value, this.icon, null, false);

                this.adapter.add(listItem);
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    public List<Note> getExports() {
        return this.adapter.selectedNotes;
    }

    public List<String> getImports() {
        return this.adapter.selectedKeys;
    }
}
