/*
 * Turns the marker dialog's inputs into controller.currentMarker when the save button is pressed.
 * It first stops any audio recording in progress, then checks for a recording file named by the
 * guid. It builds a point marker or a track marker depending on the type. For the image step, a
 * camera path is posted on the EventBus, a gallery pick starts ImagePickerActivity, and no image
 * calls saveImage(null) directly. Markers with needsLocation also push a location sample to the
 * map bus.
 */
package app.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.ui.ImagePickerActivity;

import app.sync.SyncScheduler;
import app.ui.AppManager;
import app.util.DialogHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Objects;

/**
 * SaveMarkerListener — Save button click listener for the marker create/edit dialog.
 */
public final class SaveMarkerListener implements DialogInterface.OnClickListener {
    public final MarkerManager controller;
    public final EditText nameInput;
    public final EditText notesInput;
    public final CheckBox imageCheck;
    public final CheckBox galleryCheck;
    public final String guid;
    public final MarkerData markerData;
    public final MainActivity activity;

    public SaveMarkerListener(MarkerManager controller, EditText nameInput, EditText notesInput, CheckBox imageCheck,
                       CheckBox galleryCheck, String guid, MarkerData markerData, MainActivity activity) {
        this.controller = controller;
        this.nameInput = nameInput;
        this.notesInput = notesInput;
        this.imageCheck = imageCheck;
        this.galleryCheck = galleryCheck;
        this.guid = guid;
        this.markerData = markerData;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SyncScheduler syncScheduler = AppManager.instance.audioRecorder;

        boolean pending;
        // The recording flag is read under the recorder's own lock, and stopRecording() runs only
        // when a recording was running at that moment.
        synchronized(syncScheduler) {
            pending = syncScheduler.recording;
        }
        if (pending) {
            AppManager.instance.audioRecorder.stopRecording();
        }

        String name = nameInput.getText().toString();
        String notes = notesInput.getText().toString();
        boolean hasImage = imageCheck.isChecked();
        boolean fromGallery = galleryCheck.isChecked();

        // Uses the same storage kind and naming as AudioPlayListener, so a later play looks up
        // this exact file; audioExists becomes the marker's audio flag.
        String audioPath = controller.storage.getPath(4) + "/" + guid + ".3gp";
        boolean audioExists = new File(audioPath).exists();
        int type = markerData.type;
        // types 3 to 7 are built from a track rather than a single point
        if (type != 3
                && type != 4
                && type != 5
                && type != 6
                && type != 7) {
            double lat = markerData.latitude;
            double lon = markerData.longitude;

            // Point markers take the coordinates stored in markerData; track markers take its
            // track and style instead.
            controller.currentMarker = new Marker(guid, type, lat, lon, name, notes, audioExists);
        } else {
            TrackImporter track = markerData.track;
            int style = markerData.style;

            controller.currentMarker = new Marker(guid, type, track, name, notes, style, audioExists);
        }

        // The image check wins if both boxes are on; ImageOptionListener normally keeps them
        // exclusive. saveImage(null) runs only when neither box is checked.
        if (hasImage) {
            StringBuilder pathBuilder = new StringBuilder();
            File cacheDir = controller.context.getExternalCacheDir();
            Objects.requireNonNull(cacheDir);

            // The target file sits in the external cache dir, named after the new marker's name
            // with a .jpeg suffix; requireNonNull above throws if that dir is unavailable.
            String imagePath = DialogHelper.concat(pathBuilder.append(cacheDir.getAbsolutePath()).append("/"),
                    controller.currentMarker.name, ".jpeg");
            File file = new File(imagePath);

            EventBus dispatcher = EventBus.getDefault();
            String absolutePath = file.getAbsolutePath();
            // Posting the path hands capture to an EventBus subscriber; saveImage is not called on
            // this branch.
            TextHolder holder = new TextHolder();
            holder.text = absolutePath;
            dispatcher.post(holder);
        }
        else if (fromGallery) {
            activity.startActivity(new Intent(activity, ImagePickerActivity.class));
        } else {
            controller.saveImage(null);
        }

        // GpsTrackThread sets this for finished tracks. The HeadingTracker's last fix, which may
        // be null, goes to the map bus with code 803.
        boolean fromCurrentLocation = markerData.needsLocation;

        if (fromCurrentLocation) {
            AppManager appManager = AppManager.instance;
            ValueCache locationCache = appManager.mapBus;
            Location location = appManager.headingTracker.lastFix();
            locationCache.addSample(new LocationSample(803, location));
        }
    }
}
