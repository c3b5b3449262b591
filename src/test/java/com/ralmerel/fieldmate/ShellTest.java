/*
 * Covers the launch dialogs of BootActivity and the navigation drawer of MainActivity under
 * Robolectric. The boot tests answer the location disclosure and the permission request in turn.
 * They then check whether the activity finishes, whether a service starts and what is remembered
 * in shared preferences. The drawer test walks every menu item, then the header close button and
 * Up.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.ui.AboutFragment;
import com.ralmerel.fieldmate.ui.FilesFragment;
import com.ralmerel.fieldmate.ui.HomeFragment;
import com.ralmerel.fieldmate.ui.JournalFragment;
import com.ralmerel.fieldmate.ui.MapFragment;
import com.ralmerel.fieldmate.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Onboarding (A1) and the main shell (A3). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    static String message(AlertDialog dialog) {
        // Reads the body of a shown platform AlertDialog from its view with id
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dismissingTheDisclosureExits() {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        AlertDialog disclosure = AppLauncher.latestDialog();
        assertTrue(message(disclosure).startsWith("Field Mate collects location data"));
        AppLauncher.click(disclosure, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(boot.get().isFinishing());
        // Refusing the disclosure requests no permission, so the last requested permission stays
        // null.
        assertTrue(shadowOf(boot.get()).getLastRequestedPermission() == null);
    }

    @Test
    public void deniedLocationShowsThePermissionsDialogAndCloses() {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Answering false denies the request. The activity then explains with a dialog and closes
        // once that dialog is acknowledged, without starting a service.
        AppLauncher.answerPermissions(boot.get(), false);
        AlertDialog denied = AppLauncher.latestDialog();
        assertEquals("Location permissions", shadowOf(denied).getTitle().toString());
        AppLauncher.click(denied, DialogInterface.BUTTON_POSITIVE);
        assertTrue(boot.get().isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null);
    }

    @Test
    public void backgroundDisclosureIsAskedOnlyOnce() {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AppLauncher.answerPermissions(boot.get(), true);
        AlertDialog background = AppLauncher.latestDialog();
        assertEquals("Background location disclosure", shadowOf(background).getTitle().toString());
        // Declining the background disclosure still starts the service. The asked flag is stored
        // in the field_mate_ralmerel preferences, opened with mode 0 (private).
        AppLauncher.click(background, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("field_mate_ralmerel", 0)
                .getBoolean("background_location_asked", false));

        // Permissions granted and the disclosure answered: the next launch asks straight away.
        ActivityController<BootActivity> again = Robolectric.buildActivity(BootActivity.class).setup();
        // The latest dialog is still the same object, which means the second launch showed no new
        // disclosure. Only the permission answer is needed before the service starts.
        assertTrue(AppLauncher.latestDialog() == background);
        AppLauncher.answerPermissions(again.get(), true);
        assertTrue(AppLauncher.latestDialog() == background);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Runs the drawer's slide to its end, as frames drawn over half a second would. */
    static void slide(DrawerLayout drawer) {
        // Ten steps of 50 ms add up to 500 ms. Each step advances the main looper's clock and runs
        // due work, then computeScroll moves the drawer as a drawn frame would.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = new AppLauncher().start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu menu = nav.getMenu();
        // The six items match the three parallel arrays below by index.
        assertEquals(6, menu.size());
        int[] ids = {R.id.app_billing, R.id.field_markers, R.id.field_image_import, R.id.check_for_app_update,
                R.id.settings, R.id.about};
        Class<?>[] screens = {HomeFragment.class, MapFragment.class, FilesFragment.class, JournalFragment.class,
                SettingsFragment.class, AboutFragment.class};
        String[] titles = {"Home", "Map", "Saved Maps", "Field Journal", "Settings", "About"};
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        for (int i = 0; i < ids.length; i++) {
            // The drawer is opened before each pick so that the assert at the end shows that
            // selecting an item closes it.
            drawer.openDrawer(nav);
            assertTrue(menu.performIdentifierAction(ids[i], 0));
            AppLauncher.idle();
            Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
            assertEquals(screens[i], shown.getClass());
            // The toolbar title follows the destination that was opened.
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
            assertFalse(drawer.isDrawerOpen(nav));
        }
        // The header's close button shuts the open drawer.
        // The header's close button shuts the drawer, and Up on a top-level screen opens it.
        drawer.openDrawer(nav, false);
        // The drawer was opened without animation, but this close animates, so the drawer counts
        // as closed only after slide runs it to the end.
        nav.findViewById(R.id.nav_drawer_close).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(nav));
        main.onSupportNavigateUp();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(nav));
    }
}
