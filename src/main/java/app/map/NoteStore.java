/*
 * Keeps the in-memory map of marker files, which is loaded from MarkerDatabase after a default
 * file is ensured, plus the last opened file id persisted in SharedPreferences. Creating a file
 * gives it a unique title and a new guid, then stores it in both the database and the map.
 * Selecting a file saves its id and reloads that file's markers.
 */
package app.map;

import app.ui.AppManager;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NoteStore {

	public final StoragePaths database;
	public final SharedPreferences prefs;
	public final MarkerDatabase noteDao;

	public int lastFileId;
	public LinkedHashMap<Integer, Note> notes;

	public NoteStore( final StoragePaths database,
					  final SharedPreferences preferences,
					  final MarkerDatabase noteDao) {
		this.database = database;
		this.prefs = preferences;
		this.noteDao = noteDao;
		noteDao.ensureDefaultFile();
		lastFileId = preferences.getInt("marker_file_id", 0);
		notes = noteDao.getMarkerFiles();
	}

	public final void setLastFileId( final int fileId) {
		final SharedPreferences preferences = prefs;
		final SharedPreferences.Editor edit = preferences.edit();

		edit.putInt("marker_file_id", fileId);
		edit.apply();
		// SharedPreferences.apply updates the in-memory values immediately, so this read returns
		// the id just written even before the disk write finishes.
		lastFileId = preferences.getInt("marker_file_id", 0);
		AppManager.instance.markerRepository.reloadMarkers(lastFileId);
	}

	public final synchronized Note createNote( final String requestedTitle) {
		final StringBuilder title = new StringBuilder();
		final ArrayList<String> names = new ArrayList<>();

		for (final Map.Entry<Integer, Note> note : notes.entrySet()) {
			names.add(note.getValue().text);
		}

		// makeUniqueName fills title from requestedTitle, checked against every existing note
		// title.
		FileUtils.makeUniqueName(requestedTitle, title, names);

		final String guid = UUID.randomUUID().toString();
		final int id;
		final Note note;

		// Reading the id and inserting run under one lock on the DAO, so other code synchronizing
		// on noteDao cannot run between them.
		synchronized (noteDao) {
			id = noteDao.getLastFileId();
			// The file row is inserted together with an empty placeholder marker built with the
			// stored-marker constructor.
			noteDao.insertMarker(id, guid, title.toString(),
					new Marker("", 0L, 0, 0.0, 0.0, null, "", "", 0, false, false));
		}

		note = new Note(id, guid, title.toString());
		notes.put(id, note);

		return note;
	}

	public final List<Note> getNotes() {
		final ArrayList<Note> result = new ArrayList<>();

		for (final Map.Entry<Integer, Note> note : notes.entrySet()) {
			result.add(note.getValue());
		}

		// Returns a read-only snapshot in the map's insertion order, so notes added later do not
		// appear in it.
		return Collections.unmodifiableList(result);
	}

}
