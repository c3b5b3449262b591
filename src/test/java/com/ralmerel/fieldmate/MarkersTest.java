package com.ralmerel.fieldmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.ui.ImagePickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.map.LocationSample;
import app.map.Marker;
import app.map.SizeCategory;
import app.map.dialog.MapController;
import app.map.dialog.SubtitleOverlayView;
import app.ui.AppManager;

/** Markers (E1–E6): made, shown, moved and removed on the map screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MarkersTest.RealImagesMedia.class)
public class MarkersTest {
    /** MediaStore.Images.Media.getBitmap as Android has it; Robolectric's own gives a blank 100×100 picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(android.content.ContentResolver resolver, Uri uri) throws java.io.IOException {
            // The stream is closed by try-with-resources whether decoding succeeds or fails; data
            // BitmapFactory cannot decode gives null rather than an exception.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Holds the controllers of the running app; exit() tears the screen down through
     * launcher.main.
     */
    AppLauncher launcher;
    /**
     * Stays null until a test starts the app, which is how exit() knows there is nothing to tear
     * down.
     */
    MainActivity main;
    /**
     * Set by openMapFromDrawer; every gesture, render and overlay lookup goes to this view.
     */
    MapView map;

    /**
     * Static state outlives a test in this JVM: FileProvider keeps the folders of the first run,
     * and the default EventBus keeps the AppManager and MarkerManager of runs that never exited.
     */
    @Before
    public void forgetOldRuns() throws Exception {
        // Empties FileProvider's private path cache by reflection, so the next getUriForFile
        // builds its paths again for this run's folders.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // With the default instance set to null, the next EventBus.getDefault builds a fresh bus
        // that has no subscribers from earlier runs.
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Exits as the menu does and closes the screen, so nothing of this run stays on the bus. */
    @After
    public void exit() {
        // A test that failed before starting the app leaves main null.
        if (main == null) return;
        // Exit is clicked before the lifecycle is run down, and idle() drains the work each step
        // posts before the next one starts.
        shadowOf(main).clickMenuItem(R.id.exit_app);
        AppLauncher.idle();
        // In the relaunch test launcher.main is replaced by the second MainActivity, so teardown
        // reaches the screen that is showing at the end.
        launcher.main.pause().stop().destroy();
        AppLauncher.idle();
    }

    // ── The map screen, touched as a finger does ──

    /** Starts the app and opens the map from the drawer. */
    void openMap() {
        launcher = new AppLauncher();
        main = launcher.start();
        openMapFromDrawer();
    }

    /**
     * Fires the drawer item through the menu rather than by a touch, then looks for the MapView
     * anywhere under the nav host, because the fragment nests it inside other views.
     */
    void openMapFromDrawer() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when no item with this id handles the action, and
        // that fails the test here.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.field_markers, 0));
        AppLauncher.idle();
        map = findMap(main.findViewById(R.id.nav_host_fragment));
        assertNotNull(map);
        // A first frame is drawn before any gesture reaches the map.
        render();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * MapView met in child order, or null when the subtree holds none.
     */
    static MapView findMap(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMap(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    <T extends Overlay> T overlay(Class<T> type) {
        // Returns the first overlay of that type in the map's overlay order, or null; latestBanner
        // uses the result without a null check.
        for (Overlay o : map.getOverlays()) if (type.isInstance(o)) return type.cast(o);
        return null;
    }

    /** Draws a frame of the map, as the screen does. */
    Bitmap render() {
        // The frame matches the map's laid-out size; a map with zero width or height would make
        // createBitmap throw.
        Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(frame));
        return frame;
    }

    /**
     * Sends to the map view; the static overload below sends to any view, as answerCropper does
     * for the crop view.
     */
    void touch(int action, long down, float x, float y) {
        touch(map, action, down, x, y);
    }

    static void touch(View view, int action, long down, float x, float y) {
        // The down time stays fixed across a gesture while the event time is the current clock, so
        // DOWN, MOVE and UP read as one gesture; recycle returns the event to the pool after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Between DOWN and UP the looper is advanced by the long-press timeout plus 100 ms, so the
     * view's delayed long-press check runs while the finger is still down.
     */
    void longPress(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, down, x, y);
        AppLauncher.idle();
    }

    /**
     * A 50 ms hold stays under the long-press timeout. Waiting past the double-tap timeout
     * afterwards lets a detector that waits to rule out a second tap deliver the single tap before
     * the caller looks for a dialog.
     */
    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        AppLauncher.idle();
    }

    void tap(RectF button) {
        tap(button.centerX(), button.centerY());
    }

    /** Long press → marker type → the "Create" dialog. */
    AlertDialog addMarker(float x, float y, int type) {
        longPress(x, y);
        AlertDialog menu = AppLauncher.latestDialog();
        assertEquals("Add Marker", shadowOf(menu).getTitle().toString());
        // The click goes through the dialog's list, as a finger on that row would.
        shadowOf(menu).clickOnItem(type);
        AppLauncher.idle();
        return AppLauncher.latestDialog();
    }

    /**
     * A field that is missing or is not an EditText makes this throw.
     */
    static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /** Taps the marking at the point and picks a row of its menu. */
    void chooseFromMarkerMenu(float x, float y, String row) {
        // Rows are matched with equals against the adapter's items, so the items must be the row
        // texts as Strings; the first match wins, and no match fails with the row's name.
        tap(x, y);
        AlertDialog menu = AppLauncher.latestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (row.equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu).clickOnItem(i);
                AppLauncher.idle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    String latestBanner() {
        // Reads the newest entry still pending in the subtitle overlay's queue rather than text on
        // screen, holding queueLock while peeking; the result is null when nothing is queued.
        SubtitleOverlayView banner = overlay(SubtitleOverlayView.class);
        synchronized (banner.subtitleQueue.queueLock) {
            app.map.IndexedValue last = (app.map.IndexedValue) banner.subtitleQueue.pending.peekLast();
            return last == null ? null : (String) last.box.value;
        }
    }

    // ── Storage ──

    /** The rows the query finds, each as its column texts. */
    static List<String[]> rows(String sql, String... args) {
        // Each call opens the repository's readable database and closes it together with the
        // cursor, so no handle outlives a query.
        List<String[]> rows = new java.util.ArrayList<>();
        try (android.database.sqlite.SQLiteDatabase db = AppManager.instance.markerRepository.database.getReadableDatabase();
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Floats go through Double.toString so latitude and longitude keep full
                    // precision for the 1e-9 comparisons; integers and texts come back as
                    // Cursor.getString gives them, so a flag reads "1" or "0".
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? Double.toString(c.getDouble(i)) : c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Asserts that exactly one marker is held in memory before returning it.
     */
    static Marker onlyMarker() {
        assertEquals(1, AppManager.instance.markerRepository.markers.size());
        return (Marker) AppManager.instance.markerRepository.markers.get(0);
    }

    /**
     * marker.name is the same value the queries match against the guid column, so the file and the
     * row are found by one key.
     */
    static File image(Marker marker) {
        return new File(AppManager.instance.markerRepository.storage.getPath(3), marker.name + ".jpeg");
    }

    static File recording(Marker marker) {
        return new File(AppManager.instance.markerRepository.storage.getPath(4), marker.name + ".3gp");
    }

    // ── The device: camera, gallery, cropper, microphone ──

    /** A landscape picture, red on the left and blue on the right, with the EXIF orientation a camera writes. */
    static void writePhoto(File file, int orientation) throws Exception {
        // A 160×80 picture, painted all red and then blue from x 80 to 160, is saved as JPEG at
        // quality 95. The orientation tag is written into the file afterwards, so the pixels stay
        // landscape and only the tag says how to turn them. With ORIENTATION_ROTATE_90 a viewer
        // turns it clockwise to 80×160, with red on top.
        Bitmap photo = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.RED);
        Canvas canvas = new Canvas(photo);
        android.graphics.Paint blue = new android.graphics.Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(80, 0, 160, 80, blue);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    static boolean reddish(int pixel) {
        // The tolerances leave room for the colour shifts that JPEG compression brings to a pure
        // red or blue.
        return Color.red(pixel) > 180 && Color.blue(pixel) < 90;
    }

    static boolean bluish(int pixel) {
        return Color.blue(pixel) > 180 && Color.red(pixel) < 90;
    }

    /** The camera app: writes its picture to the EXTRA_OUTPUT uri and answers OK. */
    void answerCamera(int orientation) throws Exception {
        // Takes the next activity the main screen started for a result and checks that it is an
        // image capture under request code 4.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(4, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = File.createTempFile("shot", ".jpg");
        writePhoto(shot, orientation);
        // The picture is written through the content resolver to the uri the app supplied, as a
        // camera app would.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // The result carries no intent data, because the app gave the output uri up front.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppLauncher.idle();
    }

    /**
     * CropImageActivity as MainActivity started it: it loads the picture, the user drags the crop
     * frame's bottom edge up by a quarter and taps its crop menu item, and its result goes back to
     * MainActivity under request 203. The cropper's own output file is gone once MainActivity has
     * read it. Returns the picture the cropper was given.
     */
    Bitmap answerCropper() throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(203, crop.requestCode);
        // The source picture is read from the bundle the cropper's intent carries, and it is
        // decoded here so callers can check what the cropper was handed.
        Uri source = crop.intent.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE").getParcelable("CROP_IMAGE_EXTRA_SOURCE");
        Bitmap whole;
        try (InputStream in = main.getContentResolver().openInputStream(source)) {
            whole = BitmapFactory.decodeStream(in);
        }
        // Set before the activity is built, because the cropper reads this value before it decodes
        // the picture.
        gpuMaxTextureSize(4096);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        CropImageView view = cropper.findViewById(com.canhub.cropper.R.id.cropImageView);
        // Waits until the picture is loaded and laid out, so the crop window rect is in final view
        // coordinates.
        waitFor(() -> view.getWholeImageRect() != null && !view.isLayoutRequested());
        RectF frame = new RectF(view.getCropWindowRect());
        // The drag starts one pixel inside the frame's bottom edge, so the touch lands on that
        // edge, and ends a quarter of the frame's height higher: a frame from y 100 to 500 is
        // dragged from 499 to 400.
        float x = frame.centerX(), from = frame.bottom - 1, to = frame.bottom - frame.height() / 4;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, from);
        // Four MOVE events at quarter steps; for 499 to 400 they land at 474.25, 449.5, 424.75 and
        // 400.
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, down, x, from + (to - from) * i / 4);
        touch(view, MotionEvent.ACTION_UP, down, x, to);
        AppLauncher.idle();
        assertTrue(shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop));
        // The crop runs on worker threads, so the activity finishes only after the looper has
        // delivered their result.
        waitFor(cropper::isFinishing);
        Intent answer = shadowOf(cropper).getResultIntent();
        CropImage.ActivityResult result = answer.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RESULT);
        assertTrue(String.valueOf(result.getError()), result.isSuccessful());
        assertEquals("com.ralmerel.fieldmate.cropper.fileprovider", result.getUriContent().getAuthority());
        // The cropper's output is looked up by the uri's last segment under the app's external
        // Pictures folder.
        File output = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), result.getUriContent().getLastPathSegment());
        assertTrue(output.exists());
        // The result reaches MainActivity with the same request intent, so it arrives under the
        // cropper's request code.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), answer);
        AppLauncher.idle();
        assertFalse(output.exists());
        return whole;
    }

    /**
     * The GPU's largest texture side, which the cropper asks EGL for before it decodes a picture:
     * Robolectric has no EGL, so the device's answer is put where the cropper keeps it.
     */
    static void gpuMaxTextureSize(int size) throws Exception {
        java.lang.reflect.Field answer = Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize");
        answer.setAccessible(true);
        answer.setInt(null, size);
    }

    /** Runs the main looper, frames included, while the cropper's worker threads load or crop, 5 s at most. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms of real sleep and 20 ms of looper time: worker threads need
        // real time to run, and the results they post need the looper to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /** ImagePickerActivity as started by "Select image", with the gallery answering a picture. */
    void answerPicker(int orientation) throws Exception {
        // The picker is started with a plain startActivity, not for a result, so it comes from the
        // non-result queue.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ImagePickerActivity> picker = Robolectric.buildActivity(ImagePickerActivity.class, started).setup();
        // The picker asks for a chooser under request code 6 that wraps an ACTION_GET_CONTENT
        // intent.
        ShadowActivity.IntentForResult chooser = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(6, chooser.requestCode);
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM");
        gallery.mkdirs();
        File picked = new File(gallery, "field.jpg");
        writePhoto(picked, orientation);
        // The gallery's picture is handed over as a content uri from the app's own provider, the
        // way a gallery returns a uri rather than a path.
        Uri uri = FileProvider.getUriForFile(main, "com.ralmerel.fieldmate.provider", picked);
        shadowOf(picker.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppLauncher.idle();
        // The picker must close itself once it has handled the gallery's answer.
        assertTrue(picker.get().isFinishing());
    }

    /** The microphone: the recorder has started, and its file gets what it records. */
    static void speak() throws Exception {
        // Checks the recorder is running before anything is written into its file.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        // The bytes are written straight into the recorder's output file, so the file exists with
        // content when the app later keeps or deletes it.
        Files.write(((File) AppManager.instance.audioRecorder.outputFile).toPath(), "#!AMR\n".getBytes("US-ASCII"));
    }

    static ShadowMediaRecorder recorder() {
        // The app's fields are cast to the platform types so Robolectric's shadows can be pulled
        // from them.
        return Shadow.extract((MediaRecorder) AppManager.instance.audioRecorder.mediaRecorder);
    }

    static ShadowMediaPlayer player() {
        return Shadow.extract((MediaPlayer) AppManager.instance.audioPlayer.mediaPlayer);
    }

    // ── E1 ──

    @Test
    public void longPressCreatesAMarker() {
        openMap();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // The geo point is taken from the same pixel before the gesture, so the saved coordinates
        // must equal it within 1e-9.
        GeoPoint pressed = (GeoPoint) map.getProjection().fromPixels((int) x, (int) y);
        AlertDialog create = addMarker(x, y, 1);
        assertEquals("Create Marker", shadowOf(create).getTitle().toString());
        type(create, R.id.titleEdit, "Bridge");
        type(create, R.id.descEdit, "Closed in winter");
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);

        // The guid filter leaves out rows whose guid is empty, so only created markers count.
        List<String[]> saved = rows("SELECT type, title, description, hasImage, hasAudio, latitude, longitude FROM markers WHERE guid <> ''");
        assertEquals(1, saved.size());
        // The first five columns are compared as text, and the two coordinates are compared below
        // as doubles.
        assertArrayEquals(new String[]{"1", "Bridge", "Closed in winter", "0", "0"}, java.util.Arrays.copyOf(saved.get(0), 5));
        assertEquals(pressed.getLatitude(), Double.parseDouble(saved.get(0)[5]), 1e-9);
        assertEquals(pressed.getLongitude(), Double.parseDouble(saved.get(0)[6]), 1e-9);
        assertEquals("Bridge", onlyMarker().description);
        assertEquals("Saved", latestBanner());
        // The last value on the map bus after saving must have index 300.
        List<?> events = AppManager.instance.mapBus.getValues(false);
        assertEquals(300, ((LocationSample) events.get(events.size() - 1)).index);

        // The warning icon is drawn where the finger was.
        Bitmap icon = AppManager.instance.markerIcons.getMarker(300, SizeCategory.Medium);
        // Compares only fully opaque icon pixels, each against the frame pixel at the same offset
        // from an icon centred on the press point.
        Bitmap frame = render();
        int matching = 0, opaque = 0;
        for (int i = 0; i < icon.getWidth(); i++) {
            for (int j = 0; j < icon.getHeight(); j++) {
                if (Color.alpha(icon.getPixel(i, j)) < 255) continue;
                opaque++;
                int px = frame.getPixel((int) (x - icon.getWidth() / 2f) + i, (int) (y - icon.getHeight() / 2f) + j);
                // A pixel matches when its red and blue channels each differ by less than 40 from
                // the icon's.
                if (Math.abs(Color.red(px) - Color.red(icon.getPixel(i, j))) < 40
                        && Math.abs(Color.blue(px) - Color.blue(icon.getPixel(i, j))) < 40) matching++;
            }
        }
        // More than nine tenths must match, by integer division: with 200 opaque pixels, at least
        // 181 must match.
        assertTrue(matching + " of " + opaque, matching > opaque * 9 / 10);
    }

    // ── E2 ──

    @Test
    public void cameraPhotoIsRotatedCroppedAndSaved() throws Exception {
        openMap();
        AlertDialog create = addMarker(map.getWidth() / 2f, map.getHeight() / 2f, 0);
        type(create, R.id.titleEdit, "Tower");
        ((CheckBox) create.findViewById(R.id.withImageCheckbox)).performClick();
        assertEquals("Take photo", create.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);

        // ORIENTATION_ROTATE_90 turns the 160×80 landscape shot into 80×160, red above blue.
        answerCamera(ExifInterface.ORIENTATION_ROTATE_90);
        // The cropper is given the picture turned upright: red on top, blue below.
        Bitmap upright = answerCropper();
        assertEquals(80, upright.getWidth());
        assertEquals(160, upright.getHeight());
        assertTrue(reddish(upright.getPixel(40, 20)));
        assertTrue(bluish(upright.getPixel(40, 140)));

        Marker marker = onlyMarker();
        assertTrue(marker.hasImage);
        Bitmap saved = BitmapFactory.decodeFile(image(marker).getPath());
        // Dragging the bottom edge up by a quarter of the 160-pixel height removes 40 pixels,
        // leaving 80×120; y 110 still falls in the blue half, which now runs from 80 to 120.
        assertEquals(80, saved.getWidth());
        assertEquals(120, saved.getHeight());
        assertTrue(reddish(saved.getPixel(40, 20)));
        assertTrue(bluish(saved.getPixel(40, 110)));
        // The copy the cropper was handed in the external cache must be gone once the image is
        // saved.
        assertFalse(new File(main.getExternalCacheDir(), marker.name + ".jpeg").exists());
        assertArrayEquals(new String[]{"1", "Tower"}, rows("SELECT hasImage, title FROM markers WHERE guid = ?", marker.name).get(0));
        assertEquals("Saved", latestBanner());
    }

    @Test
    public void pickedImageIsRotatedAndSaved() throws Exception {
        openMap();
        AlertDialog create = addMarker(map.getWidth() / 2f, map.getHeight() / 2f, 2);
        ((CheckBox) create.findViewById(R.id.withAudioCheckbox)).performClick();
        assertEquals("Select image", create.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);

        // ORIENTATION_ROTATE_180 turns the picture both ways, so the width stays 160 with blue now
        // on the left and red on the right; no cropper is started on this path.
        answerPicker(ExifInterface.ORIENTATION_ROTATE_180);

        Marker marker = onlyMarker();
        Bitmap saved = BitmapFactory.decodeFile(image(marker).getPath());
        assertEquals(160, saved.getWidth());
        assertTrue(bluish(saved.getPixel(20, 40)));
        assertTrue(reddish(saved.getPixel(140, 40)));
        assertArrayEquals(new String[]{"1", "2"}, rows("SELECT hasImage, type FROM markers WHERE guid = ?", marker.name).get(0));
    }

    @Test
    public void pictureOutsideTheProviderIsSharedAsACopyInTheCache() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A temporary file lies outside the folders the provider shares, so getShareableUri must
        // make a copy that the provider can serve.
        File outside = File.createTempFile("outside", ".jpeg");
        outside.deleteOnExit();
        Files.write(outside.toPath(), new byte[]{1, 2, 3});
        Uri uri = app.geo.GeoUtils.getShareableUri(context, outside);
        // The copy is expected under the same name in CROP_LIB_CACHE inside the cache folder,
        // served by the cropper's provider authority, with the same bytes.
        File copy = new File(context.getCacheDir(), "CROP_LIB_CACHE/" + outside.getName());
        assertEquals(FileProvider.getUriForFile(context, context.getPackageName() + ".cropper.fileprovider", copy), uri);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    // ── E3 ──

    @Test
    public void voiceNoteIsRecordedAndPlayedFromTheDetails() throws Exception {
        openMap();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        AlertDialog create = addMarker(x, y, 0);
        ImageView mic = create.findViewById(R.id.micIcon);
        mic.performClick();
        AppLauncher.idle();
        // The first tap on the mic icon starts the recorder with the microphone as its source.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder().getAudioSource());
        speak();
        assertEquals("Started recording", latestBanner());
        // While recording, the title field is disabled.
        assertFalse(create.findViewById(R.id.titleEdit).isEnabled());
        mic.performClick();
        AppLauncher.idle();
        assertEquals("Recording done", latestBanner());
        // After the second tap the mic is disabled, so each dialog holds at most one recording.
        assertFalse(mic.isEnabled());
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);

        Marker marker = onlyMarker();
        assertTrue(marker.hasAudio);
        assertTrue(recording(marker).exists());
        assertEquals("1", rows("SELECT hasAudio FROM markers WHERE guid = ?", marker.name).get(0)[0]);

        // Played from the details: the play icon starts it, a second tap stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording(marker).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        chooseFromMarkerMenu(x, y, "Show Info");
        AlertDialog details = AppLauncher.latestDialog();
        ImageView play = details.findViewById(R.id.viewAudio);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        AppLauncher.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(R.drawable.audio_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        // At the end of the clip the timer puts the play icon back.
        for (int i = 0; i < 100 && shadowOf(play.getDrawable()).getCreatedFromResId() != R.drawable.audio_play; i++) {
            Thread.sleep(50);
            AppLauncher.idle();
        }
        assertEquals(R.drawable.audio_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        // After the clip has ended, a tap starts it again and a second tap stops it before its
        // end.
        play.performClick();
        AppLauncher.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        play.performClick();
        AppLauncher.idle();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        assertEquals(R.drawable.audio_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelDropsTheRecordingAndSavesNothing() throws Exception {
        openMap();
        AlertDialog create = addMarker(map.getWidth() / 2f, map.getHeight() / 2f, 0);
        // No idle follows the tap; speak() asserts that the recorder is already recording.
        create.findViewById(R.id.micIcon).performClick();
        speak();
        File recorded = (File) AppManager.instance.audioRecorder.outputFile;
        // Cancel must stop and reset the recorder, delete its file, and keep the marker out of
        // both memory and the database.
        AppLauncher.click(create, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(AppManager.instance.audioRecorder.recording);
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertFalse(recorded.exists());
        assertTrue(AppManager.instance.markerRepository.markers.isEmpty());
        assertTrue(rows("SELECT guid FROM markers WHERE guid <> ''").isEmpty());
    }

    @Test
    public void imageQualityFollowsTheFullImageQualitySetting() throws Exception {
        openMap();
        // One marker is made per quality; the preference is true only for 100, and 25 is the size
        // expected when it is false.
        for (int quality : new int[]{25, 100}) {
            AppManager.instance.prefs.edit().putBoolean("full_image_quality", quality == 100).commit();
            AlertDialog create = addMarker(map.getWidth() / 2f, map.getHeight() / 2f, 0);
            ((CheckBox) create.findViewById(R.id.withAudioCheckbox)).performClick();
            AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);
            answerPicker(ExifInterface.ORIENTATION_NORMAL);
            List<?> markers = AppManager.instance.markerRepository.markers;
            // The gallery picture is decoded again and compressed at the expected quality, so the
            // byte count must equal the saved file's length exactly.
            Bitmap picked = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "DCIM/field.jpg").getPath());
            java.io.ByteArrayOutputStream expected = new java.io.ByteArrayOutputStream();
            picked.compress(Bitmap.CompressFormat.JPEG, quality, expected);
            // Each pass adds a marker, so the one saved by this pass is the last in the list.
            assertEquals(expected.size(), image((Marker) markers.get(markers.size() - 1)).length());
        }
    }

    // ── E4 ──

    @Test
    public void detailsShowTheAreaTextsAndPhoto() throws Exception {
        openMap();
        MapController controller = overlay(MapController.class);
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        // Zoom and centre are fixed so the corners below sit at known places and the crosshair
        // points at them.
        map.getController().setZoom(17.0);
        map.getController().setCenter(new GeoPoint(51.5, -0.12));
        render();

        // Measure → "Add Points To Measure Area", then three corners at the crosshair.
        tap(controller.options.measureRect);
        AlertDialog measure = AppLauncher.latestDialog();
        // Row 4 of the measure menu is the "Add Points To Measure Area" choice.
        shadowOf(measure).clickOnItem(4);
        AppLauncher.idle();
        // The first time, a tip comes up; "Ok, thanks!" closes it.
        AppLauncher.latestDialog().findViewById(R.id.tip_dismiss).performClick();
        AppLauncher.idle();
        // Moving the centre to each corner and tapping "add point" drops a corner under the
        // crosshair at the map centre.
        double[][] corners = {{51.5, -0.12}, {51.5, -0.1186}, {51.5009, -0.12}};
        for (double[] corner : corners) {
            map.getController().setCenter(new GeoPoint(corner[0], corner[1]));
            render();
            tap(controller.options.addPointRect);
        }
        // The measure button now reads "done".
        tap(controller.options.measureRect);
        AlertDialog create = AppLauncher.latestDialog();
        assertEquals("Create Area", shadowOf(create).getTitle().toString());
        type(create, R.id.titleEdit, "North field");
        type(create, R.id.descEdit, "Barley");
        ((CheckBox) create.findViewById(R.id.withAudioCheckbox)).performClick();
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);
        answerPicker(ExifInterface.ORIENTATION_NORMAL);

        Marker area = onlyMarker();
        // The new centre lies inside the triangle: 0.0005 of the 0.0014 degrees east and 0.0003 of
        // the 0.0009 degrees north give fractions 0.36 and 0.33, which add up to less than 1, so a
        // tap at the screen centre lands on the area.
        map.getController().setCenter(new GeoPoint(51.5003, -0.1195));
        render();
        chooseFromMarkerMenu(cx, cy, "Show Info");
        AlertDialog details = AppLauncher.latestDialog();
        assertEquals("Area", shadowOf(details).getTitle().toString());
        assertEquals("North field", ((TextView) details.findViewById(R.id.titleLabel)).getText().toString());
        assertEquals(app.map.FileUtils.dateTimeFormat.format(area.timestamp),
                ((TextView) details.findViewById(R.id.viewDate)).getText().toString());
        // 97 m east and 100 m north: half of it is about 4850 m², its sides add up to about 336 m.
        String info = ((TextView) details.findViewById(R.id.viewInfo)).getText().toString();
        // The pattern accepts an area from 4700 to 4899 m² and a perimeter from 320 to 339 m, both
        // with two decimals.
        assertTrue(info, info.matches("Area: 4[78]\\d\\d\\.\\d\\d m²\nPerimeter: 3[23]\\d\\.\\d\\d m"));
        assertEquals("Barley", ((TextView) details.findViewById(R.id.descLabel)).getText().toString());
        ImageView photo = details.findViewById(R.id.viewPhoto);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(160, ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The area has no recording, so the play icon is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.viewAudio).getVisibility());
    }

    // ── E5 ──

    @Test
    public void markerIsMovedByTheNextLongPress() {
        openMap();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        AppLauncher.click(addMarker(x, y, 0), DialogInterface.BUTTON_POSITIVE);

        chooseFromMarkerMenu(x, y, "Move");
        assertEquals("Long press map to move marker", latestBanner());
        // Target point 60 px right of and 80 px above the marker, turned into a geo point before
        // the gesture.
        float nx = x + 60, ny = y - 80;
        GeoPoint target = (GeoPoint) map.getProjection().fromPixels((int) nx, (int) ny);
        longPress(nx, ny);

        Marker marker = onlyMarker();
        assertEquals(target.getLatitude(), marker.latitude, 1e-9);
        String[] place = rows("SELECT latitude, longitude FROM markers WHERE guid = ?", marker.name).get(0);
        assertEquals(target.getLatitude(), Double.parseDouble(place[0]), 1e-9);
        assertEquals(target.getLongitude(), Double.parseDouble(place[1]), 1e-9);
        // The long press only moved it: no "Add Marker" menu, and a tap at the new place finds it.
        assertFalse(AppLauncher.latestDialog().isShowing());
        tap(nx, ny);
        // A tap at the new place opens the menu of the moved marker.
        assertEquals("Marker", shadowOf(AppLauncher.latestDialog()).getTitle().toString());
    }

    // ── E6 ──

    @Test
    public void removingAMarkerDeletesItsFilesRowAndPostsTheEvent() throws Exception {
        openMap();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        AlertDialog create = addMarker(x, y, 0);
        ImageView mic = create.findViewById(R.id.micIcon);
        // A recording and a picked image make the marker own two files, so removal must delete
        // both.
        mic.performClick();
        speak();
        mic.performClick();
        ((CheckBox) create.findViewById(R.id.withAudioCheckbox)).performClick();
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);
        answerPicker(ExifInterface.ORIENTATION_NORMAL);
        Marker marker = onlyMarker();
        assertTrue(image(marker).exists());
        assertTrue(recording(marker).exists());

        chooseFromMarkerMenu(x, y, "Remove");
        AlertDialog confirm = AppLauncher.latestDialog();
        // ShellTest.message reads the confirmation dialog's message text.
        assertEquals("Remove the marker?", ShellTest.message(confirm));
        AppLauncher.click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertFalse(image(marker).exists());
        assertFalse(recording(marker).exists());
        assertTrue(AppManager.instance.markerRepository.markers.isEmpty());
        assertTrue(rows("SELECT guid FROM markers WHERE guid = ?", marker.name).isEmpty());
        List<?> events = AppManager.instance.mapBus.getValues(false);
        // After removal the last value on the map bus must have index 201.
        assertEquals(201, ((LocationSample) events.get(events.size() - 1)).index);
        assertEquals("Removed", latestBanner());
    }

    /** A2: Back, then the launcher again while the service runs: one AppManager, so one marker gives one dialog and one row. */
    @Test
    public void relaunchWhileTheServiceRunsKeepsOneAppManager() {
        launcher = new AppLauncher();
        launcher.start();
        // The AppManager of the first launch, compared by identity after the relaunch.
        AppManager first = AppManager.instance;
        launcher.main.get().onBackPressed();
        launcher.main.pause().stop().destroy();
        // A fresh BootActivity with its permissions granted starts the app again, as the launcher
        // icon would.
        ActivityController<BootActivity> again = Robolectric.buildActivity(BootActivity.class).setup();
        AppLauncher.answerPermissions(again.get(), true);
        // The running service gets the new start command and posts itself again.
        launcher.service.startCommand(0, 2);
        AppLauncher.idle();
        // The MainActivity that the relaunch started is built from the application's next started
        // intent.
        launcher.main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        main = launcher.main.get();
        AppLauncher.idle();
        assertTrue(AppManager.instance == first);

        openMapFromDrawer();
        AlertDialog create = addMarker(map.getWidth() / 2f, map.getHeight() / 2f, 2);
        int creates = 0;
        // Counts every shown "Create Marker" dialog, so two handlers answering one long press
        // would give two.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()
                    && "Create Marker".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) creates++;
        }
        assertEquals(1, creates);
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);
        // One dialog must give exactly one stored row.
        assertEquals(1, rows("SELECT guid FROM markers WHERE guid <> ''").size());
    }
}
