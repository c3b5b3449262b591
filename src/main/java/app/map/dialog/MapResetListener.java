package app.map.dialog;

import android.content.DialogInterface;
import android.widget.BaseAdapter;

import app.map.Marker;
import app.map.MarkerDatabase;
import app.map.Note;
import app.map.NoteStore;
import app.ui.AppManager;

/**
 * Handles a confirmed "Reset Map". It clears a file's markers but keeps the file entry itself.
 */
public final class MapResetListener implements DialogInterface.OnClickListener {

    public final MarkerListAdapter adapter;
    public final int fileId;

    public MapResetListener(MarkerListAdapter eventListAdapter, int i2) {
        this.adapter = eventListAdapter;
        this.fileId = i2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i2) {
        BaseAdapter baseAdapter = this.adapter;
        int i3 = this.fileId;
        baseAdapter.getClass();
        NoteStore noteStore = AppManager.instance.markerFiles;
        Note note = (Note) noteStore.notes.get(i3);
        // An unknown id changes nothing, but the list is still refreshed.
        if (note != null) {
            MarkerDatabase database = noteStore.noteDao;
            int i4 = note.id;
            String str = note.guid;
            String str2 = note.text;
            // Replace all markers of the file with a single empty one
            synchronized (database) {
                // Both steps run under the database lock, so other code locking the same object
                // never sees the file between delete and insert.
                database.deleteMarkers(i4);
                database.insertMarker(i4, str, str2, new Marker("", 0L, 0, 0.0d, 0.0d, null, "", "", 0, false, false));
            }
            int i5 = note.id;
            // Only the file that is currently open also has its selection reset.
            if (i5 == noteStore.lastFileId) {
                AppManager.instance.markerRepository.reloadMarkers(i5);
            }
        }
        baseAdapter.notifyDataSetChanged();
    }
}
