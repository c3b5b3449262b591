/*
 * Imports markers from binary .db exports and also serves as a holder for a track's point list.
 * importTrack reads each .db file of a MapImporter and creates a note named after the importer for
 * every readable file. It decodes each record into a Marker with a fresh UUID, writes embedded
 * photo and audio files, and stores the marker in the MarkerDatabase, posting CountedLabel and
 * ImportDoneEvent events as it goes.
 */
package app.map;

import android.util.Log;

import app.compat.FontCompatBase;
import org.greenrobot.eventbus.EventBus;
import app.geo.ErrorLogger;
import org.osmdroid.util.GeoPoint;
import app.ui.AppManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public final class TrackImporter {
    public final ArrayList<GeoPoint> points;
    // Mode 1 holds map files to import instead of points.
    public final ArrayList<MapImporter> items = new ArrayList<>();

    public TrackImporter(TrackImporter o) {
        // Builds a new list from the other track's points, so later changes to either list do not
        // affect the other.
        points = new ArrayList<>(Collections.unmodifiableList(o.points));
    }

    public static void importTrack(MapImporter importer) {
        for (File file : importer.files) {
            if (!FileUtils.getFileExtension(file).equals(".db")) {
                continue;
            }
            byte[] bytes = FileUtils.readBytes(file);
            // A null read counts as a failed file: only an error label is posted and no note is
            // created for it.
            if (bytes == null) {
                EventBus
                    .getDefault()
                    .post(new CountedLabel(FontCompatBase.translateString("Error: Import failed") + ": " + FileUtils.removeExtension(file.getName()), 0));
            } else {
                // Markers are stored as each record is decoded, so a damaged later record ends
                // this file through the catch while the note and earlier markers stay; a truncated
                // buffer throws BufferUnderflowException and a negative length
                // NegativeArraySizeException, both RuntimeExceptions.
                try {
                    Note note = AppManager.instance.markerFiles.createNote(importer.name);
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);
                    // Layout, little-endian: an ignored int, an int record count, then per record
                    // a length-prefixed name, title and comment, a long timestamp, an int type,
                    // two double coordinates, an int style, and a long point count followed by
                    // that many lat/lon double pairs. Each record ends with length-prefixed photo
                    // and audio blobs.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.getInt();
                    for (int count = buffer.getInt(), i = 0; i < count; ++i) {
                        // The new UUID becomes both the marker id and the base name of its media
                        // files.
                        String guid = UUID.randomUUID().toString();
                        int nameLength = buffer.getInt();
                        byte[] nameBytes = new byte[nameLength];
                        buffer.get(nameBytes);
                        // the stored id is skipped; imported markers get a fresh one
                        new String(nameBytes);
                        int titleLength = buffer.getInt();
                        byte[] titleBytes = new byte[titleLength];
                        buffer.get(titleBytes);
                        String title = new String(titleBytes);
                        int commentLength = buffer.getInt();
                        byte[] commentBytes = new byte[commentLength];
                        buffer.get(commentBytes);
                        String comment = new String(commentBytes);
                        // After the comment the fixed fields take 40 bytes (8+4+8+8+4+8), and each
                        // track point takes 16 more, so a record with 3 points spends 48 bytes on
                        // them; a count of 0 or less leaves track null.
                        long timestamp = buffer.getLong();
                        int type = buffer.getInt();
                        double lat = buffer.getDouble();
                        double lon = buffer.getDouble();
                        int style = buffer.getInt();
                        long pointCount = buffer.getLong();
                        TrackImporter track = null;
                        if (pointCount > 0L) {
                            track = new TrackImporter(0);
                            for (int j = 0; j < pointCount; ++j) {
                                double pointLat = buffer.getDouble();
                                double pointLon = buffer.getDouble();
                                GeoPoint point = new GeoPoint(pointLat, pointLon);
                                track.points.add(point);
                            }
                        }
                        int photoCount = buffer.getInt();
                        boolean hasPhoto = false;
                        if (photoCount > 0) {
                            byte[] photo = new byte[photoCount];
                            buffer.get(photo);
                            String photoPath = AppManager.instance.storage.getPath(3) +
                                    "/" + guid + ".jpeg";
                            // The media flags become true only when writeBytes reports success, so
                            // a failed write keeps the marker but without its photo or audio.
                            if (FileUtils.writeBytes(photoPath, photo)) {
                                hasPhoto = true;
                            }
                        }
                        int audioCount = buffer.getInt();
                        boolean hasAudio = false;
                        if (audioCount > 0) {
                            byte[] audio = new byte[audioCount];
                            buffer.get(audio);
                            String audioPath = AppManager.instance.storage.getPath(4) +
                                    "/" + guid + ".3gp";
                            if (FileUtils.writeBytes(audioPath, audio)) {
                                hasAudio = true;
                            }
                        }
                        MarkerDatabase dataStore = AppManager.instance.dataStore;
                        Marker item = new Marker
                                (guid, timestamp, type, lat, lon, track, title, comment, style, hasPhoto, hasAudio);
                        dataStore.addMarker(note.id, item);
                        // This posts once per stored marker, not once per file.
                        EventBus.getDefault().post(new ImportDoneEvent());
                    }
                    EventBus
                        .getDefault()
                        .post(new CountedLabel(
                            FontCompatBase.translateString("Import done") + ": " + FileUtils.removeExtension(file.getName()), 0));
                } catch (RuntimeException | OutOfMemoryError e) {
                    // A damaged file ends its own import; the files are still cleaned up below.
                    EventBus
                        .getDefault()
                        .post(new CountedLabel(FontCompatBase.translateString("Error: Import failed") + ": " + FileUtils.removeExtension(file.getName()), 0));
                }
            }
        }
        // Cleanup runs once after the file loop, whether the individual files imported or failed.
        try {
            if (!importer.file.delete()) {
                Log.e("FieldMate", "Failed to delete import file");
            }
            ErrorLogger.cleanUp(importer.tempDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasMinPoints(boolean closed) {
        // A closed track needs at least 2 points and an open one at least 3, so 2 points passes
        // only when closed is true.
        return points.size() >= (closed ? 2 : 3);
    }

    /**
     * Every mode, including 1, starts with an empty point list.
     */
    public TrackImporter(int mode) {
        switch (mode) {
            case 1:
                points = new ArrayList<>();
                return;
            default:
                points = new ArrayList<>();
                return;
        }
    }
}
