/*
 * Robolectric tests that drive the Google Drive features through the UI against LocalDriveServer:
 * signing in and out from Settings, exporting maps into the chosen folder, and importing .map
 * files from it. Every test starts the server and points the app at it through the
 * fieldmate.drive.root system property, with a fixed credential token. Shared helpers are used
 * throughout: signIn answers Google's sign-in result, exportTrail and makeMap work the Files
 * screen dialogs, waitFor polls while calls on other threads finish, and unzip, collect and names
 * read back results. A shadow of Tasks.call lets one test make a file fetch cancelled.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ralmerel.fieldmate.ui.FilesFragment;
import com.ralmerel.fieldmate.ui.SettingsFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.map.DriveQueryTask;
import app.map.ListItem;
import app.map.MapExporter;
import app.map.MarkerData;
import app.map.Note;
import app.map.dialog.ExportListView;
import app.ui.AppManager;
import drive.LocalDriveServer;

/** Google Drive (G1–G3) against the local Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * A fresh server for each test, so every test starts with an empty Drive.
     */
    LocalDriveServer drive;

    @Before
    public void startDrive() throws Exception {
        // The server is started before its root URL is read and published through the system
        // property.
        drive = new LocalDriveServer();
        drive.start();
        System.setProperty("fieldmate.drive.root", drive.rootUrl());
        // A fixed token lets credential calls succeed; tests that clear it make Drive refuse later
        // calls.
        GoogleAccountCredential.setTokenForTest("test-token");
    }

    @After
    public void stopDrive() {
        // The token and the property are cleared before the server stops, so the next test starts
        // from nothing.
        GoogleAccountCredential.setTokenForTest(null);
        System.clearProperty("fieldmate.drive.root");
        drive.stop();
    }

    /** Runs the main looper until the Drive calls on the client's threads have answered. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, which is about 5 s plus idle time. Each idle lets
        // callbacks that worker threads posted to the main looper run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppLauncher.idle();
        }
        // Fails the test if the condition never became true within the polling limit.
        assertTrue(done.getAsBoolean());
    }

    static String savedFolder() {
        // The folder is saved as "id:name" and as ":" when none is set. A missing key reads as an
        // empty string, which no waitFor condition here accepts as done.
        return AppManager.instance.prefs.getString("google_drive_folder", "");
    }

    /** Settings › Sign-in Google Drive: types the folder name and taps Sign-in, then answers Google's sign-in. */
    static void signIn(MainActivity main, SettingsFragment settings, String folder, int result) {
        // Opens the EditTextPreference dialog where the folder name is typed.
        settings.findPreference("google_drive_folder_sign_in").performClick();
        AppLauncher.idle();
        // This is the tag androidx.preference uses for a preference's dialog fragment.
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(folder);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        // The app must have asked for Google's sign-in activity with request code 2.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());
        // The account extra is only sent with RESULT_OK; any other result comes back with no data.
        Intent answer = new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("surveyor@example.com", "com.google")));
        // Delivers the result to the activity as the sign-in activity would, then idles so the
        // handling runs.
        shadowOf(main).receiveResult(signIn.intent, result, result == Activity.RESULT_OK ? answer : null);
        AppLauncher.idle();
    }

    @Test
    public void activateFindsOrCreatesTheFolderAndSignsOut() throws Exception {
        MainActivity main = new AppLauncher().start();
        SettingsFragment settings = (SettingsFragment) FilesTest.open(main, R.id.settings);
        EditTextPreference status = settings.findPreference("google_drive_folder_sign_in");
        // Before any sign-in the preference summary reports Drive as off.
        assertEquals("Google Drive not activated", status.getSummary().toString());

        // No folder of that name yet: it is created under the root and saved as "id:name".
        signIn(main, settings, "Survey", Activity.RESULT_OK);
        // Waits for a non-empty folder id before ":Survey". The id comes from a Drive call that
        // finishes off the main thread.
        waitFor(() -> savedFolder().contains(":Survey") && !savedFolder().startsWith(":"));
        // The only entry on the server is the new folder, with the folder MIME type and the root
        // as its parent.
        List<LocalDriveServer.Entry> made = drive.entries();
        assertEquals(1, made.size());
        assertEquals("Survey", made.get(0).name);
        assertEquals(LocalDriveServer.FOLDER, made.get(0).mimeType);
        assertEquals("[root]", made.get(0).parents.toString());
        // The saved value is the server's folder id, a colon, and the typed name.
        assertEquals(made.get(0).id + ":Survey", savedFolder());
        assertEquals("Google Drive activated", status.getSummary().toString());
        assertEquals("Signed-in to Google Drive", ShadowToast.getTextOfLatestToast());

        // Sign out: the client and the folder are forgotten.
        settings.findPreference("google_drive_sign_out").performClick();
        AppLauncher.idle();
        // Sign-out asks for confirmation first, and only the positive button signs out.
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(AppManager.instance.driveClient);
        // Both the id and the name are emptied, which leaves just the colon.
        assertEquals(":", savedFolder());
        assertEquals("Google Drive not activated", status.getSummary().toString());
        assertEquals("Signed-out from Google Drive", ShadowToast.getTextOfLatestToast());

        // Signing in again with the same name finds the folder instead of making another.
        signIn(main, settings, "Survey", Activity.RESULT_OK);
        // Finishes only when the same id as before is saved again, which shows the existing folder
        // was found.
        waitFor(() -> savedFolder().equals(made.get(0).id + ":Survey"));
        // Still one entry, so no second folder was made.
        assertEquals(1, drive.entries().size());
        assertEquals("Google Drive activated", status.getSummary().toString());
    }

    /** Export Files → Trail → Next → the given format rows → Export. */
    static void exportTrail(FilesFragment files, int... formatRows) {
        // On the Files screen the tests use button 0 to create a map, button 1 to export and
        // button 2 to import.
        FilesTest.button(files, 1).performClick();
        AppLauncher.idle();
        AlertDialog chooseMaps = AppLauncher.latestDialog();
        // Ticks the Trail row in the map chooser before moving on with the positive button.
        tick(AppLauncher.find(chooseMaps.getWindow().getDecorView(), ExportListView.class), "Trail");
        AppLauncher.click(chooseMaps, DialogInterface.BUTTON_POSITIVE);
        AlertDialog chooseFormats = AppLauncher.latestDialog();
        ListView formats = AppLauncher.find(chooseFormats.getWindow().getDecorView(), ListView.class);
        for (int row : formatRows) {
            // Clicks each given row with a row view taken from the adapter, passing the row as
            // both position and id.
            formats.performItemClick(formats.getAdapter().getView(row, null, formats), row, row);
        }
        AppLauncher.click(chooseFormats, DialogInterface.BUTTON_POSITIVE);
    }

    /** Ticks the rows of a checkable list (export or import dialog) whose names are given. */
    static void tick(ListView list, String... names) {
        // Every row whose name matches is clicked, and a name with no row is skipped without
        // error.
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((ListItem) list.getAdapter().getItem(i)).name.equals(name)) {
                    // Clicks the row's check view, which is what toggles the row.
                    list.getAdapter().getView(i, null, list).findViewById(R.id.row_check).performClick();
                }
            }
        }
    }

    /** Saved Maps › Create File with a name, and one point marker on it. */
    static void makeMap(FilesFragment files, String name) {
        FilesTest.button(files, 0).performClick();
        AppLauncher.idle();
        AlertDialog dialog = AppLauncher.latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextId)).setText(name);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A MarkerData on the bus places a point marker at these coordinates and opens the title
        // dialog handled below.
        EventBus.getDefault().post(new MarkerData(0, 60.17, 24.94));
        AppLauncher.idle();
        dialog = AppLauncher.latestDialog();
        ((EditText) dialog.findViewById(R.id.titleEdit)).setText("Gate");
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        // A TreeMap keeps entry names sorted, so the tests can compare keySet strings.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each readAllBytes call reads the current entry to its end before the next entry is
            // opened.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    @Test
    public void exportUploadsTheChosenMapsIntoTheFolder() throws Exception {
        MainActivity main = new AppLauncher().start();
        FilesFragment files = (FilesFragment) FilesTest.open(main, R.id.field_image_import);
        makeMap(files, "Trail");

        // Not activated yet: the button only says where to activate Drive.
        FilesTest.button(files, 1).performClick();
        AppLauncher.idle();
        assertEquals("Activate Google Drive from settings to use this feature", ShadowToast.getTextOfLatestToast());

        signIn(main, (SettingsFragment) FilesTest.open(main, R.id.settings), "Survey", Activity.RESULT_OK);
        // Waits until a folder id is saved, which means sign-in has finished.
        waitFor(() -> !savedFolder().startsWith(":"));
        String folder = drive.entries().get(0).id;

        // Export Files → Trail → Next → both formats → Export.
        files = (FilesFragment) FilesTest.open(main, R.id.field_image_import);
        // Rows 0 and 1 are the two formats, and the toasts below expect .map and .kmz files.
        exportTrail(files, 0, 1);
        // The two uploads run off the main thread, so the test waits for both completion toasts.
        waitFor(() -> ShadowToast.showedToast("Upload complete: Trail.map") && ShadowToast.showedToast("Upload complete: Trail.kmz"));
        assertTrue(ShadowToast.showedToast("Export done: Trail.map"));

        // Both files sit in the folder with their bytes; the local zips are gone.
        List<LocalDriveServer.Entry> stored = drive.entries();
        // Three entries: the folder, which the earlier tests find at index 0, and the two uploaded
        // files.
        assertEquals(3, stored.size());
        Map<String, LocalDriveServer.Entry> byName = new TreeMap<>();
        // subList(1, 3) skips the folder at index 0 and keys the two files by name.
        for (LocalDriveServer.Entry e : stored.subList(1, 3)) byName.put(e.name, e);
        assertEquals("[Trail.kmz, Trail.map]", byName.keySet().toString());
        for (LocalDriveServer.Entry e : byName.values()) {
            assertEquals("[" + folder + "]", e.parents.toString());
            assertEquals("application/zip", e.mimeType);
        }
        Map<String, byte[]> map = unzip(byName.get("Trail.map").content);
        // The .map zip holds the map's database and info.xml, and info.xml marks it as a map.
        assertEquals("[Trail.db, info.xml]", map.keySet().toString());
        assertTrue(new String(map.get("info.xml")).contains("type=\"map\""));
        assertTrue(unzip(byName.get("Trail.kmz").content).containsKey("Trail.kml"));
        // No .map or .kmz file may be left anywhere under the external cache directory after the
        // uploads.
        List<File> left = new ArrayList<>();
        collect(main.getExternalCacheDir(), left);
        assertEquals("[]", left.toString());
    }

    static void collect(File dir, List<File> out) {
        // listFiles returns null for a path that is not a readable directory, which ends that
        // branch.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) collect(f, out);
            else if (f.getName().endsWith(".map") || f.getName().endsWith(".kmz")) out.add(f);
        }
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the names in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ListItem) list.getAdapter().getItem(i)).name);
        return names;
    }

    @Test
    public void importDownloadsThePickedMapFromTheFolder() throws Exception {
        MainActivity main = new AppLauncher().start();
        signIn(main, (SettingsFragment) FilesTest.open(main, R.id.settings), "Survey", Activity.RESULT_OK);
        waitFor(() -> !savedFolder().startsWith(":"));
        String folder = drive.entries().get(0).id;

        // A .map made elsewhere (the app's own exporter, run locally) lies in the folder beside other files.
        FilesFragment files = (FilesFragment) FilesTest.open(main, R.id.field_image_import);
        makeMap(files, "Trail");
        // Runs the app's exporter on the map just made. The test then reads the file it expects
        // under storage path 2.
        new MapExporter(AppManager.instance.markerFiles.notes.get(AppManager.instance.markerFiles.lastFileId), true).prepare();
        File local = new File(AppManager.instance.storage.getPath(2), "Trail.map");
        // Three files are placed: the wanted .map in the folder, a non-.map file in the folder,
        // and a .map under root outside the folder. Only the first should be offered.
        drive.put("Trail.map", folder, "application/zip", Files.readAllBytes(local.toPath()));
        drive.put("notes.txt", folder, "text/plain", "x".getBytes());
        drive.put("Elsewhere.map", "root", "application/zip", Files.readAllBytes(local.toPath()));

        // Import Files lists the folder's .map files; pick one and import it.
        files = (FilesFragment) FilesTest.open(main, R.id.field_image_import);
        FilesTest.button(files, 2).performClick();
        // The listing comes back from another thread, so the test waits until the dialog is
        // showing with its list.
        waitFor(() -> AppLauncher.latestDialog() != null && AppLauncher.latestDialog().isShowing()
                && AppLauncher.find(AppLauncher.latestDialog().getWindow().getDecorView(), ExportListView.class) != null);
        AlertDialog dialog = AppLauncher.latestDialog();
        ExportListView offered = AppLauncher.find(dialog.getWindow().getDecorView(), ExportListView.class);
        // Only the .map inside the chosen folder is listed.
        assertEquals("[Trail.map]", names(offered).toString());
        tick(offered, "Trail.map");
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The import finishes off the main thread; the download toast is also expected.
        waitFor(() -> ShadowToast.showedToast("Import done: Trail"));
        assertTrue(ShadowToast.showedToast("Download complete: Trail.map"));

        // The list shows the imported copy with its marker.
        assertEquals("[Default, Trail, Trail (1)]", names(files.list).toString());
        Note copy = null;
        // Looks up the imported copy by its title. If no note matches, copy stays null and the
        // next line throws.
        for (Note note : AppManager.instance.markerFiles.getNotes()) if (note.text.equals("Trail (1)")) copy = note;
        // The marker titled in makeMap survived the export and import.
        assertEquals("Gate", AppManager.instance.dataStore.getMarkers(copy.id).get(0).description);
    }

    @Test
    public void failedSignInAndDriveErrorsAreTold() throws Exception {
        MainActivity main = new AppLauncher().start();
        SettingsFragment settings = (SettingsFragment) FilesTest.open(main, R.id.settings);

        // Sign-in cancelled: the folder name typed is dropped again.
        signIn(main, settings, "Survey", Activity.RESULT_CANCELED);
        // A cancelled sign-in toasts, leaves the folder empty, makes no client and creates nothing
        // on the server.
        assertEquals("Failed to sign-in to Google Drive", ShadowToast.getTextOfLatestToast());
        assertEquals(":", savedFolder());
        assertNull(AppManager.instance.driveClient);
        assertTrue(drive.entries().isEmpty());

        // Signed in, but Drive refuses the calls (no token any more): the upload fails with a toast.
        signIn(main, settings, "Survey", Activity.RESULT_OK);
        waitFor(() -> !savedFolder().startsWith(":"));
        FilesFragment files = (FilesFragment) FilesTest.open(main, R.id.field_image_import);
        makeMap(files, "Trail");
        // With the token cleared, Drive refuses the calls that follow.
        GoogleAccountCredential.setTokenForTest(null);
        exportTrail(files, 0);
        waitFor(() -> ShadowToast.showedToast("Upload failed: Trail.map"));
        // Only the folder is on the server; the upload never arrived.
        assertEquals(1, drive.entries().size());
    }

    /** The device side of a file fetch: cancelled before it runs. Every other task runs as the library runs it. */
    @Implements(Tasks.class)
    public static class CancelledFetch {
        /**
         * Reflector view of the real Tasks, through which the shadow calls the original method.
         */
        @ForType(Tasks.class)
        interface Real {
            @Static
            @Direct
            <T> Task<T> call(Executor executor, Callable<T> callable);
        }

        @Implementation
        protected static <T> Task<T> call(Executor executor, Callable<T> callable) {
            // Only a DriveQueryTask with mode 1 gets an already-cancelled task; every other
            // callable goes to the real Tasks.call.
            if (callable instanceof DriveQueryTask && ((DriveQueryTask) callable).mode == 1) return Tasks.forCanceled();
            return reflector(Real.class).call(executor, callable);
        }
    }

    /**
     * The gms tasks package has to be instrumented for this shadow of Tasks to take effect.
     */
    @Test
    @Config(shadows = CancelledFetch.class, instrumentedPackages = "com.google.android.gms.tasks")
    public void importTellsOfAnEmptyFolderACancelledFetchAndARefusedListing() throws Exception {
        MainActivity main = new AppLauncher().start();
        signIn(main, (SettingsFragment) FilesTest.open(main, R.id.settings), "Survey", Activity.RESULT_OK);
        waitFor(() -> !savedFolder().startsWith(":"));
        String folder = drive.entries().get(0).id;
        FilesFragment files = (FilesFragment) FilesTest.open(main, R.id.field_image_import);

        // No .map file in the folder: no import dialog, a toast instead.
        drive.put("notes.txt", folder, "text/plain", "x".getBytes());
        // The latest dialog is kept so the test can show that no new dialog opened.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        FilesTest.button(files, 2).performClick();
        waitFor(() -> "No files to import".equals(ShadowToast.getTextOfLatestToast()));
        // Compared by identity: the same dialog object means no import dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // A .map file picked, whose fetch is cancelled.
        drive.put("Trail.map", folder, "application/zip", new byte[]{1});
        FilesTest.button(files, 2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = AppLauncher.latestDialog();
        tick(AppLauncher.find(dialog.getWindow().getDecorView(), ExportListView.class), "Trail.map");
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()));

        // Drive refuses the listing.
        GoogleAccountCredential.setTokenForTest(null);
        FilesTest.button(files, 2).performClick();
        waitFor(() -> "Failed to query files from Google Drive".equals(ShadowToast.getTextOfLatestToast()));
    }
}
