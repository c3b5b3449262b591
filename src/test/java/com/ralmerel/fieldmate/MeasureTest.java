package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralmerel.fieldmate.MapTest.idleFor;
import static com.ralmerel.fieldmate.MapTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.ui.ImagePickerActivity;
import com.ralmerel.fieldmate.ui.MapFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.geo.GeoUtils;
import app.map.GpsTrackThread;
import app.map.LocationSample;
import app.map.Marker;
import app.map.MarkerManager;
import app.map.ToastMessage;
import app.map.dialog.MapController;
import app.map.dialog.ShapePreviewView;
import app.ui.AppManager;

/** Measuring and map objects (D1–D8), run on the map screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    MainActivity main;
    MapView mapView;
    MapController controller;
    /** The banners the app posts for the map. */
    public final List<String> banners = new ArrayList<>();

    @Subscribe
    public void onBanner(ToastMessage message) {
        banners.add(message.box);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    /** Launcher → MainActivity → drawer → Map, opened at zoom 18 on the field corner at 0°, 10°. */
    void openMap() {
        main = new AppLauncher().start();
        Context app = RuntimeEnvironment.getApplication();
        // A phone whose battery optimization leaves the app alone: no tip at the start of a GPS measurement.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        AppManager.instance.prefs.edit().putString("start_map_with_location_position", "0.0005,10.0005")
                .putFloat("map_zoom", 18f).apply();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.field_markers, 0));
        AppLauncher.idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        MapFragment fragment = (MapFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        mapView = (MapView) ((LinearLayout) fragment.getView()).getChildAt(0);
        for (Overlay o : mapView.getOverlays()) if (o instanceof MapController) controller = (MapController) o;
        EventBus.getDefault().register(this);
        frame();
    }

    /** Draws a frame, which lays out the on-map buttons. */
    Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger down and up, then the wait that makes it a single tap. */
    void tap(Point p) {
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y, down);
        idleFor(50);
        touch(mapView, MotionEvent.ACTION_UP, p.x, p.y, down);
        idleFor(400);
    }

    void longPress(Point p) {
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y, down);
        idleFor(700);
        touch(mapView, MotionEvent.ACTION_UP, p.x, p.y, down);
        idleFor(400);
    }

    /** A finger drawn through the points. */
    void drag(Point... points) {
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, points[0].x, points[0].y, down);
        for (int i = 1; i < points.length; i++) {
            idleFor(20);
            touch(mapView, MotionEvent.ACTION_MOVE, points[i].x, points[i].y, down);
        }
        touch(mapView, MotionEvent.ACTION_UP, points[points.length - 1].x, points[points.length - 1].y, down);
        idleFor(400);
    }

    /** Where a place is on the screen. */
    Point at(double lat, double lon) {
        return mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
    }

    void tapControl(RectF control) {
        frame();
        tap(new Point((int) control.centerX(), (int) control.centerY()));
    }

    /** The measure button's list, and one of its rows. */
    AlertDialog tools(int row) {
        tapControl(controller.options.measureRect);
        AlertDialog tools = AppLauncher.latestDialog();
        assertEquals(8, tools.getListView().getAdapter().getCount());
        choose(tools, row);
        return tools;
    }

    /** The same button while measuring or drawing: stop. */
    void stop() {
        tapControl(controller.options.measureRect);
    }

    static void choose(AlertDialog list, int row) {
        shadowOf(list).clickOnItem(row);
        AppLauncher.idle();
    }

    static List<String> rows(AlertDialog list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            rows.add(list.getListView().getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Taps a marking and picks a row of its menu by its label. */
    AlertDialog objectMenu(Point p, String row) {
        tap(p);
        AlertDialog menu = AppLauncher.latestDialog();
        assertTrue(rows(menu).toString(), rows(menu).contains(row));
        choose(menu, rows(menu).indexOf(row));
        return menu;
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** A tip dialog: Ok, thanks! (after "Don't show this again" when asked). */
    static void closeTip(boolean never) {
        AlertDialog tip = AppLauncher.latestDialog();
        if (never) tip.findViewById(R.id.tip_dont_show).performClick();
        tip.findViewById(R.id.tip_dismiss).performClick();
        AppLauncher.idle();
    }

    /** The "Create …" dialog: a title, then Create. */
    static void create(String type, String name) {
        AlertDialog create = AppLauncher.latestDialog();
        assertEquals("Create " + type, title(create));
        ((EditText) create.findViewById(R.id.titleEdit)).setText(name);
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);
    }

    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The GPS receiver reports a fix a second after the last one. */
    static void deliver(double lat, double lon, float accuracy) {
        idleFor(1100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setBearing(0f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(AppManager.instance.headingTracker.locationThread.getLooper()).idle();
        AppLauncher.idle();
    }

    /** Waits (in real time: the sampler is a thread on its own clock) until the measurement holds count points. */
    static int sampled(int count) throws InterruptedException {
        GpsTrackThread thread = AppManager.instance.locationTracker.thread;
        long end = System.currentTimeMillis() + 2500;
        int size;
        do {
            Thread.sleep(50);
            synchronized (thread.stateLock) {
                size = thread.track == null ? -1 : thread.track.points.size();
            }
        } while (size < count && System.currentTimeMillis() < end);
        return size;
    }

    static Marker saved(int type) {
        Marker found = null;
        for (Object o : AppManager.instance.markerRepository.markers) {
            if (((Marker) o).type == type) found = (Marker) o;
        }
        return found;
    }

    static Marker stored(String guid) {
        MarkerManager manager = AppManager.instance.markerRepository;
        for (Marker m : manager.database.getMarkers(manager.session.lastFileId)) if (m.name.equals(guid)) return m;
        return null;
    }

    // The field of 0.001° × 0.001° on the equator, by hand: area R² · Δλ · (sin φ2 − sin φ1) with
    // R = 6 371 009 m gives 12 364.3 m²; its sides on the WGS84 ellipsoid are 110.574 m (north-south)
    // and 111.319 m (east-west), so the perimeter is 443.79 m. Points placed by finger are whole
    // pixels of about 0.6 m at zoom 18, so for them these numbers hold to within 1 %.
    static final double AREA = 12364.3;
    static final double SIDE = 111.319;
    static final double PERIMETER = 443.79;
    static final double[][] FIELD = {{0, 10}, {0, 10.001}, {0.001, 10.001}, {0.001, 10}};

    Point[] field() {
        Point[] points = new Point[FIELD.length];
        for (int i = 0; i < points.length; i++) points[i] = at(FIELD[i][0], FIELD[i][1]);
        return points;
    }

    /** D4's way to make an area to work on: Add Points To Measure Area, four long presses, stop, Create. */
    Marker pointsArea(String name) {
        tools(4);
        if (!AppManager.instance.tips.isTipChecked(3)) closeTip(true);
        for (Point p : field()) longPress(p);
        stop();
        create("Area", name);
        return saved(6);
    }

    @Test
    public void gpsAreaMeasurementSavesTheArea() throws Exception {
        openMap();
        tools(0);
        assertTrue(banners.toString(), banners.contains("GPS area measurement started"));
        assertTrue(AppManager.instance.locationTracker.isRecording());
        // The map is among those told of the start and of each sample taken, so it redraws.
        assertTrue(AppManager.instance.locationTracker.items.contains(controller));
        assertTrue(AppManager.instance.locationTracker.thread.listeners.contains(controller));

        // Walking round the field, fix by fix; the sampler takes each one.
        for (int i = 0; i < FIELD.length; i++) {
            deliver(FIELD[i][0], FIELD[i][1], 5f);
            assertEquals(i + 1, sampled(i + 1));
        }

        // The measure button, now showing stop, asks first; Cancel goes on measuring.
        stop();
        AlertDialog confirm = AppLauncher.latestDialog();
        assertEquals("Stop measurement?", ShellTest.message(confirm));
        AppLauncher.click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppManager.instance.locationTracker.isRecording());
        stop();
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppManager.instance.locationTracker.isRecording());

        create("Area", "North field");
        Marker area = saved(3);
        assertEquals("North field", area.description);
        assertEquals(4, area.path.points.size());
        assertEquals(AREA, GeoUtils.computeArea(area.path), 0.1);
        assertEquals(PERIMETER, GeoUtils.computePerimeter(area.path), 0.5);
        assertNotNull(stored(area.name));
        assertTrue(banners.contains("Saved"));
    }

    /** The info panel's DEST line, as drawn: the meters to the destination, or null without one. */
    Double destination() {
        MapTest.Recorder canvas = new MapTest.Recorder(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        mapView.draw(canvas);
        for (String text : canvas.texts) {
            if (text.startsWith("DEST: ")) return Double.parseDouble(text.substring(6, text.length() - 2));
        }
        return null;
    }

    // 0.0005° on the sphere of 6 378 137 m that GeoPoint measures on is 55.66 m, north-south and
    // (on the equator) east-west, so the field's corner lies 78.71 m from its middle.
    @Test
    public void showDirectionSetsTheDestinationAndTheCompassRemovesIt() {
        openMap();
        pointsArea("Field");
        deliver(0.0005, 10.0005, 5f);
        assertNull(destination());

        objectMenu(at(0.001, 10), "Show Direction");
        assertEquals("Destination set", banners.get(banners.size() - 1));
        assertEquals(78.71, destination(), 1.0);
        // Another point of the field, 0.0003° south of the middle: 33.40 m.
        objectMenu(at(0.0002, 10.0005), "Show Direction");
        assertEquals("Destination set", banners.get(banners.size() - 1));
        assertEquals(33.40, destination(), 1.0);

        // The compass tile asks first; No keeps the destination, Yes removes it.
        frame();
        tapControl(controller.options.compassRect);
        AlertDialog remove = AppLauncher.latestDialog();
        assertEquals("Remove the destination?", ShellTest.message(remove));
        AppLauncher.click(remove, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(destination());
        tapControl(controller.options.compassRect);
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Destination removed", banners.get(banners.size() - 1));
        assertNull(controller.target);
        assertNull(destination());
    }

    @Test
    public void gpsDistanceMeasurementTakesOnlyAccurateFixes() throws Exception {
        openMap();
        tools(1);
        assertTrue(banners.contains("GPS distance measurement started"));
        deliver(0, 10, 5f);
        assertEquals(1, sampled(1));
        // 40 m is worse than the 25 m the setting allows: the sampler passes it by.
        deliver(0, 10.0005, 40f);
        Thread.sleep(1300);
        assertEquals(1, sampled(1));
        deliver(0, 10.001, 5f);
        assertEquals(2, sampled(2));
        stop();
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        create("Path", "Fence");
        Marker path = saved(5);
        assertEquals(2, path.path.points.size());
        // 0.001° of the equator: 6 378 137 m · 0.001 · π / 180 = 111.3195 m.
        assertEquals(111.3195, GeoUtils.computeLength(path.path), 0.001);
        assertNotNull(stored(path.name));
    }

    @Test
    public void gpsMeasurementWithTooFewPointsEndsWithTheBanner() throws Exception {
        openMap();
        tools(0);
        deliver(0, 10, 5f);
        assertEquals(1, sampled(1));
        deliver(0, 10.001, 5f);
        assertEquals(2, sampled(2));
        stop();
        AlertDialog confirm = AppLauncher.latestDialog();
        AppLauncher.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.latestDialog() == confirm);
        assertTrue(banners.contains("Too few GPS points to measure area"));
        List<Integer> events = new ArrayList<>();
        for (Object o : AppManager.instance.mapBus.getValues(true)) events.add(((LocationSample) o).index);
        assertTrue(events.toString(), events.contains(800) && events.contains(802));
        assertNull(saved(3));
    }

    @Test
    public void gpsMeasurementWarnsWhenTheScreenMustStayOn() throws Exception {
        openMap();
        Context app = RuntimeEnvironment.getApplication();
        // A phone that optimizes the app's battery use: tip 1 at the start.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        tools(0);
        assertNotNull(AppLauncher.latestDialog().findViewById(R.id.tip_dont_show));
        closeTip(true);
        stop();
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The tip put away for good, a banner comes 2.5 s after the start instead.
        AlertDialog list = tools(0);
        assertTrue(AppLauncher.latestDialog() == list);
        Thread.sleep(2800);
        AppLauncher.idle();
        assertTrue(banners.toString(), banners.contains("Keep screen on to ensure successful measurement. Read more: About > Tips > Measure Screen Off"));
        stop();
        AppLauncher.click(AppLauncher.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Without background location the banner says so.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
        tools(1);
        Thread.sleep(2800);
        AppLauncher.idle();
        assertTrue(banners.toString(), banners.contains("Background location restricted. Keep screen on to ensure successful measurement"));
    }

    @Test
    public void drawToMeasureAreaAndDistance() {
        openMap();
        tools(2);
        // Tip 2 comes the first time; told so, it stays away after.
        closeTip(true);
        assertTrue(banners.contains("Draw area to map"));
        drag(field());
        stop();
        create("Area", "Drawn field");
        Marker area = saved(3);
        assertEquals(4, area.path.points.size());
        assertEquals(AREA, GeoUtils.computeArea(area.path), AREA / 100);

        tools(3);
        assertTrue(banners.contains("Draw path to map"));
        drag(at(0, 10), at(0, 10.0005), at(0, 10.001));
        stop();
        create("Path", "Drawn ditch");
        assertEquals(SIDE, GeoUtils.computeLength(saved(5).path), SIDE / 100);

        AlertDialog list = tools(2);
        assertTrue(AppLauncher.latestDialog() == list);
        // Stopped before anything is drawn: nothing to create, and the map is back to browsing.
        stop();
        assertTrue(AppLauncher.latestDialog() == list);
        assertTrue(banners.contains("Too few points selected to measure area"));
        assertEquals(0, controller.mode);
    }

    @Test
    public void addPointsToMeasureAreaAndDistance() {
        openMap();
        tools(4);
        closeTip(false);
        assertTrue(banners.contains("Long press map to add points"));
        for (Point p : field()) longPress(p);
        assertTrue(banners.contains("Points: 4"));
        stop();
        create("Area", "Pasture");
        Marker area = saved(6);
        assertEquals(AREA, GeoUtils.computeArea(area.path), AREA / 100);
        assertEquals(PERIMETER, GeoUtils.computePerimeter(area.path), PERIMETER / 100);

        tools(5);
        longPress(at(0, 10));
        longPress(at(0, 10.001));
        stop();
        create("Path", "Hedge");
        assertEquals(SIDE, GeoUtils.computeLength(saved(7).path), SIDE / 100);
    }

    @Test
    public void crossingLinesKeepTheAreaOpenUntilPointsAreMoved() {
        openMap();
        tools(4);
        closeTip(true);
        // Corners placed in the wrong order make a bow tie.
        Point a = at(0, 10), b = at(0, 10.001), c = at(0.001, 10), d = at(0.001, 10.001);
        for (Point p : new Point[]{a, b, c, d}) longPress(p);
        AlertDialog before = AppLauncher.latestDialog();
        stop();
        assertTrue(banners.contains("Error: Intersecting lines in the area. Fix the points to complete the measurement. Select a point with long press to move it."));
        assertEquals(6, controller.mode);
        assertTrue(AppLauncher.latestDialog() == before);

        // A long press picks a point, the next one puts it there.
        longPress(c);
        assertTrue(banners.contains("Long press map to move point"));
        longPress(d);
        longPress(d);
        longPress(c);
        assertEquals(4, controller.trackImporter.points.size());
        stop();
        create("Area", "Mended");
        assertEquals(AREA, GeoUtils.computeArea(saved(6).path), AREA / 100);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectCornersToMakeALayoutWithItsImage() throws Exception {
        openMap();
        tools(6);
        String[] prompts = {"Long press map to select top-left corner", "Select top-right corner", "Select bottom-left corner",
                "Select bottom-right corner", "All corners selected. Press stop button when finished"};
        double[][] corners = {{0.001, 10}, {0.001, 10.001}, {0, 10}, {0, 10.001}};
        assertEquals(prompts[0], banners.get(banners.size() - 1));
        for (int i = 0; i < corners.length; i++) {
            longPress(at(corners[i][0], corners[i][1]));
            assertEquals(prompts[i + 1], banners.get(banners.size() - 1));
        }
        stop();
        AlertDialog create = AppLauncher.latestDialog();
        assertEquals("Create Layout", title(create));
        assertTrue(((CheckBox) create.findViewById(R.id.withAudioCheckbox)).isChecked());
        assertEquals("Select image", create.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((EditText) create.findViewById(R.id.titleEdit)).setText("Barn plan");
        AppLauncher.click(create, DialogInterface.BUTTON_POSITIVE);

        // The picker opens; the user picks a red plan.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), started.getComponent().getClassName());
        Bitmap plan = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        plan.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        plan.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/plan.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        AppLauncher.idle();

        Marker layout = saved(4);
        assertEquals("Barn plan", layout.description);
        assertTrue(layout.hasImage);
        assertTrue(new File(AppManager.instance.storage.getPath(3), layout.name + ".jpeg").exists());
        // Kept as a ring: top-left, top-right, bottom-right, bottom-left.
        double[][] ring = {corners[0], corners[1], corners[3], corners[2]};
        for (int i = 0; i < 4; i++) {
            assertEquals(ring[i][0], layout.path.points.get(i).getLatitude(), 0.00001);
            assertEquals(ring[i][1], layout.path.points.get(i).getLongitude(), 0.00001);
        }
        assertEquals(AREA, GeoUtils.computeArea(layout.path), AREA / 100);
        // The plan lies on the map between its corners (away from the crosshair in the middle).
        Point middle = at(0.0003, 10.0003);
        int pixel = frame().getPixel(middle.x, middle.y);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    static final double[] CENTRE = {0.0005, 10.0005};

    static double number(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?[0-9]+(\\.[0-9]+)?").matcher(text);
        assertTrue(text, m.find());
        return Double.parseDouble(m.group());
    }

    @Test
    public void objectMenuCopiesMeasuresAndShowsInfo() {
        openMap();
        pointsArea("Field");
        Point centre = at(CENTRE[0], CENTRE[1]);
        AlertDialog menu = objectMenu(centre, "Copy Coordinates (lat,lon)");
        assertEquals("Area: Field", title(menu));
        assertEquals(9, rows(menu).size());
        String[] latLon = clipboard().split(",");
        assertEquals(CENTRE[0], Double.parseDouble(latLon[0]), 0.00001);
        assertEquals(CENTRE[1], Double.parseDouble(latLon[1]), 0.00001);
        assertTrue(banners.contains("Coordinates copied to clipboard"));
        // Over 1 ha the automatic unit is hectares.
        objectMenu(centre, "Copy Area");
        assertEquals(AREA / 10000, Double.parseDouble(clipboard()), AREA / 1000000);
        objectMenu(centre, "Copy Perimeter");
        assertEquals(PERIMETER, Double.parseDouble(clipboard()), PERIMETER / 100);

        objectMenu(centre, "Show Info");
        AlertDialog info = AppLauncher.latestDialog();
        assertEquals("Area", title(info));
        String[] lines = ((TextView) info.findViewById(R.id.viewInfo)).getText().toString().split("\n");
        assertTrue(lines[0], lines[0].startsWith("Area: ") && lines[0].endsWith(" ha"));
        assertEquals(AREA / 10000, number(lines[0]), 0.02);
        assertTrue(lines[1], lines[1].startsWith("Perimeter: ") && lines[1].endsWith(" m"));
        assertEquals(PERIMETER, number(lines[1]), PERIMETER / 100);
        AppLauncher.click(info, DialogInterface.BUTTON_POSITIVE);

        // A path across the field: its line is found before the area around it.
        tools(5);
        longPress(at(0.0003, 10.0001));
        longPress(at(0.0003, 10.0009));
        stop();
        create("Path", "Track");
        menu = objectMenu(at(0.0003, 10.0005), "Copy Distance");
        assertEquals("Path: Track", title(menu));
        // 0.0008° of (nearly) the equator: 89.06 m.
        assertEquals(89.06, Double.parseDouble(clipboard()), 0.9);
        assertTrue(banners.contains("Distance copied to clipboard"));
    }

    @Test
    public void objectMenuMovesRecoloursAndRemoves() {
        openMap();
        // A marker: long press on the map → General Marker → Create.
        longPress(at(0.0002, 10.0002));
        AlertDialog add = AppLauncher.latestDialog();
        assertEquals("Add Marker", title(add));
        choose(add, 0);
        create("Marker", "Gate");
        Marker gate = saved(0);
        objectMenu(at(0.0002, 10.0002), "Move");
        assertTrue(banners.contains("Long press map to move marker"));
        longPress(at(0.0008, 10.0002));
        assertEquals(0.0008, gate.latitude, 0.00001);
        assertEquals(0.0008, stored(gate.name).latitude, 0.00001);
        assertTrue(banners.contains("Moved"));

        // A corner of an area: Move Point, then a long press where it goes.
        Marker area = pointsArea("Field");
        objectMenu(at(0.001, 10), "Move Point");
        assertTrue(banners.contains("Long press map to move point"));
        longPress(at(0.0009, 10.0001));
        GeoPoint moved = stored(area.name).path.points.get(3);
        assertEquals(0.0009, moved.getLatitude(), 0.00001);
        assertEquals(10.0001, moved.getLongitude(), 0.00001);

        Point centre = at(CENTRE[0], CENTRE[1]);
        objectMenu(centre, "Change Color");
        AlertDialog colours = AppLauncher.latestDialog();
        Spinner spinner = colours.findViewById(R.id.colordialog_spinner);
        spinner.setSelection(2);
        int colour = (Integer) spinner.getAdapter().getItem(2);
        AppLauncher.click(colours, DialogInterface.BUTTON_POSITIVE);
        assertEquals(colour, area.style);
        assertEquals(colour, stored(area.name).style);

        objectMenu(centre, "Remove");
        AlertDialog remove = AppLauncher.latestDialog();
        assertEquals("Remove the area?", ShellTest.message(remove));
        AppLauncher.click(remove, DialogInterface.BUTTON_POSITIVE);
        assertNull(saved(6));
        assertNull(stored(area.name));
        assertTrue(banners.contains("Removed"));
    }

    /** The dialog shown with the given title (another, such as a tip, may be on top of it). */
    static AlertDialog shown(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void calculateVolume() {
        openMap();
        pointsArea("Sand pile");
        objectMenu(at(CENTRE[0], CENTRE[1]), "Calculate Volume");
        // Tip 5 comes over the dialog the first time.
        closeTip(true);
        AlertDialog volume = shown("Calculate Volume");
        TextView result = volume.findViewById(R.id.dialog_message2);
        volume.findViewById(R.id.copy_button).performClick();
        assertTrue(banners.contains("Set height or depth"));

        // 2 m over the area: 24 728.7 m³.
        ((EditText) volume.findViewById(R.id.dialog_edittext)).setText("2");
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("Volume: ") && result.getText().toString().endsWith(" m\u00B3"));
        assertEquals(2 * AREA, number(result.getText().toString()), 2 * AREA / 100);
        // In litres, as a cone: a third of 24 728 700 l.
        volume.findViewById(R.id.rb_gallon).performClick();
        volume.findViewById(R.id.rb_cone).performClick();
        assertTrue(result.getText().toString().endsWith(" l"));
        assertEquals(2 * AREA * 1000 / 3, number(result.getText().toString()), 2 * AREA * 10 / 3);
        // A hole rather than a pile: the preview turns downwards.
        ShapePreviewView preview = (ShapePreviewView) ((FrameLayout) volume.findViewById(R.id.shape_preview)).getChildAt(0);
        assertEquals(2.0, preview.height, 0);
        volume.findViewById(R.id.rb_depth).performClick();
        assertEquals(-2.0, preview.height, 0);

        volume.findViewById(R.id.copy_button).performClick();
        assertEquals(number(result.getText().toString()), Double.parseDouble(clipboard()), 0.01);
        assertTrue(banners.contains("Volume copied to clipboard"));
    }

    @Test
    public void estimateSeedAmountAndWeight() {
        openMap();
        pointsArea("Wheat field");
        objectMenu(at(CENTRE[0], CENTRE[1]), "Estimate Seed Amount");
        AlertDialog seeds = AppLauncher.latestDialog();
        assertEquals("Estimate Seed Amount", title(seeds));
        seeds.findViewById(R.id.seeddialog_copybutton).performClick();
        assertTrue(banners.contains("Set seed row width and seed spacing"));

        // Rows 12.5 cm apart, a seed every 5 cm: 12 364.3 m² / (0.125 m · 0.05 m) = 1 978 288 seeds.
        ((EditText) seeds.findViewById(R.id.seeddialog_messageinput3)).setText("12.5");
        ((EditText) seeds.findViewById(R.id.seeddialog_messageinput4)).setText("5");
        TextView total = seeds.findViewById(R.id.seeddialog_message4);
        assertTrue(total.getText().toString().startsWith("Total Seeds Needed: "));
        long count = (long) number(total.getText().toString());
        assertEquals(1978288, count, 19783);
        seeds.findViewById(R.id.seeddialog_copybutton).performClick();
        assertEquals(String.valueOf(count), clipboard());
        assertTrue(banners.contains("Seed count copied to clipboard"));

        // Wheat, 45 g a thousand seeds: 89.02 kg.
        seeds.findViewById(R.id.seeddialog_secondbutton).performClick();
        AppLauncher.idle();
        AlertDialog weight = AppLauncher.latestDialog();
        assertEquals("Estimate Seed Weight", title(weight));
        AppLauncher.click(weight, DialogInterface.BUTTON_POSITIVE);
        assertEquals(count * 45 / 1e6, Double.parseDouble(clipboard()), 0.001);
        assertEquals(89.02, Double.parseDouble(clipboard()), 0.9);
        assertTrue(banners.contains("Seed weight copied to clipboard"));
    }
}
