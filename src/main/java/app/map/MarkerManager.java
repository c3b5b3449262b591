/*
 * Keeps the in-memory marker list for the current file and drives the marker dialogs from EventBus
 * messages handled on the main thread. A MarkerData message opens the create dialog, whose buttons
 * and checkboxes are served by separate listener objects; a LabelHolder message finds a marker by
 * name and shows its details; an ImageCapturedEvent hands the captured bitmap to saveImage.
 * saveImage writes the JPEG, stores currentMarker in the database, appends a new Marker built from
 * it to markers, and clears currentMarker. loadBitmap reads images back through a five-entry cache
 * that reloadMarkers empties.
 */
package app.map;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.compat.FontCompatBase;
import app.geo.FontProviderLookup;
import app.geo.GeoUtils;
import app.map.util.PathUtil;
import app.ui.AppManager;
import app.util.DialogHelper;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.osmdroid.util.GeoPoint;

public final class MarkerManager {
    public final AppService context;
    public final StoragePaths storage;
    public final SharedPreferences prefs;
    public final MarkerDatabase database;
    public final Bitmap lineIcon;
    public final Bitmap defaultIcon;
    public final Bitmap doneIcon;
    public final NoteStore session;

    /**
     * Raw list of Marker; reloadMarkers either replaces it with the database rows or empties it,
     * and saveImage appends to it.
     */
    public ArrayList markers;
    public GeoPoint pendingLocation;
    /**
     * Marker being created; saveImage and the image handler do nothing while it is null, and
     * saveImage resets it to null after storing.
     */
    public Marker currentMarker;
    /**
     * Maps a marker name to its decoded Bitmap in insertion order; loadBitmap caps it at five
     * entries and reloadMarkers clears it.
     */
    public final LinkedHashMap bitmapCache;

