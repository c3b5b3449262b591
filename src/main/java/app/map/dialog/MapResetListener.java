/*
 * Confirm handler for resetting a map file: it clears the file's markers, stores one blank marker
 * in their place and refreshes the list.
 */
package app.map.dialog;

import android.content.DialogInterface;
import android.widget.BaseAdapter;

import app.map.Marker;
import app.map.MarkerDatabase;
import app.map.Note;
import app.map.NoteStore;
import app.ui.AppManager;

public final class MapResetListener implements DialogInterface.OnClickListener {

    public final MarkerListAdapter adapter;
    public final int fileId;

    public MapResetListener(MarkerListAdapter eventListAdapter, int fileId) {
        this.adapter = eventListAdapter;
        this.fileId = fileId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseAdapter baseAdapter = this.adapter;
        int fileId = this.fileId;
        NoteStore noteStore = AppManager.instance.markerFiles;
        Note note = (Note) noteStore.notes.get(fileId);
        // An unknown file id skips the database work, but the list is still redrawn.
        if (note != null) {
            MarkerDatabase database = noteStore.noteDao;
            int noteId = note.id;
            String guid = note.guid;
            String text = note.text;
            // Replace all markers of the file with a single empty one
            synchronized (database) {
                // Holding the database's monitor keeps the delete and the insert together for any
                // other code that synchronizes on the same object.
                database.deleteMarkers(noteId);
                database.insertMarker(noteId, guid, text, new Marker("", 0L, 0, 0.0d, 0.0d, null, "", "", 0, false, false));
            }
            // Markers in memory are reloaded only when the reset file is the active one.
            if (noteId == noteStore.lastFileId) {
                AppManager.instance.markerRepository.reloadMarkers(noteId);
            }
        }
        baseAdapter.notifyDataSetChanged();
    }
}
