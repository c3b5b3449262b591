/*
 * Drives the settings screen as a user would: each test starts the app, opens Settings from the
 * navigation drawer, finds a preference's row by key and clicks it. It then checks the outcome in
 * shared preferences, files on disk, the marker and diary stores, dialogs, toasts or started
 * activities. The static helpers build on one another. openSettings yields the fragment, row
 * scrolls a key into view and returns its view, and texts and tap both work through row. Reading
 * texts relies on StartTest.texts, and reading dialog bodies relies on ShellTest.message.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.ui.ImportFilesActivity;
import com.ralmerel.fieldmate.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.geo.FontProviderLookup;
import app.map.Marker;
import app.map.MarkerDatabase;
import app.map.NoteStore;
import app.ui.AppManager;

/** Settings (I1–I3): drawer → Settings → the row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static SettingsFragment openSettings(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the menu item was handled. The idle call
        // then lets the queued navigation finish before the host is inspected.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.settings, 0));
        AppLauncher.idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the host's child manager is the screen now shown. If
        // navigation landed anywhere else, the cast fails with a ClassCastException.
        return (SettingsFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The row of the preference, scrolled into view. */
    static View row(SettingsFragment settings, String key) {
        // The scroll only takes effect with the next layout, so pending work is run before the
        // children are read.
        settings.scrollToPreference(key);
        AppLauncher.idle();
        RecyclerView list = settings.getListView();
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        // Only rows attached to the RecyclerView are its children, which is why the scroll must
        // come first and why the search walks children rather than the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            // getChildAdapterPosition returns -1 for a child with no bound position, and
            // adapter.getItem cannot take that value.
            if (position >= 0 && key.equals(adapter.getItem(position).getKey())) return list.getChildAt(i);
        }
        // A key that is missing or cannot be scrolled into view fails the test in the same way as
        // a failed assert.
        throw new AssertionError("no row " + key);
    }

    /**
     * Collects the row's texts in view-tree order; hidden views and empty texts are left out.
     */
    static List<String> texts(SettingsFragment settings, String key) {
        List<String> out = new ArrayList<>();
        StartTest.texts(row(settings, key), out);
        return out;
    }

    static void tap(SettingsFragment settings, String key) {
        // performClick returns true only if a click listener ran, so a row that ignores clicks
        // fails here.
        assertTrue(row(settings, key).performClick());
        AppLauncher.idle();
    }

    static String message(AlertDialog dialog) {
        return ShellTest.message(dialog);
    }

    static File file(String dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // mkdirs comes first because createNewFile throws when the folder is missing.
        // createNewFile returns false if the file already exists, so the assert also catches a
        // leftover file.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void settingsShowEveryEntryAndTheSwitchesTakeEffect() throws Exception {
        MainActivity main = new AppLauncher().start();
        SettingsFragment settings = openSettings(main);
        String[][] rows = {
                {"pref_title_google_drive", "Google Drive"},
                {"google_drive_folder_sign_in", "Sign-in Google Drive", "Google Drive not activated"},
                {"google_drive_sign_out", "Sign-out Google Drive"},
                {"pref_title_general", "General"},
                {"imperial_units", "Imperial Units", "Changes metric units to imperial"},
                {"auto_remove_screenshots", "Auto Remove Screenshots", "Removes automatically map screenshots older than 7-days"},
                {"remove_screenshots", "Remove Screenshots", "Removes all map screenshots"},
                {"pref_title_database", "Database"},
                {"reset_markers", "Reset Maps", "Removes all maps"},
                {"reset_journal", "Reset Journal", "Removes all journal entries"},
                {"pref_title_optimization", "Optimization"},
                {"performance_optimization", "Performance Optimization",
                        "Limits the display of items to radius of 50 km from center screen coordinates"},
                {"pref_title_advanced", "Advanced"},
                {"export_markers", "Local Export",
                        "Select map files to be exported. Creates files to @sdcard/Download/Field Mate/Exports"},
                {"import_markers", "Local Import", "Select map files to be imported"},
                {"full_image_quality", "Full Image Quality",
                        "Stores images with full quality. Increases storage space consumption"}};
        // The sixteen rows include the five category headers (the pref_title_ keys), so adding or
        // removing any entry changes the count.
        assertEquals(rows.length, settings.getListView().getAdapter().getItemCount());
        for (String[] expected : rows) {
            List<String> shown = texts(settings, expected[0]);
            // The check uses contains rather than equality, so a row may show extra texts, but
            // every listed title and summary must appear. The failure message carries the key and
            // what was shown.
            for (int i = 1; i < expected.length; i++) assertTrue(expected[0] + " " + shown, shown.contains(expected[i]));
        }

        // Each switch lands in the app's preferences, where its reader looks (the start reads
        // auto_remove_screenshots there): units and image quality follow; MapTest shows the map
        // kept to 50 km.
        SharedPreferences prefs = AppManager.instance.prefs;
        // Each tap flips a switch once, and every key is read with a default of false. Passing
        // therefore requires all four switches to start off and end on.
        for (String key : new String[]{"imperial_units", "auto_remove_screenshots", "performance_optimization", "full_image_quality"}) {
            tap(settings, key);
            assertTrue(key, prefs.getBoolean(key, false));
        }
        // The marker repository reads its own prefs field, and that field must see the same stored
        // value.
        assertTrue(AppManager.instance.markerRepository.prefs.getBoolean("full_image_quality", false));
        // With imperial units switched on, the unit name for a length of 100 comes out as yd.
        assertEquals("yd", FontProviderLookup.lengthUnitName(100));
    }

    @Test
    public void removeScreenshotsAndResetMapsAndJournalClearTheirData() throws Exception {
        MainActivity main = new AppLauncher().start();
        AppManager app = AppManager.instance;
        // Two files go into the folder returned by getPath(1). The screenshot must be removed and
        // the text file must survive.
        String shots = app.storage.getPath(1);
        File shot = file(shots, "map1.jpg");
        File other = file(shots, "notes.txt");
        NoteStore maps = app.markerFiles;
        MarkerDatabase db = app.dataStore;
        // m1 goes into a newly created note. m2 goes into file id 0, which the reset below leaves
        // as the only file.
        int orchard = maps.createNote("Orchard").id;
        db.addMarker(orchard, new Marker("m1", 1L, 0, 60.1, 24.9, null, "Tree", "", 0, true, true));
        db.addMarker(0, new Marker("m2", 2L, 0, 60.2, 24.8, null, "Well", "", 0, true, false));
        // Media files are named after their marker ids, with images under getPath(3) and audio
        // under getPath(4). m2's image shows that the reset removes media of markers outside the
        // current file too.
        File image = file(app.storage.getPath(3), "m1.jpeg");
        File audio = file(app.storage.getPath(4), "m1.3gp");
        File image2 = file(app.storage.getPath(3), "m2.jpeg");
        // Making the orchard the last file loads its single marker into the repository; m2 stays
        // out because it belongs to file 0.
        maps.setLastFileId(orchard);
        assertEquals(1, app.markerRepository.markers.size());
        db.saveDiary(20240305, "Planted");
        SettingsFragment settings = openSettings(main);

        tap(settings, "remove_screenshots");
        // Each clearing entry asks for confirmation first, and the positive button confirms.
        AlertDialog confirm = AppLauncher.latestDialog();
        assertEquals("Remove all map screenshots?", message(confirm));
        AppLauncher.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shot.exists());
        assertTrue(other.exists());

        tap(settings, "reset_markers");
        confirm = AppLauncher.latestDialog();
        assertEquals("Remove all maps?", message(confirm));
        AppLauncher.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(image.exists());
        assertFalse(audio.exists());
        assertFalse(image2.exists());
        assertTrue(db.getMarkers(orchard).isEmpty());
        assertTrue(db.getMarkers(0).isEmpty());
        // After the reset exactly one map file remains, named Default. The note list holds one
        // entry, the last file id returns to 0 and the repository holds no markers.
        assertEquals(1, db.getMarkerFiles().size());
        assertEquals("Default", db.getMarkerFiles().get(0).text);
        assertEquals(1, maps.getNotes().size());
        assertEquals(0, maps.lastFileId);
        assertTrue(app.markerRepository.markers.isEmpty());

        tap(settings, "reset_journal");
        confirm = AppLauncher.latestDialog();
        assertEquals("Remove all journal entries?", message(confirm));
        AppLauncher.click(confirm, DialogInterface.BUTTON_POSITIVE);
        // loadDiary gives an empty string, not null, for a day with no entry.
        assertEquals("", db.loadDiary(20240305));
        assertTrue(db.getDiaryDates().isEmpty());
    }

    @Test
    public void exportImportAndDriveEntriesOpenTheirFlows() throws Exception {
        MainActivity main = new AppLauncher().start();
        AppManager.instance.dataStore.addMarker(0, new Marker("m1", 1L, 0, 60.1, 24.9, null, "Tree", "", 0, false, false));
        SettingsFragment settings = openSettings(main);

        tap(settings, "export_markers");
        AlertDialog export = AppLauncher.latestDialog();
        assertEquals("Export", shadowOf(export).getTitle().toString());
        AppLauncher.click(export, DialogInterface.BUTTON_NEGATIVE);

        tap(settings, "import_markers");
        // Import shows no dialog. It starts ImportFilesActivity, which is read back from
        // Robolectric's record of started intents.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportFilesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Import Maps", started.getStringExtra("title"));

        // The Drive folder name: empty is refused, a name goes to the Google sign-in.
        tap(settings, "google_drive_folder_sign_in");
        // This dialog is the appcompat AlertDialog, so it is fetched through ShadowDialog. The
        // latestDialog helper returns the platform type.
        androidx.appcompat.app.AlertDialog folder = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = folder.findViewById(android.R.id.edit);
        assertEquals("Field Mate", name.getText().toString());
        name.setText("");
        // The button itself is clicked, and an empty name is rejected with a toast instead of
        // closing into sign-in.
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertEquals("Must set folder name", ShadowToast.getTextOfLatestToast());

        tap(settings, "google_drive_folder_sign_in");
        folder = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folder.findViewById(android.R.id.edit)).setText("Farm 2024");
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        // A non-empty name starts the Google sign-in activity for a result, with request code 2.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(signIn);
        assertEquals(2, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());
        // The stored value has two parts around a colon. The part before the colon is still empty
        // and the name follows it, whereas the sign-out test seeds both parts as "f123:Farm".
        assertEquals(":Farm 2024", AppManager.instance.prefs.getString("google_drive_folder", ""));
    }

    @Test
    public void signOutNeedsASignInAndThenClearsTheDriveFolder() {
        MainActivity main = new AppLauncher().start();
        SettingsFragment settings = openSettings(main);
        // With no folder stored, sign-out shows only a toast and no confirmation dialog.
        tap(settings, "google_drive_sign_out");
        assertEquals("Not signed-in Google Drive", ShadowToast.getTextOfLatestToast());

        // The rows read the stored value when shown, so Settings is opened again after seeding it.
        AppManager.instance.prefs.edit().putString("google_drive_folder", "f123:Farm").apply();
        settings = openSettings(main);
        assertTrue(texts(settings, "google_drive_folder_sign_in").contains("Google Drive activated"));
        tap(settings, "google_drive_sign_out");
        AlertDialog confirm = AppLauncher.latestDialog();
        assertEquals("Sign-out from Google Drive?", message(confirm));
        AppLauncher.click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Sign-out leaves only the colon, clearing both parts. The summary then updates on the
        // same fragment without reopening it.
        assertEquals(":", AppManager.instance.prefs.getString("google_drive_folder", ""));
        assertTrue(texts(settings, "google_drive_folder_sign_in").contains("Google Drive not activated"));
        assertEquals("Signed-out from Google Drive", ShadowToast.getTextOfLatestToast());
    }
}
