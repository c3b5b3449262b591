/*
 * Robolectric tests that start the whole app through AppLauncher and then check what happens on
 * exit, under a Finnish default locale, when the event bus carries a CountedLabel, for key events
 * below API 28, and for old screenshots at start. The tests change process-wide state: the default
 * locale, FontCompatBase.language, Build.VERSION.SDK_INT, shared preferences and files on external
 * storage. The locale is put back after every test in restoreLocale, and the SDK level is put back
 * in a finally block.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.compat.FontCompatBase;
import app.map.CountedLabel;
import app.ui.AppManager;

import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Exit (A4), Finnish texts (A5), toasts from the bus (A6) and old screenshots removed at start (A7). */
@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {
    /**
     * Captured when the test instance is created, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        // FontCompatBase.language is a separate static, so it is also set back to the saved
        // locale's language; otherwise a Finnish value could carry over into later tests.
        FontCompatBase.language = locale.getLanguage();
    }

    @Test
    public void exitReleasesWhatTheAppHoldsAndStopsTheService() throws Exception {
        MainActivity main = new AppLauncher().start();
        AppManager app = AppManager.instance;
        // Checked before exit, so that the isAlive check afterwards shows exit stopped a thread
        // that really was running.
        assertTrue(app.locationTracker.thread.running);
        assertTrue(shadowOf(main).clickMenuItem(R.id.exit_app));
        // Each join waits at most 2 s and returns on timeout without throwing, so a thread that
        // fails to stop shows up as a failing isAlive assertion below.
        app.locationTracker.thread.join(2000);
        app.headingTracker.sensorThread.join(2000);
        app.headingTracker.locationThread.join(2000);

        assertTrue(main.isFinishing());
        assertFalse(app.locationTracker.thread.isAlive());
        assertFalse(EventBus.getDefault().isRegistered(app));
        assertFalse(EventBus.getDefault().isRegistered(app.markerRepository));
        assertFalse(app.headingTracker.sensorThread.isAlive());
        assertFalse(app.headingTracker.locationThread.isAlive());
        assertTrue(app.disposables.isDisposed());
        // The next stopped service recorded by the shadow application must be AppService, which
        // shows that exit asked for the service to stop.
        assertEquals(AppService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void finnishDeviceShowsFinnishDrawerTitles() {
        // Set before start so the whole launch runs under the Finnish default locale;
        // restoreLocale puts the original back.
        Locale.setDefault(new Locale("fi", "FI"));
        MainActivity main = new AppLauncher().start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Koti", menu.findItem(R.id.app_billing).getTitle().toString());
        assertEquals("Asetukset", menu.findItem(R.id.settings).getTitle().toString());
    }

    @Test
    public void capturedKeyReachesTheViewsListenersBelowApi28() {
        MainActivity main = new AppLauncher().start();
        View view = main.findViewById(R.id.nav_view);
        List<KeyEvent> heard = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at 27, dispatchBeforeCallback takes its pre-28 path instead of returning
        // false at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            // List.add returns true, so this listener both records the event and reports it as
            // taken, which lets the key-down be captured.
            ViewCompat.addOnUnhandledKeyEventListener(view, (v, event) -> heard.add(event));
            // The view is put in the shared registry directly, so dispatchBeforeCallback will find
            // it.
            keyevents.UnhandledKeyDispatch.viewRegistry.add(new WeakReference<>(view));
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
            // The view itself is passed as root, so isUnder matches at once, and the key-down of A
            // is recorded in the view's own UnhandledKeyEventManager tag.
            assertTrue(keyevents.UnhandledKeyDispatch.dispatchBeforeCallback(view, down));
            // The key-up has to reach the same listener through the capture made by the key-down,
            // so heard must hold both events in order.
            assertTrue(FontCompatBase.trackKeyEvent(view, up));
            assertEquals(Arrays.asList(down, up), heard);
        } finally {
            // Restored even when an assertion fails, because SDK_INT is static and would otherwise
            // leak into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void countedLabelOnTheBusShowsAToast() {
        new AppLauncher().start();
        EventBus.getDefault().post(new CountedLabel("Saved", 0));
        // The toast is shown from work posted on the main looper, so the looper is run before the
        // toast text is read.
        AppLauncher.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldScreenshotsAreRemovedAtStartWhenTheSettingIsOn() throws Exception {
        // commit writes synchronously, so the setting is in place before the app starts and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("field_mate_ralmerel", 0).edit()
                .putBoolean("auto_remove_screenshots", true).commit();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download/Field Mate/Screenshots");
        assertTrue(dir.mkdirs());
        // 8 days in milliseconds is 8 × 24 × 60 × 60 × 1000 = 691,200,000.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        File old = new File(dir, "old.jpg");
        File fresh = new File(dir, "fresh.jpg");
        File oldPng = new File(dir, "old.png");
        // createNewFile returns false for a file that already exists, so the assertion guarantees
        // three new files.
        for (File f : new File[]{old, fresh, oldPng}) assertTrue(f.createNewFile());
        // Only old.jpg and old.png are backdated; fresh.jpg keeps the current time.
        old.setLastModified(eightDaysAgo);
        oldPng.setLastModified(eightDaysAgo);

        new AppLauncher().start();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // An equally old .png file survives, so the test expects the removal at start to touch
        // only .jpg files.
        assertTrue(oldPng.exists());
    }
}
