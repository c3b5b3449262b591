/*
 * Robolectric tests that drive the app's Saved Maps screen and its Settings export and import
 * through the real UI. The static helpers open drawer destinations, create maps, post MarkerData
 * on the default EventBus to start marker dialogs, and answer those dialogs and the activities
 * they start. Each test builds its maps with these helpers and then checks what the app holds
 * through AppManager.instance. That includes the notes, the data store, the marker repository and
 * the storage paths, and the export tests also unzip the written archives and check them byte by
 * byte. Before each test the IO scheduler is replaced with a trampoline and reset after it, so
 * background work runs inline unless a test installs its own scheduler.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.ui.FilesFragment;
import com.ralmerel.fieldmate.ui.ImagePickerActivity;
import com.ralmerel.fieldmate.ui.ImportFilesActivity;
import com.ralmerel.fieldmate.ui.SettingsFragment;
import com.ralmerel.fieldmate.ui.MapFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.map.ListItem;
import app.map.Marker;
import app.map.MarkerData;
import app.map.Note;
import app.map.TrackImporter;
import app.map.dialog.ExportListView;
import app.map.dialog.MapFilesView;
import app.ui.AppManager;

/** Saved maps and local files (F1–F3). */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Returns the fragment the drawer item navigated to, taken as the primary navigation fragment
     * of the nav host's child manager after the menu action and an idle. Callers cast the result
     * to the screen they expect, so an item id that leads elsewhere fails with a
     * ClassCastException rather than a quiet wrong answer.
     */
    static Fragment open(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        AppLauncher.idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The row the list shows for a map, bound as the list binds it. */
    static View row(MapFilesView list, String name) {
        // Linear scan in adapter order, stopping at the first item whose name matches. Passing a
        // null convertView makes the adapter inflate and bind a fresh row, so the returned view
        // reflects the current data and not a recycled one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ListItem) list.getAdapter().getItem(i)).name.equals(name)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // A missing name fails the test at once with the name in the message, instead of returning
        // null and failing later on a findViewById.
        throw new AssertionError("no row " + name);
    }

    /**
     * Collects names in adapter order so tests can compare the list's toString against a literal
     * such as "[Default, Trail]", which checks both content and order.
     */
    static ArrayList<String> names(MapFilesView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ListItem) list.getAdapter().getItem(i)).name);
        return names;
    }

    /** Types a name into the open name dialog and confirms it. */
    static void enterName(String name) {
        // Assumes the most recent dialog is the name dialog, so this must run right after the
        // action that opened it (Create File or Rename).
        AlertDialog dialog = AppLauncher.latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextId)).setText(name);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-presses a map's name and picks an option of the "Map File" menu. */
    static void mapOption(MapFilesView list, String name, int option) {
        // The long press goes to the row's file_text view and opens the "Map File" menu, and
        // option is the menu's item index. In these tests 0 resets the map, 1 renames it and 2
        // removes it, the last two asking for a name or a confirmation afterwards.
        row(list, name).findViewById(R.id.file_text).performLongClick();
        AppLauncher.idle();
        shadowOf(AppLauncher.latestDialog()).clickOnItem(option);
        AppLauncher.idle();
    }

    /** Creates a point marker on the current map through the marker dialog. */
    static void addMarker(double lat, double lon, String title) {
        // Type 0 asks for a point marker at the given coordinates, unlike the 3 posted with a
        // track for the area in makeMap. The post opens the marker dialog, whose title is then
        // filled and confirmed.
        EventBus.getDefault().post(new MarkerData(0, lat, lon));
        AppLauncher.idle();
        AlertDialog dialog = AppLauncher.latestDialog();
        ((EditText) dialog.findViewById(R.id.titleEdit)).setText(title);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reaches the buttons by position: the fragment's root LinearLayout holds a LinearLayout of
     * buttons as its second child. Index 0 is the Create File button in every use here, so a
     * change to that layout order breaks these helpers.
     */
    static Button button(FilesFragment files, int index) {
        return (Button) ((LinearLayout) ((LinearLayout) files.getView()).getChildAt(1)).getChildAt(index);
    }

    @Before
    public void backgroundWorkRunsInPlace() {
        // The trampoline scheduler runs each IO task on the calling thread as it is scheduled, so
        // exports and imports finish before the next test step without waiting.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        // Drops every scheduler handler, including the TestScheduler that the import test
        // installs, so no test inherits another's scheduling.
        RxJavaPlugins.reset();
    }

    /** A point marker with a picture chosen in the image picker, as the marker dialog's second box asks. */
    static void addPictureMarker(MainActivity main, double lat, double lon, String title, File jpeg) {
        // Same flow as addMarker, but with the dialog's withAudioCheckbox ticked. The positive
        // click then starts ImagePickerActivity instead of saving straight away.
        EventBus.getDefault().post(new MarkerData(0, lat, lon));
        AppLauncher.idle();
        AlertDialog dialog = AppLauncher.latestDialog();
        ((EditText) dialog.findViewById(R.id.titleEdit)).setText(title);
        ((CheckBox) dialog.findViewById(R.id.withAudioCheckbox)).setChecked(true);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The intent the main activity started is checked to target the picker and is then used to
        // build it. The picker's own chooser request is answered with RESULT_OK and the file Uri
        // of the JPEG, as a gallery would answer.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), started.getComponent().getClassName());
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        AppLauncher.idle();
    }

    /** A map named name with a point marker "Gate", a picture marker "Well" and an area "Field". */
    static int makeMap(MainActivity main, String name) throws Exception {
        // R.id.field_image_import opens the Saved Maps screen, where button 0 creates a map and
        // makes it current, so the markers added next land in it.
        FilesFragment files = (FilesFragment) open(main, R.id.field_image_import);
        button(files, 0).performClick();
        AppLauncher.idle();
        enterName(name);
        // The id is read straight after the name is confirmed, while lastFileId still points at
        // the map just created.
        int id = AppManager.instance.markerFiles.lastFileId;
        addMarker(60.17, 24.94, "Gate");
        // A 40 by 30 bitmap saved as a JPEG at quality 90 in the cache dir gives a small real
        // image that the export tests compare byte for byte.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "well.jpg");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        addPictureMarker(main, 60.18, 24.95, "Well", jpeg);
        // Three points make a closed area, which the KML check later expects as a Polygon. The
        // same 3 is the point count the .map record must hold for this marking.
        TrackImporter area = new TrackImporter(0);
        area.points.add(new GeoPoint(60.1, 24.9));
        area.points.add(new GeoPoint(60.1, 25.0));
        area.points.add(new GeoPoint(60.2, 25.0));
        EventBus.getDefault().post(new MarkerData(3, area, 0, false));
        AppLauncher.idle();
        AlertDialog dialog = AppLauncher.latestDialog();
        ((EditText) dialog.findViewById(R.id.titleEdit)).setText("Field");
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Gate, Well and Field, in that order, so markers.get(1) is the picture marker Well in the
        // tests below.
        assertEquals(3, AppManager.instance.dataStore.getMarkers(id).size());
        return id;
    }

    /** Settings › Local Export: ticks the maps named and taps Next. */
    static void chooseMaps(MainActivity main, String... maps) {
        // The export_markers preference opens a map chooser holding an ExportListView. Each given
        // name ticks the row_check of every row with that name; names not listed tick nothing, and
        // with no names Next is pressed with nothing ticked.
        SettingsFragment settings = (SettingsFragment) open(main, R.id.settings);
        settings.findPreference("export_markers").performClick();
        AppLauncher.idle();
        AlertDialog chooseMaps = AppLauncher.latestDialog();
        ExportListView mapList = AppLauncher.find(chooseMaps.getWindow().getDecorView(), ExportListView.class);
        for (String map : maps) {
            for (int i = 0; i < mapList.getAdapter().getCount(); i++) {
                if (((ListItem) mapList.getAdapter().getItem(i)).name.equals(map)) {
                    mapList.getAdapter().getView(i, null, mapList).findViewById(R.id.row_check).performClick();
                }
            }
        }
        AppLauncher.click(chooseMaps, DialogInterface.BUTTON_POSITIVE);
    }

    /** Ticks the format rows given (0 .map, 1 .kmz) and taps Export. */
    static void chooseFormats(int... formats) {
        // Assumes the format dialog is the latest dialog. performItemClick on a row ticks it, and
        // calling with no rows presses Export with no format chosen.
        AlertDialog chooseFormats = AppLauncher.latestDialog();
        ListView formatList = AppLauncher.find(chooseFormats.getWindow().getDecorView(), ListView.class);
        for (int row : formats) {
            formatList.performItemClick(formatList.getAdapter().getView(row, null, formatList), row, row);
        }
        AppLauncher.click(chooseFormats, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Settings › Local Export end to end: choose the maps, then the formats, then export.
     */
    static void localExport(MainActivity main, String[] maps, int... formats) {
        chooseMaps(main, maps);
        chooseFormats(formats);
    }

    /** Settings › Local Import, answering the document picker with the given result. */
    static ImportFilesActivity localImport(MainActivity main, int result, Intent picked) {
        // The import_markers preference starts ImportFilesActivity, which is built from the
        // started intent and must itself ask for a document with the title "Import Maps". The
        // given result code and intent are fed back as the picker's answer; picked may be null, as
        // with a cancel.
        SettingsFragment settings = (SettingsFragment) open(main, R.id.settings);
        settings.findPreference("import_markers").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ImportFilesActivity importer = Robolectric.buildActivity(ImportFilesActivity.class, started).setup().get();
        Intent chooser = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals("Import Maps", chooser.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(importer).receiveResult(chooser, result, picked);
        AppLauncher.idle();
        return importer;
    }

    /**
     * Reads each file entry into memory keyed by name. The TreeMap sorts keys by character code,
     * so the .map keys print as "[Trail.db, info.xml]" because 'T' sorts before 'i'. readAllBytes
     * stops at the end of the current entry, and directory entries are skipped.
     */
    static Map<String, byte[]> unzip(File zip) throws Exception {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * A string in the .db is an int byte count followed by that many bytes, read in the buffer's
     * byte order and decoded with the default charset. A short buffer throws
     * BufferUnderflowException.
     */
    static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes);
    }

    /**
     * Exports one map as both .map and .kmz and checks every byte of the .map's database and the
     * main parts of the KML.
     */
    @Test
    public void localExportWritesMapAndKmz() throws Exception {
        MainActivity main = new AppLauncher().start();
        int trail = makeMap(main, "Trail");
        Note note = AppManager.instance.markerFiles.notes.get(trail);
        ArrayList<Marker> markers = AppManager.instance.dataStore.getMarkers(trail);
        localExport(main, new String[]{"Trail"}, 0, 1);
        // One toast after a two-format export, naming the .kmz, the last file written.
        assertEquals("Export done: Trail.kmz", ShadowToast.getTextOfLatestToast());
        // Storage path 2 is the export folder and path 3, used below, is where marker pictures are
        // stored as "<marker name>.jpeg".
        File exports = new File(AppManager.instance.storage.getPath(2));
        assertTrue(exports.getPath().endsWith("Download/Field Mate/Exports"));

        // The .map: info.xml naming the map and the markers in little-endian records.
        Map<String, byte[]> map = unzip(new File(exports, "Trail.map"));
        assertEquals("[Trail.db, info.xml]", map.keySet().toString());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><map><info type=\"map\" guid=\"" + note.guid
                + "\" name=\"Trail\"/></map>", new String(map.get("info.xml")));
        ByteBuffer db = ByteBuffer.wrap(map.get("Trail.db")).order(ByteOrder.LITTLE_ENDIAN);
        // Header: an int 1 followed by the marker count, 3 for Gate, Well and Field.
        assertEquals(1, db.getInt());
        assertEquals(3, db.getInt());
        // The picture stored for Well (markers.get(1)) is the expected content of its record's
        // blob and of the .kmz picture entry.
        byte[] photo = java.nio.file.Files.readAllBytes(
                new File(AppManager.instance.storage.getPath(3), markers.get(1).name + ".jpeg").toPath());
        // Each record reads, in little-endian order: three length-prefixed strings (name,
        // description and an empty one), a long timestamp, an int type, latitude and longitude
        // doubles, an int style, a long point count, 16 bytes per point, a length-prefixed image
        // blob and a closing int 0.
        for (Marker marker : markers) {
            assertEquals(marker.name, readString(db));
            assertEquals(marker.description, readString(db));
            assertEquals("", readString(db));
            assertEquals(marker.timestamp, db.getLong());
            assertEquals(marker.type, db.getInt());
            assertEquals(marker.latitude, db.getDouble(), 0);
            assertEquals(marker.longitude, db.getDouble(), 0);
            assertEquals(marker.style, db.getInt());
            long points = db.getLong();
            assertEquals(marker.type == 3 ? 3 : 0, points);
            // The points are skipped, not read: two doubles per point, so the Field area with 3
            // points moves the position by 48 bytes.
            db.position(db.position() + (int) points * 16);
            byte[] bytes = new byte[db.getInt()];
            db.get(bytes);
            // Only Well carries image bytes; Gate and Field have a zero-length blob.
            assertArrayEquals(marker.description.equals("Well") ? photo : new byte[0], bytes);
            assertEquals(0, db.getInt());
        }
        // No bytes after the third record, so the header count and the record layout account for
        // the whole file.
        assertFalse(db.hasRemaining());

        // The .kmz: the KML, the three marker signs and the picture.
        Map<String, byte[]> kmz = unzip(new File(exports, "Trail.kmz"));
        // The picture is stored in the .kmz under files/ with the marker's name, next to the three
        // marker sign PNGs.
        String picture = "files/" + markers.get(1).name + ".jpeg";
        assertEquals(new TreeSet<>(Arrays.asList("Trail.kml", "files/fm_general_marker_kml.png",
                "files/fm_info_marker_kml.png", "files/fm_warning_marker_kml.png", picture)), kmz.keySet());
        assertArrayEquals(photo, kmz.get(picture));
        String kml = new String(kmz.get("Trail.kml"));
        // Parsing the KML throws if it is not well-formed XML, which the contains checks alone
        // would not catch.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(kmz.get("Trail.kml")));
        assertTrue(kml.contains("<name>Trail</name>\n<description>GUID: " + note.guid + "</description>"));
        assertTrue(kml.contains("<name>Gate</name>"));
        assertTrue(kml.contains("<href>files/fm_general_marker_kml.png</href>"));
        // The description embeds the picture by its archive path with fixed width 400 and height
        // 300.
        assertTrue(kml.contains("<img src=\"" + picture + "\" alt=\"picture\" width=\"400\" height=\"300\"/>"));
        assertTrue(kml.contains("<Polygon>"));
        // KML coordinates put longitude first, then latitude and altitude, each written with 14
        // decimals, so Gate at 60.17, 24.94 appears as "24.94000000000000,60.17000000000000,0 ".
        assertTrue(kml.contains("24.94000000000000,60.17000000000000,0 "));
    }

    /**
     * Exports Trail as .map, imports it again, and checks that the copy matches marking for
     * marking.
     */
    @Test
    public void localImportReadsBackAnExportedMap() throws Exception {
        MainActivity main = new AppLauncher().start();
        int trail = makeMap(main, "Trail");
        localExport(main, new String[]{"Trail"}, 0);
        File exported = new File(AppManager.instance.storage.getPath(2), "Trail.map");
        assertTrue(exported.exists());

        // Settings › Local Import; the import runs in the background while the user goes back to Saved Maps.
        TestScheduler background = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> background);
        ImportFilesActivity importer = localImport(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        AlertDialog dialog = AppLauncher.latestDialog();
        ListView choices = AppLauncher.find(dialog.getWindow().getDecorView(), ListView.class);
        // The import dialog lists the picked file by name, and its first row is ticked before
        // confirming.
        assertEquals("Trail.map", choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The import activity finishes as soon as the import is confirmed, before the background
        // work has run.
        assertTrue(importer.isFinishing());
        FilesFragment files = (FilesFragment) open(main, R.id.field_image_import);
        // Until the held work runs, Saved Maps shows only the maps that already existed.
        assertEquals("[Default, Trail]", names(files.list).toString());
        // Running the held actions completes the import. The copy is named "Trail (1)" because
        // "Trail" is taken.
        background.triggerActions();
        AppLauncher.idle();
        assertEquals("Import done: Trail", ShadowToast.getTextOfLatestToast());
        assertEquals("[Default, Trail, Trail (1)]", names(files.list).toString());

        // The copy holds the same markings, with new ids and their picture.
        Note copy = null;
        // The copy is found by its display text, and its id must differ from the original's.
        for (Note note : AppManager.instance.markerFiles.getNotes()) if (note.text.equals("Trail (1)")) copy = note;
        assertTrue(copy != null && copy.id != trail);
        ArrayList<Marker> before = AppManager.instance.dataStore.getMarkers(trail);
        ArrayList<Marker> after = AppManager.instance.dataStore.getMarkers(copy.id);
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            Marker a = before.get(i), b = after.get(i);
            assertEquals(a.description, b.description);
            assertEquals(a.type, b.type);
            assertEquals(a.latitude, b.latitude, 0);
            assertEquals(a.timestamp, b.timestamp);
            assertEquals(a.hasImage, b.hasImage);
            assertEquals(a.path == null ? null : a.path.points, b.path == null ? null : b.path.points);
            // Every field checked matches except the name, which is the marker's own id and is new
            // for each imported marking.
            assertFalse(a.name.equals(b.name));
        }
        // The picture file is copied under the new marker's name with the same bytes.
        assertArrayEquals(
                java.nio.file.Files.readAllBytes(new File(AppManager.instance.storage.getPath(3), before.get(1).name + ".jpeg").toPath()),
                java.nio.file.Files.readAllBytes(new File(AppManager.instance.storage.getPath(3), after.get(1).name + ".jpeg").toPath()));
    }

    /**
     * Imports a .map whose database breaks off in the second record, then exports the result to
     * check that text with XML characters stays text.
     */
    @Test
    public void damagedMapImportIsToldAndItsNamesExportAsKmlText() throws Exception {
        MainActivity main = new AppLauncher().start();
        // A map file whose second marker record breaks off after its first length.
        ByteBuffer db = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        // Header: 1, then a count of 2 records, though only the first is complete.
        db.putInt(1).putInt(2);
        // Each text is its byte length and then its bytes; all are ASCII, so length() equals the
        // byte count. The first record's size is 28 bytes of text plus 48 fixed bytes; with the
        // 8-byte header and the 4-byte break-off, 88 of the 128 allocated bytes are used.
        for (String text : new String[]{"g1", "Gate & <stile>", ""}) db.putInt(text.length()).put(text.getBytes());
        db.putLong(1700000000000L).putInt(0).putDouble(60.17).putDouble(24.94).putInt(0).putLong(0).putInt(0).putInt(0);
        // The second record's name claims 1000 bytes but none follow, so reading it runs past the
        // end of the data.
        db.putInt(1000);
        File damaged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Fish.map");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(damaged))) {
            zip.putNextEntry(new ZipEntry("info.xml"));
            zip.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><map><info type=\"map\" guid=\"f1\" name=\"Fish &amp; Chips\"/></map>".getBytes());
            zip.putNextEntry(new ZipEntry("Fish.db"));
            // Only the bytes written so far (db.position()) go into the entry, not the full
            // 128-byte buffer.
            zip.write(db.array(), 0, db.position());
        }
        localImport(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(damaged)));
        AlertDialog dialog = AppLauncher.latestDialog();
        ListView choices = AppLauncher.find(dialog.getWindow().getDecorView(), ListView.class);
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The failure is reported with the map's name.
        assertEquals("Error: Import failed: Fish", ShadowToast.getTextOfLatestToast());
        // No directory is left in the external cache once the failed import is over.
        assertEquals(0, main.getExternalCacheDir().listFiles(File::isDirectory).length);

        // The marker read before the break is kept, and the names are text in the KML.
        localExport(main, new String[]{"Fish & Chips"}, 1);
        Map<String, byte[]> kmz = unzip(new File(AppManager.instance.storage.getPath(2), "Fish & Chips.kmz"));
        org.w3c.dom.Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(kmz.get("Fish & Chips.kml")));
        // getTextContent unescapes entities, so matching the raw names shows that the & and < were
        // escaped when written and came back as text. Item 0 is the map's name, item 1 the
        // marker's.
        org.w3c.dom.NodeList names = kml.getElementsByTagName("name");
        assertEquals("Fish & Chips", names.item(0).getTextContent());
        assertEquals("Gate & <stile>", names.item(1).getTextContent());
    }

    /**
     * Creates, selects, renames, resets and removes a map, checking the list, the data store and
     * the marker repository after each step.
     */
    @Test
    public void savedMapsCreateSelectRenameResetRemove() {
        MainActivity main = new AppLauncher().start();
        FilesFragment files = (FilesFragment) open(main, R.id.field_image_import);
        MapFilesView list = files.list;
        // A fresh start lists only the Default map.
        assertEquals(1, list.getAdapter().getCount());

        // Create File → name → Done: the new map is listed and becomes the current one.
        button(files, 0).performClick();
        AppLauncher.idle();
        enterName("Trail");
        assertEquals("[Default, Trail]", names(list).toString());
        int trail = AppManager.instance.markerFiles.lastFileId;
        // The new map gets a positive id; the Default map is the one lastFileId falls back to (0)
        // at the end of this test.
        assertTrue(trail > 0);
        addMarker(60.17, 24.94, "Gate");
        assertEquals(1, AppManager.instance.dataStore.getMarkers(trail).size());

        // Select the default map, then Trail: the map screen opens with Trail's marker.
        row(list, "Default").findViewById(R.id.map_files_checkbox_select).performClick();
        AppLauncher.idle();
        assertTrue(AppManager.instance.markerRepository.markers.isEmpty());
        files = (FilesFragment) open(main, R.id.field_image_import);
        list = files.list;
        row(list, "Trail").findViewById(R.id.map_files_checkbox_select).performClick();
        AppLauncher.idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Selecting Trail shows the map screen with Trail's single marker loaded into the
        // repository.
        assertEquals(MapFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());
        assertEquals(1, AppManager.instance.markerRepository.markers.size());
        assertEquals("Gate", ((Marker) AppManager.instance.markerRepository.markers.get(0)).description);

        // Rename.
        files = (FilesFragment) open(main, R.id.field_image_import);
        list = files.list;
        // Option 1 renames. The new text is stored under the same id.
        mapOption(list, "Trail", 1);
        enterName("North trail");
        assertEquals("[Default, North trail]", names(list).toString());
        assertEquals("North trail", AppManager.instance.dataStore.getMarkerFiles().get(trail).text);

        // Reset: the map stays, its markings go.
        mapOption(list, "North trail", 0);
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppManager.instance.dataStore.getMarkers(trail).isEmpty());
        assertTrue(AppManager.instance.markerRepository.markers.isEmpty());
        assertTrue(((TextView) row(list, "North trail").findViewById(R.id.file_text)).getText().toString().endsWith("(empty)"));

        // Remove: the row and the map go, the default map is current again.
        mapOption(list, "North trail", 2);
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Default]", names(list).toString());
        assertFalse(AppManager.instance.dataStore.getMarkerFiles().containsKey(trail));
        assertEquals(0, AppManager.instance.markerFiles.lastFileId);
    }

    /**
     * Checks the Default map's menu and how new and changed names are completed and kept unique.
     */
    @Test
    public void mapNamesAreFilledInAndKeptUnique() {
        MainActivity main = new AppLauncher().start();
        FilesFragment files = (FilesFragment) open(main, R.id.field_image_import);
        MapFilesView list = files.list;
        // The default map can only be reset.
        row(list, "Default").findViewById(R.id.file_text).performLongClick();
        AppLauncher.idle();
        assertEquals(1, AppLauncher.latestDialog().getListView().getAdapter().getCount());
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // An empty name becomes "Map" and the next row number; a taken name gets a number.
        button(files, 0).performClick();
        AppLauncher.idle();
        // An empty name becomes "Map" plus the next row number. With only Default listed the new
        // map is row 2, so it is named "Map2".
        enterName("");
        button(files, 0).performClick();
        AppLauncher.idle();
        // Characters a name may not hold are dropped wherever they stand.
        enterName("Tr/ail");
        mapOption(list, "Trail", 1);
        // Renaming Trail to "Map2", a name already in use, gives "Map2 (1)".
        enterName("Map2");
        assertEquals("[Default, Map2, Map2 (1)]", names(list).toString());
        // The same names after reopening the screen show that they were saved, not only displayed.
        assertEquals("[Default, Map2, Map2 (1)]", names(((FilesFragment) open(main, R.id.field_image_import)).list).toString());
    }

    /**
     * Checks that export refuses to start without a map that has markings, a ticked map and a
     * ticked format.
     */
    @Test
    public void exportNeedsMapsWithMarkingsAndAFormat() {
        MainActivity main = new AppLauncher().start();
        // Kept to show that the refused export opens no new dialog.
        AlertDialog before = AppLauncher.latestDialog();
        ((SettingsFragment) open(main, R.id.settings)).findPreference("export_markers").performClick();
        AppLauncher.idle();
        assertEquals("No data to export. All maps are empty", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLauncher.latestDialog() == before);

        FilesFragment files = (FilesFragment) open(main, R.id.field_image_import);
        button(files, 0).performClick();
        AppLauncher.idle();
        enterName("Trail");
        addMarker(60.17, 24.94, "Gate");
        // No names passed, so Next is pressed with nothing ticked.
        chooseMaps(main);
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
        // Trail ticked but no format, so Export is refused.
        localExport(main, new String[]{"Trail"});
        assertEquals("No formats selected", ShadowToast.getTextOfLatestToast());
        // The export folder stays empty after both refusals.
        assertEquals(0, new File(AppManager.instance.storage.getPath(2)).list().length);
    }

    /**
     * Checks that a .kmz offered to import is rejected and that a cancelled picker only closes.
     */
    @Test
    public void importTakesOnlyMapFiles() throws Exception {
        MainActivity main = new AppLauncher().start();
        FilesFragment files = (FilesFragment) open(main, R.id.field_image_import);
        button(files, 0).performClick();
        AppLauncher.idle();
        enterName("Trail");
        addMarker(60.17, 24.94, "Gate");
        localExport(main, new String[]{"Trail"}, 1);
        File kmz = new File(AppManager.instance.storage.getPath(2), "Trail.kmz");
        assertTrue(kmz.exists());

        // A .kmz holds no map: nothing is offered and nothing is imported.
        ImportFilesActivity importer = localImport(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kmz)));
        // A .kmz is not accepted as an import file: the import activity reports it and finishes.
        assertEquals("Error: Invalid import files", ShadowToast.getTextOfLatestToast());
        assertTrue(importer.isFinishing());
        // Still two maps, Default and Trail, so nothing was added.
        assertEquals(2, AppManager.instance.markerFiles.getNotes().size());

        // A cancelled picker just closes.
        assertTrue(localImport(main, Activity.RESULT_CANCELED, null).isFinishing());
    }
}
