/*
 * Keeps a SelectionAdapter's selection lists in step with its checkboxes. In mode 1 the row id is
 * an index into AppManager's note store and the note goes into selectedNotes. In other modes the
 * id itself goes into selectedKeys. Every change ends with a redraw of the adapter.
 */
package app.map.dialog;

import app.ui.AppManager;
import app.map.ListItem;
import app.map.Note;
import app.map.NoteStore;

import android.widget.CompoundButton;

import java.util.ArrayList;

// Row checkbox listener: adds or removes the row's entry in the adapter's selection lists.
public final class SelectionListener implements CompoundButton.OnCheckedChangeListener {
    public final SelectionAdapter adapter;
    public final ListItem item;

    public SelectionListener(SelectionAdapter adapter, ListItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean isChecked) {
        ArrayList<String> keys = this.adapter.selectedKeys;
        ArrayList<Note> notes = this.adapter.selectedNotes;
        String value = this.item.id;
        int mode = this.adapter.selectionMode;
        if (isChecked) {
            // Mode 1 requires item.id to be a decimal integer; Integer.parseInt throws
            // NumberFormatException otherwise.
            if (mode == 1) {
                NoteStore store = AppManager.instance.markerFiles;
                Note note = (Note) store.notes.get(Integer.parseInt(value));
                // A note is added only when it exists and dataStore returns markers for its id;
                // otherwise item.selected stays false and the redraw below shows the box unchecked
                // again.
                if (note != null &&
                    AppManager.instance.dataStore.getMarkers(note.id).isEmpty() == false) {
                    notes.add(note);
                    this.item.selected = true;
                }
            } else {
                keys.add(value);
                this.item.selected = true;
            }
        } else {
            if (mode == 1) {
                NoteStore store = AppManager.instance.markerFiles;
                Note note = (Note) store.notes.get(Integer.parseInt(value));
                // ArrayList.remove leaves the list unchanged when the note is absent or null.
                notes.remove(note);
                this.item.selected = false;
            } else {
                keys.remove(value);
                this.item.selected = false;
            }
        }
        // Redraws every row, so each checkbox again shows its item.selected.
        this.adapter.notifyDataSetChanged();
    }
}