    /**
     * Builds and shows the create dialog on the main thread, because it inflates views and calls
     * dialog.show().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(final MarkerData data) {
        final View contentView = LayoutInflater.from(this.context).inflate(R.layout.marker_dialog, null);

        // Set up UI elements
        String titleLabel = FontCompatBase.translateString("Title");
        String titleText = titleLabel + ":";
        String descLabel = FontCompatBase.translateString("Description");
        String descText = descLabel + ":";
        String optionalLabel = FontCompatBase.translateString("optional");
        // One "(optional)" hint is shared by both the title and description inputs.
        String hint = "(" + optionalLabel + ")";

        TextView titleView = (TextView) contentView.findViewById(R.id.titleLabel);
        titleView.setText(titleText);

        TextView descLabelView = (TextView) contentView.findViewById(R.id.descLabel);
        descLabelView.setText(descText);

        EditText titleInput = (EditText) contentView.findViewById(R.id.titleEdit);
        titleInput.setHint(hint);

        EditText descInput = (EditText) contentView.findViewById(R.id.descEdit);
        descInput.setHint(hint);

        CheckBox imageCheckBox = (CheckBox) contentView.findViewById(R.id.withImageCheckbox);
        CheckBox galleryCheckBox = (CheckBox) contentView.findViewById(R.id.withAudioCheckbox);

        // Generate a unique id
        String audioFileName = UUID.randomUUID().toString();

        // Hint strings
        String stopRecordingHint = FontCompatBase.translateString("Stop recording to type");
        // Read back after setHint, so both equal the hint built above; they go to the record
        // listener together with stopRecordingHint.
        String titleEditHint = titleInput.getHint().toString();
        String descEditHint = descInput.getHint().toString();

        // Recording state
        AtomicBoolean isRecording = new AtomicBoolean(false);

        // Audio recording: on click helper
        ImageView micIcon = (ImageView) contentView.findViewById(R.id.micIcon);
        // The record listener shares the isRecording flag and the same audioFileName that the
        // Create and Cancel listeners receive, so a recording is tied to this one dialog.
        micIcon.setOnClickListener(new AudioRecordClickListener(
                this, isRecording, audioFileName, micIcon,
                titleInput, stopRecordingHint, descInput, titleEditHint, descEditHint));

        final MainActivity activity = AppManager.instance.activity;
        String typeLabel = Marker.typeLabel(data.type);
        // The type label is lowercased only when the language is "fi", before it is appended to
        // "Create".
        String lowercaseLabel = FontCompatBase.language.equals("fi") ? typeLabel.toLowerCase() : typeLabel;

        // Create dialog
        String createLabel = FontCompatBase.translateString("Create");
        String titleStr = createLabel + " " + lowercaseLabel;
        // With setCancelable(false) only the Create or Cancel button closes the dialog; both
        // receive audioFileName and data.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleStr)
                .setView(contentView)
                .setPositiveButton(FontCompatBase.translateString("Create"),
                        new SaveMarkerListener(this, titleInput, descInput,
                                imageCheckBox, galleryCheckBox, audioFileName, data, activity))
                .setNegativeButton(FontCompatBase.translateString("Cancel"),
                        new MenuClickListener(this, 0, audioFileName, data))
                .setCancelable(false);

        // The dialog is built and shown before the checkbox listeners are made, because each
        // ImageOptionListener is given this dialog instance.
        AlertDialog dialog = builder.create();
        dialog.show();

        // Checkbox listeners
        CompoundButton.OnCheckedChangeListener photoCheckListener =
                new ImageOptionListener(dialog, galleryCheckBox, data, imageCheckBox, 0);
        // Each checkbox listener also gets the other checkbox and a mode of 0 for the first box or
        // 1 for the second.
        imageCheckBox.setOnCheckedChangeListener(photoCheckListener);

        CompoundButton.OnCheckedChangeListener galleryCheckListener =
                new ImageOptionListener(dialog, imageCheckBox, data, galleryCheckBox, 1);
        galleryCheckBox.setOnCheckedChangeListener(galleryCheckListener);

        // After dialog.show(), check the stored type
        if (data.type == 4) {
            // For type 4 the second box is checked only after its listener is attached, so that
            // listener runs for this change just as for a tap.
            galleryCheckBox.setChecked(true);
        }
    }

    /**
     * Ignored when no marker is being created or the event carries no image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(ImageCapturedEvent event) {
        if (currentMarker == null || event.image == null) {
            return;
        }
        // Must be set before saveImage, which only writes the file when hasImage is true.
        currentMarker.hasImage = true;

        File file = new File(event.filePath);
        // The file at filePath is deleted before saving; a failed delete is only logged and saving
        // still goes on, since saveImage writes its own JPEG.
        boolean deleted = file.delete();

        if (!deleted) {
            Log.e("FieldMate", "Failed to delete image file");
        }

        saveImage(event.image);
    }

    /**
     * Treats event.text as a marker name and shows that marker's details; any exception, including
     * the not-found one below, is printed and no dialog opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(LabelHolder event) {
        try {
            String guid = event.text;
            Marker marker = null;

            Iterator iterator = markers.iterator();
            Marker found = null;

            // Linear search that stops at the first marker whose name equals guid; when the list
            // runs out, found is set to null.
            do {
                if (!iterator.hasNext()) {
                    found = null;
                    break;
                }
                found = (Marker) iterator.next();
            } while (!found.name.equals(guid));

            marker = found;

            if (marker == null) {
                // Thrown only to reach the catch below, which prints it.
                throw new Exception("Error: Failed to get marker");
            }

            TrackImporter path = marker.path;
            int type = marker.type;

            View contentView = LayoutInflater.from(this.context).inflate(R.layout.marker_details_dialog, null);

            TextView titleView = (TextView) contentView.findViewById(R.id.titleLabel);
            TextView dateView = (TextView) contentView.findViewById(R.id.viewDate);
            TextView infoView = (TextView) contentView.findViewById(R.id.viewInfo);
            TextView descView = (TextView) contentView.findViewById(R.id.descLabel);
            ImageView photoView = (ImageView) contentView.findViewById(R.id.viewPhoto);
            ImageView audioIcon = (ImageView) contentView.findViewById(R.id.viewAudio);

            titleView.setText(marker.description);
            String formattedDate = FileUtils.dateTimeFormat.format(Long.valueOf(marker.timestamp));
            dateView.setText(formattedDate);

            String infoText = "";

            // Area types and type 4 show area and perimeter computed from path, path types show
            // its length, and any other type keeps infoText empty so infoView is hidden below.
            if (Marker.isAreaType(type) || type == 4) {
                String area = FontProviderLookup.formatArea(2, GeoUtils.computeArea(path));
                String perimeter = FontProviderLookup.formatLength(GeoUtils.computePerimeter(path));
                String areaLabel = FontCompatBase.translateString("Area:");
                String areaText = areaLabel + " " + area + "\n";
                String perimeterLabel = FontCompatBase.translateString("Perimeter:");
                infoText = areaText + perimeterLabel + " " + perimeter;
            } else if (Marker.isPathType(type)) {
                String distance = FontProviderLookup.formatLength(GeoUtils.computeLength(path));
                String distanceLabel = FontCompatBase.translateString("Distance:");
                infoText = distanceLabel + " " + distance;
            }

            infoView.setText(infoText);
            descView.setText(marker.comment);

            // Empty fields are set to GONE, so they take no space in the layout.
            if (titleView.getText().toString().isEmpty()) {
                // Empty fields are hidden and take up no space.
                titleView.setVisibility(View.GONE);
            }

            if (infoView.getText().toString().isEmpty()) {
                infoView.setVisibility(View.GONE);
            }

            if (descView.getText().toString().isEmpty()) {
                descView.setVisibility(View.GONE);
            }

            // The audio icon is shown only for markers with hasAudio.
            if (!marker.hasAudio) {
                audioIcon.setVisibility(View.GONE);
            }

            Bitmap bitmap = null;

            // The database is queried for an image only when the marker has hasImage set.
            if (marker.hasImage) {
                // loadBitmap checks the hasImage column again, so the photo appears only when the
                // flag, the database row and the file all agree.
                bitmap = loadBitmap(marker.name);
            }

            // The photo view is hidden when there is no image, the file is missing, or the bytes
            // cannot be read or decoded.
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                photoView.setVisibility(View.GONE);
            }

            AtomicBoolean isPlaying = new AtomicBoolean(false);
            // The same timers go to the play listener and the Ok button listener.
            CompositeDisposable playbackTimers = new CompositeDisposable();

            final MainActivity activity = AppManager.instance.activity;

            // The icon is VISIBLE here only if the hasAudio check above did not hide it.
            int visibility = audioIcon.getVisibility();
            // Playback is wired only when the icon is shown.
            if (visibility == View.VISIBLE) {
                audioIcon.setOnClickListener(new AudioPlayListener(this, isPlaying,
                        marker, audioIcon, playbackTimers, activity));
            }

            String typeLabel = Marker.typeLabel(type);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(typeLabel)
                    .setView(contentView)
                    .setPositiveButton("Ok", new ConfirmClickListener(playbackTimers, 0))
                    .setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * markers and bitmapCache are created before reloadMarkers runs, because it clears the cache
     * and, with performance_optimization on, clears the list as well.
     */
    public MarkerManager(
            final AppService context,
            StoragePaths storage,
            final SharedPreferences prefs,
            final MarkerDatabase database,
            final NoteStore session) {
        this.context = context;
        this.storage = storage;
        this.prefs = prefs;
        this.database = database;
        this.session = session;

        this.pendingLocation = null;
        this.markers = new ArrayList();
        this.bitmapCache = new LinkedHashMap();

        reloadMarkers(session.lastFileId);

        // All three icons are scaled to the same square size read from the marker_icon_size
        // dimension.
        int iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.marker_icon_size);

