/*
 * Drives the map screen under Robolectric the way a user would and checks the map, preferences,
 * stores and drawn texts that result. Each test starts the app through AppLauncher and often seeds
 * preferences first. It then opens the map from the drawer, which looks up the fragment, the
 * MapView and its MapController overlay again. Input is synthesized as MotionEvents on the map,
 * its drawn controls or the timeline, with the main looper advanced past gesture timeouts. GPS
 * fixes go through the shadow LocationManager to the tracker's own looper. Work on the app's other
 * threads is awaited by polling, and results are read back from texts captured while a frame is
 * drawn.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import app.geo.FontProviderLookup;
import app.map.ClockState;
import app.map.EventFilterStore;
import app.map.LabeledImage;
import app.map.MapSources;
import app.map.Marker;
import app.map.MarkerManager;
import app.map.TrackImporter;
import app.map.dialog.LayerListView;
import app.map.dialog.ValueSliderView;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Bundle;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.ui.MapFragment;
import com.ralmerel.fieldmate.ui.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.map.HeadingTracker;
import app.map.LocationSample;
import app.map.dialog.MapController;
import app.map.dialog.SubtitleOverlayView;
import app.map.dialog.TimelineView;
import app.ui.AppManager;

/** The map screen (C1–C8), run from the drawer as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * Set by start(); fragment, mapView and controller are looked up again by each openMap call,
     * so they refer to the map opened last.
     */
    MainActivity main;
    MapFragment fragment;
    MapView mapView;
    /**
     * Not cleared by openMap, so if no MapController overlay is found it keeps the one from the
     * previous visit.
     */
    MapController controller;

    /** A canvas that keeps the texts drawn on it. */
    static final class Recorder extends Canvas {
        /**
         * Texts in the order they are drawn; only texts passed through the String overload below
         * are recorded.
         */
        final List<String> texts = new ArrayList<>();

        Recorder(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // Still paints the text, so the bitmap holds the same frame a real draw would.
            super.drawText(text, x, y, paint);
        }
    }

    @Before
    public void newStore() {
        // Runs before every test so a purchase added by one test, as in
        // tipFourGreetsASubscriberOnTheMap, doesn't turn a later run into a subscriber.
        BillingClient.resetForTest();
    }

    void start() {
        main = new AppLauncher().start();
    }

    SharedPreferences prefs() {
        // The app singleton's preferences; values edited before openMap are the ones the map
        // fragment reads when it is created.
        return AppManager.instance.prefs;
    }

    /** Drawer → Map. */
    void openMap() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Returns true only when the drawer finds and handles the item, so a missing menu entry
        // fails here rather than later.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.field_markers, 0));
        // Lets the navigation transaction run so the map fragment exists and is laid out before it
        // is looked up.
        AppLauncher.idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the destination now shown, i.e. the map.
        fragment = (MapFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Relies on the map view being the first child of the fragment's root LinearLayout.
        mapView = (MapView) ((LinearLayout) fragment.getView()).getChildAt(0);
        // The controller is found by type rather than position, although the first test also
        // checks that it sits at index 0.
        for (Overlay o : mapView.getOverlays()) if (o instanceof MapController) controller = (MapController) o;
    }

    /** Draws the map as a frame would and returns the texts on it. */
    List<String> frame() {
        // The bitmap takes the view's size, so the map must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        Recorder canvas = new Recorder(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        mapView.draw(canvas);
        return canvas.texts;
    }

    static void idleFor(long ms) {
        // Advances only the main looper's clock and runs the messages that fall due; the tracker's
        // location looper and other threads are not moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View view, int action, float x, float y, long down) {
        // Every event of one gesture shares the same down time, which is how gesture detectors tie
        // a move or up to its down.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger down and up at one point, then the wait that confirms a single tap. */
    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        // 50 ms between down and up stays well under the long-press timeout, so the gesture stays
        // a tap.
        idleFor(50);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        // 400 ms passes the 300 ms double-tap window, so a GestureDetector delivers
        // onSingleTapConfirmed instead of waiting for a second tap.
        idleFor(400);
    }

    @Test
    public void mapOpensAtTheStoredViewWithItsOverlaysAndTimeline() {
        start();
        // Kept so the end of the test can show that opening the map raised no new dialog.
        AlertDialog before = AppLauncher.latestDialog();
        // As the Saved Maps screen and an earlier visit leave them.
        prefs().edit().putString("start_map_with_location_position", "60.170000,24.940000").putFloat("map_zoom", 12f)
                .putFloat("map_rotation", 30f).putString("map_tile_source", "Open Street Map")
                .putBoolean("show_timeline", true).apply();
        openMap();

        // The stored position is a "lat,lon" string; the map centre comes from it to within 1e-4
        // degrees.
        assertEquals(60.17, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(24.94, mapView.getMapCenter().getLongitude(), 1e-4);
        assertEquals(12.0, mapView.getZoomLevelDouble(), 1e-9);
        assertEquals(30f, mapView.getMapOrientation(), 0f);
        assertEquals("Open Street Map", mapView.getTileProvider().getTileSource().name());
        // With a stored start position the map starts fixed rather than following the GPS
        // position.
        assertFalse(controller.followLocation);
        List<Overlay> overlays = mapView.getOverlays();
        // Overlays draw in list order and osmdroid hands touches to the last first, so the
        // controller is drawn under the others and asked last about touches.
        assertTrue(overlays.get(0) == controller);
        assertTrue(overlays.get(1) instanceof CopyrightOverlay);
        assertTrue(overlays.get(2) instanceof SubtitleOverlayView);
        assertTrue(overlays.get(3) instanceof RotationGestureOverlay);
        TimelineView timeline = fragment.timelineView;
        assertEquals(View.VISIBLE, timeline.getVisibility());
        // The map is about five timeline heights tall, within 5 px; a 100 px timeline, for
        // example, goes with a 495 to 505 px map.
        assertEquals(5 * timeline.getHeight(), mapView.getHeight(), 5);

        List<String> texts = frame();
        // The list of texts serves as the failure message, so a miss shows what was drawn.
        assertTrue(texts.toString(), texts.contains("© OpenStreetMap contributors"));
        assertTrue(texts.contains("Events"));
        // The control rectangles get their size only while drawing, which is why frame() runs
        // first; tapControl relies on the same thing.
        assertTrue(controller.options.measureRect.width() > 0);
        // No tip without a subscription.
        assertTrue(AppLauncher.latestDialog() == before);
    }

    @Test
    public void leavingTheMapKeepsItsViewForTheNextVisit() {
        start();
        prefs().edit().putString("start_map_with_location_position", "60.170000,24.940000").putFloat("map_zoom", 12f)
                .putFloat("map_rotation", 30f).apply();
        openMap();
        // Drag the map, leave for Home and come back: the same view, now following the position.
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 100, down);
        for (int i = 1; i <= 5; i++) touch(mapView, MotionEvent.ACTION_MOVE, 100 + 12 * i, 100 + 16 * i, down);
        touch(mapView, MotionEvent.ACTION_UP, 160, 180, down);
        AppLauncher.idle();
        IGeoPoint dragged = mapView.getMapCenter();
        // The drag must have moved the centre by more than 0.005 degrees of latitude before
        // leaving the screen means anything.
        assertTrue(Math.abs(dragged.getLatitude() - 60.17) > 5e-3);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Going to the billing screen takes the map fragment off screen, so its view is saved.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.app_billing, 0));
        AppLauncher.idle();
        openMap();
        assertEquals(dragged.getLatitude(), mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(dragged.getLongitude(), mapView.getMapCenter().getLongitude(), 1e-3);
        assertEquals(12.0, mapView.getZoomLevelDouble(), 1e-9);
        assertEquals(30f, mapView.getMapOrientation(), 0f);
        // Unlike the first visit, coming back leaves the map following the position while it keeps
        // the dragged centre, zoom and rotation.
        assertTrue(controller.followLocation);
    }

    /**
     * Builds a GPS fix with the given position and accuracy, an altitude of 12 m, a speed of 1.5
     * m/s and a "satellites" extra of 9, all of which the info overlay later shows.
     */
    static Location fix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setAltitude(12);
        fix.setSpeed(1.5f);
        // Wall-clock time of now; callers that need a later fix add 2000 ms to it and to the
        // elapsed-realtime clock.
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 9);
        fix.setExtras(extras);
        return fix;
    }

    /** The GPS receiver reports a fix; the tracker's thread takes it. */
    static void deliver(Location fix) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow queues the fix for listeners on the looper they registered with, here the
        // tracker's location thread.
        shadowOf(lm).simulateLocation(fix);
        // That thread's looper is idled first so the listener runs; only then is the main looper
        // idled for whatever the listener posted back.
        shadowOf(AppManager.instance.headingTracker.locationThread.getLooper()).idle();
        AppLauncher.idle();
    }

    static List<Integer> events() {
        List<Integer> codes = new ArrayList<>();
        // Collects the index code of each LocationSample on the map bus, such as 100 after the
        // first fix and 101 once accuracy is lost or GPS is turned off.
        for (Object o : AppManager.instance.mapBus.getValues(true)) codes.add(((LocationSample) o).index);
        return codes;
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void liveGpsAndHeadingShowOnTheMap() {
        // The sensors are added before start so they are already present when the heading tracker
        // looks for them.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors()).addSensor(gravity);
        shadowOf(sensors()).addSensor(magnetic);
        start();
        prefs().edit().putBoolean("show_gps_info", true).apply();
        openMap();
        HeadingTracker tracker = AppManager.instance.headingTracker;
        assertTrue(controller.followLocation);
        // Before any fix the first text drawn is "No GPS fix".
        assertEquals(Arrays.asList("No GPS fix"), frame().subList(0, 1));

        deliver(fix(60.2, 24.9, 5f));
        assertEquals(Arrays.asList(100), events());
        // Slot 10000 of the session bus holds the latitude of the latest fix; 0 is the default if
        // it is absent.
        assertEquals(60.2, AppManager.instance.sessionBus.getDouble(10000, 0), 1e-9);

        // An upright device facing east.
        for (int i = 0; i < 35; i++) {
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0f, 9.81f, 0f}).build());
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{-20f, -40f, 0f}).build());
        }
        assertEquals(90f, tracker.lastAzimuth, 0f);

        List<String> texts = frame();
        // 1.5 m/s × 3.6 gives the 5.4 km/h shown, the 5 m accuracy is printed with two decimals,
        // and the coordinates with six.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Latitude: 60.200000", "Longitude: 24.900000",
                "Accuracy: 5.00 m", "Speed: 5.4 km/h", "Satellites: 9")));
        // The map follows the position, and the arrow on it points east.
        AppLauncher.idle();
        assertEquals(60.2, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(24.9, mapView.getMapCenter().getLongitude(), 1e-4);
        Bitmap shown = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(shown));
        // The fix's pixel position; the arrow is then probed 20 px to the right, where it is
        // amber, and 20 px above, where it isn't.
        Point at = mapView.getProjection().toPixels(new GeoPoint(60.2, 24.9), null);
        int amber = ContextCompat.getColor(main, R.color.rmap_my_location);
        assertEquals(amber, shown.getPixel(at.x + 20, at.y));
        assertTrue(shown.getPixel(at.x, at.y - 20) != amber);

        // The receiver loses the fix.
        Location lost = fix(60.2001, 24.9, 5f);
        // A fix without accuracy is what the app treats as a lost fix, though its position still
        // reaches the info overlay.
        lost.removeAccuracy();
        // Both the fix time and its elapsed-realtime are moved 2 s on, and the main looper clock
        // with them, so this fix comes after the first.
        lost.setTime(lost.getTime() + 2000);
        lost.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 2_000_000_000L);
        idleFor(2000);
        deliver(lost);
        // Losing the fix adds event 101 after 100, and the shown latitude still updates to
        // 60.200100.
        assertEquals(Arrays.asList(100, 101), events());
        assertTrue(frame().contains("Latitude: 60.200100"));

        // Imperial units, as the activity reads them when it attaches: the speed in miles an hour.
        prefs().edit().putBoolean("imperial_units", true).apply();
        AppManager.instance.attachActivity(main);
        // frame() runs twice, the first only for the failure message; 1.5 m/s is 3.355 mph, shown
        // rounded to 3.4.
        assertTrue(frame().toString(), frame().contains("Speed: 3.4 mph"));
    }

    @Test
    public void gpsTurnedOffEndsTheFixAndIsWarnedOf() throws Exception {
        start();
        prefs().edit().putBoolean("show_gps_info", true).apply();
        openMap();
        deliver(fix(60.2, 24.9, 5f));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off is reported to the tracker on its own looper, which is
        // idled next.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(AppManager.instance.headingTracker.locationThread.getLooper()).idle();
        AppLauncher.idle();
        // Disabling GPS ends the fix with event 101, just as a lost accuracy does.
        assertEquals(Arrays.asList(100, 101), events());
        assertTrue(frame().contains("No GPS fix"));

        // Back on the map with GPS still off: the warning banner.
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.app_billing, 0));
        AppLauncher.idle();
        openMap();
        // The banner comes from the app's banner queue, so it is polled for rather than checked
        // once.
        assertTrue(until(() -> banner(frame(), "GPS is disabled. Enable GPS in Android settings to get route updates") != null));
    }

    @Test
    public void listenersOfTheGpsStoresAreToldOfNewValues() {
        start();
        openMap();
        int[] told = new int[2];
        // Counters live in an array because a lambda can only capture effectively final locals.
        AppManager.instance.mapBus.addListener(() -> told[0]++);
        AppManager.instance.sessionBus.addListener(() -> told[1]++);
        deliver(fix(60.2, 24.9, 5f));
        assertTrue(told[0] > 0);
        // A single fix notifies the session bus at least six times, and the map bus at least once.
        assertTrue(told[1] >= 6);
        assertEquals(Arrays.asList(100), events());
    }

    /** Frames the map so its controls have their places, then taps the one given. */
    void tapControl(RectF control) {
        // A frame is drawn first so the control rectangles hold their current places before the
        // tap lands at a centre.
        frame();
        tap(mapView, control.centerX(), control.centerY());
    }

    static void choose(AlertDialog list, int row) {
        shadowOf(list).clickOnItem(row);
        // Idling lets the click handler run and any dialog it opens be shown before the caller
        // reads latestDialog.
        AppLauncher.idle();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static List<String> rows(AlertDialog list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            Object item = list.getListView().getAdapter().getItem(i);
            // LabeledImage rows are read by their label, other adapter items by toString.
            rows.add(item instanceof LabeledImage ? ((LabeledImage) item).label : item.toString());
        }
        return rows;
    }

    /** Lets the app's own threads (Rx io, timers, the banner queue) work until the condition holds, 6 s at most. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Sleeps in real time because the work runs on threads Robolectric doesn't pause; each
        // round also idles the main looper so results posted back get handled.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            AppLauncher.idle();
            if (condition.getAsBoolean()) return true;
        }
        // After 6 s without success it gives up with false, which every caller asserts against.
        return false;
    }

    static String banner(List<String> texts, String start) {
        // Pieces are joined with no separator, so a banner drawn as several pieces still matches
        // by its start; for example "GPS is disabled." and " Enable GPS…" join into one string.
        String all = String.join("", texts);
        int at = all.indexOf(start);
        // Null when the start text isn't drawn, else the text from the match to the end of
        // everything drawn.
        return at < 0 ? null : all.substring(at);
    }

    Object tileFilter() {
        // Reads osmdroid's private colour filter of the tiles overlay: TilesOverlay.INVERT_COLORS
        // when inverted, null when normal.
        return ReflectionHelpers.getField(mapView.getOverlayManager().getTilesOverlay(), "currentColorFilter");
    }

    AlertDialog settings() {
        // The select control opens the map's Settings menu; each call draws a frame and opens a
        // fresh menu, since choosing a row closes the last one.
        tapControl(controller.options.selectRect);
        AlertDialog menu = AppLauncher.latestDialog();
        assertEquals("Settings", title(menu));
        return menu;
    }

    @Test
    public void bannersWarnThatTheNetworkIsOffAndGiveWayToTheNext() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the connectivity shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        openMap();
        assertTrue(until(() -> banner(frame(), "Network is disabled. Enable network in Android settings to load map tiles") != null));
        Bitmap shown = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(shown));
        // While the network banner is up, the top-left pixel has the same colour as the location
        // marker.
        assertEquals(ContextCompat.getColor(main, R.color.rmap_my_location), shown.getPixel(4, 4));

        // Search → Find Location while offline: the next banner takes the top at once.
        tapControl(controller.options.addPointRect);
        AlertDialog search = AppLauncher.latestDialog();
        assertEquals("Search", title(search));
        choose(search, 0);
        // The new banner replaces the network one at once rather than waiting behind it.
        assertTrue(until(() -> banner(frame(), "Network is disabled.") == null));
        assertTrue(banner(frame(), "Enable network to find locations") != null);
        // It goes when its 3.5 s are up.
        assertTrue(until(() -> banner(frame(), "Enable network to find locations") == null));
    }

    @Test
    public void timelineTapPinchDoubleTapAndLongPress() throws Exception {
        start();
        prefs().edit().putBoolean("show_timeline", true).apply();
        openMap();
        TimelineView timeline = fragment.timelineView;
        ClockState clock = AppManager.instance.timelineClock;
        // An enabled clock means the timeline is live; tapping a time turns that off.
        assertTrue(clock.isEnabled());
        float w = timeline.getWidth();
        float h = timeline.getHeight();

        // Tap a time: the map shows that moment.
        shadowOf(mapView).clearWasInvalidated();
        long down = SystemClock.uptimeMillis();
        touch(timeline, MotionEvent.ACTION_DOWN, w / 4, h / 2, down);
        touch(timeline, MotionEvent.ACTION_UP, w / 4, h / 2, down);
        AppLauncher.idle();
        assertFalse(clock.isEnabled());
        // The timeline spans one period ending at timelineTime, so x = w/4 is three quarters of a
        // period back; with 300000 ms that is 225000 ms before the right edge, within 1 s.
        assertEquals(timeline.timelineTime - timeline.timelinePeriod * 3 / 4, clock.getTime(), 1000);
        assertTrue(shadowOf(mapView).wasInvalidated());
        // Waits out the double-tap window so the next gesture isn't taken as a second tap.
        idleFor(400);

        // Spread two fingers: a shorter period.
        pinch(timeline, w / 2, h / 2, 20, 120);
        // Spreading the fingers from 40 to 240 px apart must bring the period under 300000 ms, the
        // five-minute default.
        assertTrue(timeline.timelinePeriod < 300000L);

        // Double tap → Reset zoom? → Yes: five minutes again.
        down = SystemClock.uptimeMillis();
        touch(timeline, MotionEvent.ACTION_DOWN, w / 2, h / 2, down);
        touch(timeline, MotionEvent.ACTION_UP, w / 2, h / 2, down);
        // The second tap comes 100 ms after the first, inside the double-tap window.
        idleFor(100);
        down = SystemClock.uptimeMillis();
        touch(timeline, MotionEvent.ACTION_DOWN, w / 2, h / 2, down);
        touch(timeline, MotionEvent.ACTION_UP, w / 2, h / 2, down);
        AppLauncher.idle();
        AlertDialog reset = AppLauncher.latestDialog();
        assertEquals("Reset zoom?", ShellTest.message(reset));
        AppLauncher.click(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals(300000L, timeline.timelinePeriod);
        idleFor(400);

        // Long press on the handle: live again.
        assertFalse(clock.isEnabled());
        down = SystemClock.uptimeMillis();
        // The handle sits at the right edge, 2 px in.
        touch(timeline, MotionEvent.ACTION_DOWN, w - 2, h / 2, down);
        // 700 ms with the finger down exceeds the long-press timeout.
        idleFor(700);
        touch(timeline, MotionEvent.ACTION_UP, w - 2, h / 2, down);
        AppLauncher.idle();
        assertTrue(clock.isEnabled());

        // Holding a finger at the left edge scrolls back in time.
        long right = timeline.timelineTime;
        down = SystemClock.uptimeMillis();
        touch(timeline, MotionEvent.ACTION_DOWN, 1, h / 2, down);
        // Scrolling repeats on a timer while the finger stays down, so it is polled.
        assertTrue(until(() -> timeline.timelineTime < right - 60000L));
        // While scrolling, the clock tracks the timeline's left edge, one full period before
        // timelineTime.
        assertEquals(timeline.timelineTime - timeline.timelinePeriod, clock.getTime(), 1000);
        touch(timeline, MotionEvent.ACTION_UP, 1, h / 2, down);
        AppLauncher.idle();
    }

    /**
     * Sends 13 events: first finger down, second down, nine moves, second up, first up. The two
     * fingers sit on one line, half a spread either side of the centre.
     */
    static void pinch(View view, float cx, float cy, float from, float to) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // With from = 20 and to = 120 the step is 10, so the half-spread grows 20, 30 … 120 and
        // the finger gap from 40 to 240 px.
        float step = (to - from) / 10;
        for (int k = 0; k <= 12; k++) {
            // Capped at step 10 so the two up events keep the final spread.
            float half = from + step * Math.min(k, 10);
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = cx + (i == 0 ? -half : half);
                coords[i].y = cy;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            int action;
            int count = 2;
            if (k == 0) {
                action = MotionEvent.ACTION_DOWN;
                // Only pointer 0 is down, so only the first of the two coordinates, the left
                // finger, is sent.
                count = 1;
            } else if (k == 1) {
                // The pointer index, 1, is packed into the action so the second finger is reported
                // as the one going down.
                action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else if (k == 11) {
                action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else if (k == 12) {
                action = MotionEvent.ACTION_UP;
                // The last event carries one pointer again, pointer 0, after pointer 1 has gone
                // up.
                count = 1;
            } else {
                action = MotionEvent.ACTION_MOVE;
            }
            // Events are 20 ms apart, matching the idleFor(20) after each one.
            MotionEvent e = MotionEvent.obtain(down, down + k * 20, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            idleFor(20);
        }
    }

    @Test
    public void eventsTabFiltersEventTypes() {
        start();
        openMap();
        EventFilterStore store = AppManager.instance.eventFilterStore;
        tapControl(controller.options.eventsRect);
        AlertDialog dialog = AppLauncher.latestDialog();
        assertEquals("Events", title(dialog));
        ListView list = AppLauncher.find(dialog.getWindow().getDecorView(), LayerListView.class);
        // The dialog's list isn't laid out in this environment, so it is measured and laid out by
        // hand; its rows exist as children only after that.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 300, 5000);
        View first = list.getChildAt(0);
        assertEquals("GPS Fix Acquired", ((TextView) first.findViewById(R.id.event_text)).getText().toString());
        ((CheckBox) first.findViewById(R.id.event_checkbox)).performClick();
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, store.filters.get(100));
        assertEquals(Boolean.FALSE, store.filters.get(101));
        // A new store on the same database reads the same value back, so the choice was saved.
        assertEquals(Boolean.TRUE, new EventFilterStore(store.database).filters.get(100));

        // Check All, then Done: every type shown again.
        tapControl(controller.options.eventsRect);
        dialog = AppLauncher.latestDialog();
        findButton(dialog.getWindow().getDecorView(), "Check All").performClick();
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Check All leaves no type TRUE, so TRUE marks a type whose box is clear.
        assertFalse(store.filters.containsValue(Boolean.TRUE));
    }

    static Button findButton(View root, String text) {
        // Depth-first search in child order; the first button whose text matches wins, and null
        // means none did.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsMenuRowsChangeTheMap() throws Exception {
        start();
        SqlTileWriter cache = new SqlTileWriter();
        // Tile index for zoom 15, x 3, y 4.
        long tile = MapTileIndex.getTileIndex(15, 3, 4);
        // A cached tile for the Google hybrid source, with an expiry of Long.MAX_VALUE, so it can
        // only be gone later because the app removed it.
        cache.saveFile(MapSources.googleMapsHybrid, tile, new ByteArrayInputStream(new byte[]{1, 2, 3}), Long.MAX_VALUE);
        assertTrue(cache.exists(MapSources.googleMapsHybrid, tile));
        openMap();

        AlertDialog menu = settings();
        assertEquals(Arrays.asList("Invert Background Colors", "Select Map Type", "Select Measurement Color",
                "Select Area Unit", "Select Distance Unit", "Set GPS Accuracy", "Show GPS Accuracy Circle",
                "Show GPS Info", "Show Timeline", "Show Route Distance", "Take Screenshot"), rows(menu));
        choose(menu, 0);
        // The first row inverts the tile colours and stores the choice; its label then turns to
        // "Normalize Background Colors", and choosing it again clears the filter.
        assertTrue(tileFilter() == TilesOverlay.INVERT_COLORS);
        assertTrue(prefs().getBoolean("invert_outdoor_colors", false));
        assertEquals("Normalize Background Colors", rows(settings()).get(0));
        choose(AppLauncher.latestDialog(), 0);
        assertNull(tileFilter());

        // Map type: OpenStreetMap, with the cached tiles of the old source gone.
        choose(settings(), 1);
        AlertDialog type = AppLauncher.latestDialog();
        assertEquals("Select Map Type", title(type));
        Spinner spinner = AppLauncher.find(type.getWindow().getDecorView(), Spinner.class);
        assertEquals("Google Maps Hybrid", spinner.getSelectedItem());
        // Entry 3 of the spinner is Open Street Map, as the next assertions show.
        spinner.setSelection(3);
        AppLauncher.click(type, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Open Street Map", mapView.getTileProvider().getTileSource().name());
        assertEquals("Open Street Map", prefs().getString("map_tile_source", ""));
        // Switching map type removes the cached tiles of the source left behind.
        assertFalse(cache.exists(MapSources.googleMapsHybrid, tile));

        // Measurement colour: blue.
        choose(settings(), 2);
        AlertDialog color = AppLauncher.latestDialog();
        AppLauncher.find(color.getWindow().getDecorView(), Spinner.class).setSelection(2);
        AppLauncher.click(color, DialogInterface.BUTTON_POSITIVE);
        // Spinner entry 2 stores opaque blue, 0xFF0000FF in ARGB, in both the preferences and the
        // controller.
        assertEquals(0xFF0000FF, prefs().getInt("marker_color", 0));
        assertEquals(0xFF0000FF, controller.markerColor);

        // Area unit: hectares; distance unit: kilometres.
        choose(settings(), 3);
        AlertDialog area = AppLauncher.latestDialog();
        ((RadioButton) area.findViewById(R.id.rb_area_decimal)).performClick();
        AppLauncher.click(area, DialogInterface.BUTTON_POSITIVE);
        // The radio buttons store codes 4 and 5, which the unit lookup and the preferences both
        // keep.
        assertEquals(4, FontProviderLookup.areaUnit);
        assertEquals(4, prefs().getInt("area_unit", 0));
        choose(settings(), 4);
        AlertDialog distance = AppLauncher.latestDialog();
        ((RadioButton) distance.findViewById(R.id.rb_unit_kilo)).performClick();
        AppLauncher.click(distance, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, FontProviderLookup.distanceUnit);
        assertEquals(5, prefs().getInt("distance_unit", 0));

        // GPS accuracy: the slider's middle.
        choose(settings(), 5);
        AlertDialog accuracy = AppLauncher.latestDialog();
        ValueSliderView slider = AppLauncher.find(accuracy.getWindow().getDecorView(), ValueSliderView.class);
        // Measured, laid out and drawn first so the slider knows its geometry before it is
        // touched; the height is kept at least 1 because createBitmap rejects 0.
        slider.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        slider.layout(0, 0, 300, slider.getMeasuredHeight());
        slider.draw(new Canvas(Bitmap.createBitmap(300, Math.max(1, slider.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
        long down = SystemClock.uptimeMillis();
        // A tap at x = 140 on a 300 px slider lands near its middle.
        touch(slider, MotionEvent.ACTION_DOWN, 140, 5, down);
        touch(slider, MotionEvent.ACTION_UP, 140, 5, down);
        AppLauncher.click(accuracy, DialogInterface.BUTTON_POSITIVE);
        int meters = prefs().getInt("gps_accuracy_meters", 25);
        // The value must differ from the default of 25 and lie between 5 and 500; it is printed on
        // failure.
        assertTrue(String.valueOf(meters), meters > 5 && meters < 500 && meters != 25);
        assertEquals(meters, controller.options.gpsAccuracyMeters);

        // The four show/hide rows.
        for (int row = 6; row <= 9; row++) choose(settings(), row);
        assertTrue(prefs().getBoolean("show_gps_accuracy_radius", false));
        assertTrue(prefs().getBoolean("show_gps_info", false));
        assertTrue(prefs().getBoolean("show_timeline", false));
        assertTrue(prefs().getBoolean("show_gps_route_distance", false));
        assertEquals(View.VISIBLE, fragment.timelineView.getVisibility());
        List<String> texts = frame();
        assertTrue(texts.toString(), texts.contains("No GPS fix"));
        // The route reads in kilometres because the distance unit was set to kilometres above.
        assertTrue(texts.toString(), texts.contains("ROUTE: 0.00 km"));
        assertEquals(Arrays.asList("Hide GPS Accuracy Circle", "Hide GPS Info", "Hide Timeline", "Hide Route Distance"),
                rows(settings()).subList(6, 10));
        // Row 8 now reads "Hide Timeline", and choosing it hides the timeline view.
        choose(AppLauncher.latestDialog(), 8);
        assertEquals(View.GONE, fragment.timelineView.getVisibility());
    }

    @Test
    public void resetRouteKeepsOnlyTheLastFix() throws Exception {
        start();
        prefs().edit().putBoolean("show_gps_route_distance", true).apply();
        openMap();
        HeadingTracker tracker = AppManager.instance.headingTracker;
        deliver(fix(60.2, 24.9, 5f));
        int before = tracker.fixes.size();
        // 0.0009 degrees of latitude north of the first fix, about 111.4 km per degree at this
        // latitude, gives the 100.27 m route checked below.
        Location last = fix(60.2009, 24.9, 5f);
        last.setTime(last.getTime() + 2000);
        last.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 2_000_000_000L);
        idleFor(2000);
        deliver(last);
        assertEquals(before + 1, tracker.fixes.size());
        assertTrue(frame().toString(), frame().contains("ROUTE: 100.27 m"));

        // The map glides to the new position before the user reaches for the button.
        idleFor(1500);
        tapControl(controller.options.measureRect);
        AlertDialog tools = AppLauncher.latestDialog();
        assertEquals("Tools", title(tools));
        // Row 7 of the Tools list is Reset Route.
        assertEquals("Reset Route", rows(tools).get(7));
        choose(tools, 7);
        // Waits until the map bus holds a sample again; after the reset exactly one remains, the
        // last fix recorded as event 100 with its own time.
        assertTrue(until(() -> !events().isEmpty()));
        assertEquals(1, tracker.fixes.size());
        assertEquals(last.getLatitude(), tracker.fixes.get(0).getLatitude(), 0);
        List samples = AppManager.instance.mapBus.getValues(true);
        assertEquals(1, samples.size());
        assertEquals(100, ((LocationSample) samples.get(0)).index);
        assertEquals(last.getTime(), ((LocationSample) samples.get(0)).timeMillis);
        assertTrue(frame().contains("ROUTE: 0.00 m"));
    }

    /**
     * Geocoder answers fed by the run. Robolectric's ShadowGeocoder answers only the short listener
     * form, which the blocking getFromLocationName(name, max) the app calls never reaches on SDK 35
     * (it waits 15 s for the location service and fails); this answers the form it does reach.
     */
    @Implements(Geocoder.class)
    public static class GeocoderResults {
        /**
         * Static, so the list lasts across tests; findLocationByCoordinatesOrAddress sets it
         * before each address search.
         */
        static List<Address> results = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present on the device.
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            // Answers with at most max results, taken from the front of the list.
            listener.onGeocode(results.subList(0, Math.min(max, results.size())));
        }
    }

    /**
     * Search, then Find Location, then the query typed and confirmed with OK.
     */
    void find(String query) {
        tapControl(controller.options.addPointRect);
        choose(AppLauncher.latestDialog(), 0);
        AlertDialog dialog = AppLauncher.latestDialog();
        assertEquals("Find Location", title(dialog));
        ((EditText) dialog.findViewById(R.id.et_address)).setText(query);
        AppLauncher.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    @Config(shadows = GeocoderResults.class)
    public void findLocationByCoordinatesOrAddress() throws Exception {
        start();
        openMap();
        find("48.8584, 2.2945");
        assertEquals(48.8584, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(2.2945, mapView.getMapCenter().getLongitude(), 1e-4);
        // A coordinate search centres at zoom 15 and stops the map from following the position.
        assertEquals(15.0, mapView.getZoomLevelDouble(), 1e-9);
        assertFalse(controller.followLocation);
        assertTrue(banner(frame(), "Moved to coordinates") != null);

        Address cathedral = new Address(Locale.US);
        cathedral.setAddressLine(0, "Unioninkatu 29, Helsinki");
        cathedral.setLatitude(60.1704);
        cathedral.setLongitude(24.9522);
        // A result without an address line is passed over.
        GeocoderResults.results = Arrays.asList(new Address(Locale.US), cathedral);
        find("Helsinki Cathedral");
        AlertDialog addresses = AppLauncher.latestDialog();
        assertEquals("Select Address", title(addresses));
        assertEquals(Arrays.asList("Unioninkatu 29, Helsinki"), rows(addresses));
        choose(addresses, 0);
        assertEquals(60.1704, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(24.9522, mapView.getMapCenter().getLongitude(), 1e-4);
        // An address chosen from the list centres at zoom 17.
        assertEquals(17.0, mapView.getZoomLevelDouble(), 1e-9);
        assertTrue(banner(frame(), "Moved to location") != null);

        GeocoderResults.results = new ArrayList<>();
        find("Nowhere at all");
        // An empty result list shows a banner and no list.
        assertTrue(banner(frame(), "No addresses found") != null);
    }

    @Test
    public void findMapMarkingZoomsToIt() {
        start();
        openMap();
        // Nothing marked yet.
        tapControl(controller.options.addPointRect);
        choose(AppLauncher.latestDialog(), 1);
        assertTrue(banner(frame(), "No map markings added") != null);

        MarkerManager markers = AppManager.instance.markerRepository;
        // Markers are added to the file the session last used, the one the map shows.
        int file = markers.session.lastFileId;
        // Four corners of a small rectangle form an area marker of type 3; the well below, of type
        // 0 with one position, is a point marker.
        TrackImporter field = new TrackImporter(0);
        field.points.add(new GeoPoint(61.0, 25.0));
        field.points.add(new GeoPoint(61.0, 25.01));
        field.points.add(new GeoPoint(61.005, 25.01));
        field.points.add(new GeoPoint(61.005, 25.0));
        markers.database.addMarker(file, new Marker("field-1", 3, field, "North field", "", 0, false));
        markers.database.addMarker(file, new Marker("well-1", 0, 60.5, 24.5, "Well", "", false));

        tapControl(controller.options.addPointRect);
        AlertDialog search = AppLauncher.latestDialog();
        assertEquals(Arrays.asList("Find Location", "Find Map Marking"), rows(search));
        choose(search, 1);
        AlertDialog types = AppLauncher.latestDialog();
        assertEquals("Select Type", title(types));
        assertEquals(Arrays.asList("Markers", "Areas"), rows(types));
        choose(types, 1);
        AlertDialog areas = AppLauncher.latestDialog();
        assertEquals("Areas", title(areas));
        assertTrue(rows(areas).toString(), rows(areas).get(0).startsWith("North field ("));
        choose(areas, 0);
        // The map centres on the middle of the area's bounds: (61.0 + 61.005) / 2 = 61.0025 and
        // (25.0 + 25.01) / 2 = 25.005.
        assertEquals(61.0025, mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(25.005, mapView.getMapCenter().getLongitude(), 1e-3);
        assertTrue(mapView.getZoomLevelDouble() > 12);

        // Search, Find Map Marking, Markers, and then the first marker, the well.
        tapControl(controller.options.addPointRect);
        choose(AppLauncher.latestDialog(), 1);
        choose(AppLauncher.latestDialog(), 0);
        choose(AppLauncher.latestDialog(), 0);
        assertEquals(60.5, mapView.getMapCenter().getLatitude(), 1e-5);
        assertEquals(17.0, mapView.getZoomLevelDouble(), 1e-9);
    }

    @Test
    public void tipFourGreetsASubscriberOnTheMap() throws Exception {
        // An acknowledged, purchased subscription, so the app starts as a subscriber.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"monthly_with_trial\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t\",\"acknowledged\":true}", ""));
        start();
        AlertDialog before = AppLauncher.latestDialog();
        openMap();
        AlertDialog tip = AppLauncher.latestDialog();
        // A new dialog, the tip, appears on opening the map.
        assertTrue(tip != before);
        List<String> texts = new ArrayList<>();
        StartTest.texts(tip.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Tip about markers."));
    }

    /** C10: the map's Settings menu → Take Screenshot: the map as shown in a .jpg, the banner, the share chooser. */
    @Test
    public void mapScreenshotIsSavedSharedAndRemovable() throws Exception {
        new MarkersTest().forgetOldRuns();
        start();
        openMap();
        // Row 10 of the map's Settings menu is Take Screenshot.
        choose(settings(), 10);
        // Storage path 1 is the folder the screenshot is written to, which the shared Uri shows to
        // be Screenshots.
        File[] shots = new File(AppManager.instance.storage.getPath(1)).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().endsWith(".jpg"));
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        // The saved image has the map view's exact size.
        assertEquals(mapView.getWidth(), shot.getWidth());
        assertEquals(mapView.getHeight(), shot.getHeight());
        assertTrue(until(() -> banner(frame(), "Screen captured") != null));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share screenshot", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the share intent, whose stream is a content Uri from the app's file
        // provider.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralmerel.fieldmate.provider", shared.getAuthority());
        assertTrue(shared.getPath(), shared.getPath().endsWith("/Screenshots/" + shots[0].getName()));

        SettingsFragment settings = SettingsTest.openSettings(main);
        SettingsTest.tap(settings, "remove_screenshots");
        // Confirming the removal deletes the saved file.
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(shots[0].exists());
    }

    /** I1: with performance optimization on, the map holds the markings within 50 km of its centre. */
    @Test
    @Config(shadows = GeocoderResults.class)
    public void performanceOptimizationKeepsToFiftyKilometresOfTheCentre() throws Exception {
        start();
        MarkerManager markers = AppManager.instance.markerRepository;
        // The gate sits at the map centre; the tower is well beyond 50 km from it.
        markers.database.addMarker(markers.session.lastFileId, new Marker("gate-1", 0, 60.17, 24.94, "Gate", "", false));
        markers.database.addMarker(markers.session.lastFileId, new Marker("tower-1", 0, 61.5, 23.76, "Tower", "", false));
        prefs().edit().putBoolean("performance_optimization", true).putString("start_map_with_location_position", "60.170000,24.940000")
                .putFloat("map_zoom", 7f).apply();
        openMap();
        // A frame is drawn before the check so the map has loaded the markings near its centre.
        frame();
        assertEquals(1, markers.markers.size());
        assertEquals("gate-1", ((Marker) markers.markers.get(0)).name);
        Point gate = mapView.getProjection().toPixels(new GeoPoint(60.17, 24.94), null);
        // A tap on the gate's pixel opens its menu, titled with its name; the negative button
        // closes it.
        tap(mapView, gate.x, gate.y);
        AlertDialog menu = AppLauncher.latestDialog();
        assertTrue(title(menu), title(menu).endsWith("Gate"));
        AppLauncher.click(menu, DialogInterface.BUTTON_NEGATIVE);

        // A long press some 90 km west of the centre adds nothing and says why.
        long down = SystemClock.uptimeMillis();
        // At zoom 7, x = 10 on the vertical middle is far enough west of the centre to fall
        // outside 50 km.
        touch(mapView, MotionEvent.ACTION_DOWN, 10, mapView.getHeight() / 2f, down);
        idleFor(700);
        touch(mapView, MotionEvent.ACTION_UP, 10, mapView.getHeight() / 2f, down);
        idleFor(400);
        // No dialog opened, so the long press added nothing.
        assertTrue(AppLauncher.latestDialog() == menu);
        assertTrue(until(() -> banner(frame(), "Performance optimization setting enabled. Modifications limited to radius of 50 km from center screen coordinates") != null));

        // Found 150 km north: the tower is there, the gate no more.
        find("61.5, 23.76");
        frame();
        assertEquals(1, markers.markers.size());
        assertEquals("tower-1", ((Marker) markers.markers.get(0)).name);
    }
}
