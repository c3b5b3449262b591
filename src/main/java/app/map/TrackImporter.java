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
        points = new ArrayList<>(Collections.unmodifiableList(o.points));
    }

    public static void importTrack(MapImporter importer) {
        for (File file : importer.files) {
            if (!FileUtils.getFileExtension(file).equals(".db")) {
                continue;
            }
            byte[] bytes = FileUtils.readBytes(file);
            if (bytes == null) {
                EventBus
                    .getDefault()
                    .post(new CountedLabel(FontCompatBase.translateString("Error: Import failed") + ": " + FileUtils.removeExtension(file.getName()), 0));
            } else {
                try {
                    Note note = AppManager.instance.markerManager.createNote(importer.name);
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.getInt();
                    for (int count = buffer.getInt(), i = 0; i < count; ++i) {
                        String guid = UUID.randomUUID().toString();
                        int localCount1 = buffer.getInt();
                        byte[] mGuid = new byte[localCount1];
                        buffer.get(mGuid);
                        // the stored id is skipped; imported markers get a fresh one
                        new String(mGuid);
                        int localCount2 = buffer.getInt();
                        byte[] mUid = new byte[localCount2];
                        buffer.get(mUid);
                        String uid = new String(mUid);
                        int localCount3 = buffer.getInt();
                        byte[] mNote = new byte[localCount3];
                        buffer.get(mNote);
                        String note1 = new String(mNote);
                        long timestamp = buffer.getLong();
                        int type = buffer.getInt();
                        double lat = buffer.getDouble();
                        double lon = buffer.getDouble();
                        int locked = buffer.getInt();
                        long localCount6 = buffer.getLong();
                        TrackImporter track = null;
                        if (localCount6 > 0L) {
                            track = new TrackImporter(0);
                            for (int j = 0; j < localCount6; ++j) {
                                double localLat = buffer.getDouble();
                                double localLon = buffer.getDouble();
                                GeoPoint localLatLng = new GeoPoint(localLat, localLon);
                                track.points.add(localLatLng);
                            }
                        }
                        int photoCount = buffer.getInt();
                        boolean hasPhoto = false;
                        if (photoCount > 0) {
                            byte[] photo = new byte[photoCount];
                            buffer.get(photo);
                            String photoPath = AppManager.instance.storage.getPath(3) +
                                    "/" + guid + ".jpeg";
                            if (FileUtils.writeBytes(photoPath, photo)) {
                                hasPhoto = true;
                            }
                        }
                        int videoCount = buffer.getInt();
                        boolean hasVideo = false;
                        if (videoCount > 0) {
                            byte[] video = new byte[videoCount];
                            buffer.get(video);
                            String videoPath = AppManager.instance.storage.getPath(4) +
                                    "/" + guid + ".3gp";
                            if (FileUtils.writeBytes(videoPath, video)) {
                                hasVideo = true;
                            }
                        }
                        MarkerDatabase dataStore = AppManager.instance.dataStore;
                        Marker item = new Marker
                                (guid, timestamp, type, lat, lon, track, uid, note1, locked, hasPhoto, hasVideo);
                        dataStore.addMarker(note.id, item);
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
        return points.size() >= (closed ? 2 : 3);
    }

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