        this.defaultIcon = PathUtil.loadScaledBitmap(this.context,
                R.drawable.circle_deepskyblue,
                iconSize,
                iconSize,
                false);

        this.doneIcon = PathUtil.loadScaledBitmap(this.context,
                R.drawable.point_done,
                iconSize,
                iconSize,
                false);

        this.lineIcon = PathUtil.loadScaledBitmap(this.context,
                R.drawable.line_deepskyblue,
                iconSize,
                iconSize,
                false);

        // Registration comes after every field is set, so no handler can run on an instance whose
        // fields are still unassigned.
        EventBus.getDefault().register(this);
    }

    // True when the point lies outside the bounding rectangle around the center
    public static boolean isOutsideBounds(double pointLatitude,
                                          double pointLongitude,
                                          double centerLatitude,
                                          double centerLongitude,
                                          double radius) {
        // left and right hold longitudes and bottom and top hold latitudes; the tests are
        // inclusive, so with longitude 10–11 and latitude 50–51 the point (50.5, 11.0) is inside
        // and the result is false, while (51.2, 10.5) fails the latitude test and the result is
        // true.
        RectF bounds = GeoUtils.boundsAround(centerLatitude, centerLongitude, radius);

        double minLongitude = bounds.left;
        double maxLongitude = bounds.right;
        boolean horizontalMatch = (pointLongitude >= minLongitude) && (pointLongitude <= maxLongitude);

        double minLatitude = bounds.bottom;
        double maxLatitude = bounds.top;
        boolean verticalMatch = (pointLatitude >= minLatitude) && (pointLatitude <= maxLatitude);

        boolean insideBounds = horizontalMatch && verticalMatch;
        return !insideBounds;
    }

    /**
     * Returns at once without storing anything when currentMarker is null; otherwise the marker is
     * stored whether or not an image was written.
     */
    public final void saveImage(Bitmap image) {
        Marker marker = this.currentMarker;
        if (marker == null) {
            return;
        }

        if (image != null && marker.hasImage) {
            // With the full_image_quality preference on, JPEG quality is 100; otherwise it is 25.
            boolean fullImageQuality = this.prefs.getBoolean("full_image_quality", false);

            String originalPath = this.storage.getPath(3);
            // The file is named storage path 3, then "/", then the marker name and ".jpeg";
            // loadBitmap builds the same name under database.store.getPath(3).
            String filePath = DialogHelper.concat(new StringBuilder().append(originalPath).append("/"),
                    marker.name, ".jpeg");

            int quality = fullImageQuality ? 100 : 25;


            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                // The whole JPEG is compressed into memory and written in one call;
                // try-with-resources closes the file stream even when the write fails.
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, quality, imageStream);

                byte[] imageBytes = imageStream.toByteArray();
                fileOutputStream.write(imageBytes);
            } catch (Exception e) {
                e.printStackTrace();
                // After a failed write the marker is still stored, with hasImage cleared.
                this.currentMarker.hasImage = false;
            }
        }

        // Stored under session.lastFileId, the file that reloadMarkers also loaded at
        // construction.
        int fileId = this.session.lastFileId;
        database.addMarker(fileId, this.currentMarker);

        // A new Marker built from currentMarker is appended rather than currentMarker itself,
        // which is about to be set to null.
        Marker newMarker = new Marker(this.currentMarker);
        this.markers.add(newMarker);

        // Tells the map about the new marker through a LocationSample whose status code comes from
        // MarkerIconCache.
        AppManager.instance.mapBus.addSample(new LocationSample(MarkerIconCache.statusCodeFor(this.currentMarker, true), null));

        // Cleared so later image events are ignored until another marker is being created.
        this.currentMarker = null;
        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Saved"), 1500));
    }

    /**
     * A cache hit returns without touching the database; a null result is never cached, so a
     * marker without an image is looked up again on each call.
     */
    public final Bitmap loadBitmap(String guid) {
        if (bitmapCache.containsKey(guid)) {
            return (Bitmap) bitmapCache.get(guid);
        }

        Bitmap bitmap = null;

        // Locking the database object serializes this read with any other code that locks the same
        // object.
        synchronized (database) {
            try (SQLiteDatabase db = database.getReadableDatabase();
                 Cursor cursor = db.rawQuery("SELECT hasImage FROM markers WHERE guid = ?", new String[]{guid})) {
                // Only the first matching row is read, and only a hasImage value of 1 leads on to
                // the file.
                if (cursor.moveToNext() && cursor.getInt(0) == 1) {
                    String path = database.store.getPath(3) + "/" + guid + ".jpeg";
                    File imageFile = new File(path);
                    if (imageFile.exists()) {
                        byte[] imageBytes = FileUtils.readBytes(imageFile);
                        if (imageBytes != null) {
                            // decodeByteArray returns null for bytes it cannot decode, and then
                            // nothing is cached.
                            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        }
                    }
                }
            }
        }

        if (bitmap != null) {
            bitmapCache.put(guid, bitmap);
            // Keep at most five cached bitmaps, dropping the oldest
            if (bitmapCache.size() > 5) {
                Iterator iterator = bitmapCache.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry firstEntry = (Map.Entry) iterator.next();
                    bitmapCache.remove(firstEntry.getKey());
                }
            }
        }

        return bitmap;
    }

    /**
     * Always clears the bitmap cache; with performance_optimization on the list is left empty and
     * the database is not read, otherwise it is replaced by the markers of fileId.
     */
    public final void reloadMarkers(int fileId) {
        this.bitmapCache.clear();
        if (this.prefs.getBoolean("performance_optimization", false)) {
            this.markers.clear();
        } else {
            this.markers = this.database.getMarkers(fileId);
        }
    }
}
