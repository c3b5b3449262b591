/*
 * Registers for GPS updates on one handler thread and for gravity and magnetic-field sensor events
 * on another, and turns both into map data. Each location fix is written to dataSink as a
 * timestamped row of numeric channels and appended to fixes. Gaining or losing an accurate fix is
 * reported to eventSink as a LocationSample. Sensor readings become a rotation matrix, which is
 * kept in a rolling window, averaged, and converted to a whole-degree azimuth whose changes
 * trigger throttled redraws of the listeners, each cast to MapController. Every callback that
 * touches shared state is synchronized on the tracker.
 */
package app.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import app.geo.GeoUtils;
import app.map.dialog.MapController;

import com.ralmerel.fieldmate.AppService;

import java.util.ArrayList;
import java.util.ListIterator;

// Feeds heading from the gravity and magnetic field sensors, and GPS data, to the registered listeners.
public final class HeadingTracker extends ListenerRegistry
        implements LocationListener, SensorEventListener {

    /**
     * Minimum time between GPS updates in milliseconds, passed to requestLocationUpdates; the next
     * constant is the minimum distance in metres.
     */
    public static final int   RECORD_DATA_EACH_FOR_GPS  = 1000;
    public static final float RECORD_DISTANCE_FOR_GPS   = 0.5F;
    public static final int   NUMBER_ROTATION_SAMPLES   = 35;
    /**
     * Satellite counts below this are recorded as Long.MAX_VALUE instead of the count.
     */
    public static final int   MIN_SATELLITES_NUMBER     = 3;

    public final ValueCache      eventSink;
    public final ValueCache      dataSink;

    public final HandlerThread   locationThread;
    public final LocationManager locationManager;
    public final SensorManager   sensorManager;
    public final Sensor          gravitySensor;
    public final Sensor          magneticSensor;

    public final ArrayList<Location> fixes;
    /**
     * Rolling window of copies of rotationMatrix, oldest first, holding at most
     * NUMBER_ROTATION_SAMPLES entries.
     */
    public final ArrayList<float[]>  rotationHistory;
    public final float[]             rotationMatrix;
    public final float[]             averagedMatrix;

    /**
     * Stays null until the first reading of its sensor; heading is computed only once both arrays
     * exist.
     */
    public float[] gravityValues  = null;
    public float[] magneticValues = null;

    public final HandlerThread sensorThread;
    public final Handler       sensorHandler;

    /**
     * No int converts to Float.MAX_VALUE, so the first computed azimuth always counts as a change.
     */
    public float   lastAzimuth = Float.MAX_VALUE;
    public boolean hasFix      = false;

    // ── Statics ───────────────────────────────────────────────────────────────

    public static Location findAccurateLocation(int accuracyThreshold, ArrayList<Location> fixes) {
        try {
            // Walks from newest to oldest and returns a copy of the newest fix with accuracy at
            // most the threshold. For example, with threshold 20 and accuracies [5, 30, none], it
            // skips none and 30 and returns 5; it returns null if nothing qualifies or the list is
            // empty.
            ListIterator iter = fixes.listIterator(fixes.size());
            while (iter.hasPrevious()) {
                Location loc = (Location) iter.previous();
                if (loc.hasAccuracy() && !(loc.getAccuracy() > accuracyThreshold))
                    return new Location(loc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public HeadingTracker(AppService appService, ValueCache eventSink, ValueCache dataSink) {
        super();
        this.eventSink = eventSink;
        this.dataSink  = dataSink;
        this.fixes = new ArrayList<>();
        this.rotationHistory = new ArrayList<>();
        this.rotationMatrix  = new float[9];
        this.averagedMatrix  = new float[9];

        locationManager = (LocationManager) appService.getSystemService(Context.LOCATION_SERVICE);
        locationThread  = new HandlerThread("fm_location_thread");
        locationThread.start();
        // Updates arrive on locationThread's looper, so onLocationChanged runs off the caller's
        // thread.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                RECORD_DATA_EACH_FOR_GPS,
                RECORD_DISTANCE_FOR_GPS,
                this,
                locationThread.getLooper());

        sensorThread  = new HandlerThread("fm_sensor_thread");
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());
        sensorManager = (SensorManager) appService.getSystemService(Context.SENSOR_SERVICE);
        gravitySensor  = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A missing sensor is not registered, and its values stay null, so no heading is ever
        // computed.
        if (gravitySensor  != null)
            sensorManager.registerListener(this, gravitySensor,  SensorManager.SENSOR_DELAY_UI, sensorHandler);
        if (magneticSensor != null)
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI, sensorHandler);

        // A one-shot current location is requested only on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, appService.getMainExecutor(), new LocationReceiver(this, appService));
        }
    }

    public final void recordRotation() {
        if (rotationMatrix.length != 9) return;
        // A copy is needed because getRotationMatrix overwrites rotationMatrix in place; storing
        // the array itself would make every history entry the same matrix.
        float[] copy = {
            rotationMatrix[0], rotationMatrix[1], rotationMatrix[2],
            rotationMatrix[3], rotationMatrix[4], rotationMatrix[5],
            rotationMatrix[6], rotationMatrix[7], rotationMatrix[8]
        };
        // Drops the oldest entry once the window is full.
        if (rotationHistory.size() == NUMBER_ROTATION_SAMPLES)
            rotationHistory.remove(0);
        rotationHistory.add(copy);
    }

    public final float averageAzimuth() {
        for (int i = 0; i < 9; i++) averagedMatrix[i] = 0;
        for (float[] mat : rotationHistory)
            for (int i = 0; i < 9; i++) averagedMatrix[i] += mat[i];
        // Element-wise mean of the stored matrices; onSensorChanged calls this only after
        // recordRotation, so the list is never empty there.
        for (int i = 0; i < 9; i++) averagedMatrix[i] /= (float) rotationHistory.size();
        // Result is in radians, in the range -π to π.
        return (float) Math.atan2(-averagedMatrix[2], -averagedMatrix[5]);
    }

    public final synchronized Location lastFix() {
        // Returns the stored object itself, and only while hasFix is true.
        if (hasFix && !fixes.isEmpty()) return fixes.get(fixes.size() - 1);
        return null;
    }

    // ── Location handling ─────────────────────────────────────────────────────

    public final synchronized void handleLocation(Location location) {
        long ms = System.currentTimeMillis();
        // Reads the satellite count from the extras, with -1 when it is absent.
        int sats = (location.getExtras() != null) ? location.getExtras().getInt("satellites", -1) : -1;
        dataSink.putLong(ms, (sats < MIN_SATELLITES_NUMBER) ? Long.MAX_VALUE : sats);
        // Channels 10000 to 10005 hold latitude, longitude, altitude, accuracy, speed and bearing;
        // Double.MAX_VALUE marks a value the fix lacks.
        dataSink.putDouble(ms, 10000, location.getLatitude());
        dataSink.putDouble(ms, 10001, location.getLongitude());
        dataSink.putDouble(ms, 10002, location.hasAltitude() ? location.getAltitude() : Double.MAX_VALUE);
        dataSink.putDouble(ms, 10003, location.hasAccuracy() ? location.getAccuracy() : Double.MAX_VALUE);
        dataSink.putDouble(ms, 10004, location.hasSpeed()    ? location.getSpeed()    : Double.MAX_VALUE);
        dataSink.putDouble(ms, 10005, location.hasBearing()  ? location.getBearing()  : Double.MAX_VALUE);
        fixes.add(location);
        // Every fix redraws every listener, without the throttle used for heading.
        for (Listener listener : items) {
            MapController controller = (MapController) listener;
            synchronized (controller) { controller.mapView.postInvalidate(); }
        }
        if (!hasFix && location.hasAccuracy()) {
            eventSink.addSample(new LocationSample(100, location));
            hasFix = true;
        } else if (hasFix && !location.hasAccuracy()) {
            eventSink.addSample(new LocationSample(101, lastFix()));
            hasFix = false;
        }
    }

    @Override public final synchronized void onLocationChanged(Location location) { handleLocation(location); }

    @Override public final void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Writes a row of absent-value markers to every channel and reports event 101.
     */
    @Override public final synchronized void onProviderDisabled(String provider) {
        long ms = System.currentTimeMillis();
        dataSink.putLong(ms,  Long.MAX_VALUE);
        dataSink.putDouble(ms, 10000, Double.MAX_VALUE);
        dataSink.putDouble(ms, 10001, Double.MAX_VALUE);
        dataSink.putDouble(ms, 10002, Double.MAX_VALUE);
        dataSink.putDouble(ms, 10003, Double.MAX_VALUE);
        dataSink.putDouble(ms, 10004, Double.MAX_VALUE);
        dataSink.putDouble(ms, 10005, Double.MAX_VALUE);
        // Read before hasFix is cleared, so it still returns the newest fix; it is null if there
        // was none.
        Location last = lastFix();
        eventSink.addSample(new LocationSample(101, last));
        if (last != null) {
            Location copy = new Location(last);
            // A copy with Float.MAX_VALUE accuracy exceeds any int threshold, so
            // findAccurateLocation skips it.
            copy.setAccuracy(Float.MAX_VALUE);
            fixes.add(copy);
        }
        hasFix = false;
        for (Listener listener : items) {
            MapController controller = (MapController) listener;
            synchronized (controller) { controller.mapView.postInvalidate(); }
        }
    }

    @Override public final synchronized void onProviderEnabled(String provider) {
        for (Listener listener : items) {
            MapController controller = (MapController) listener;
            synchronized (controller) { controller.mapView.postInvalidate(); }
        }
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // ── Rotation sensor handling ───────────────────────────────────────────────

    @Override
    public final synchronized void onSensorChanged(SensorEvent event) {
        // Accumulate gravity and magnetic field readings.
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // Readings without exactly three values are ignored and leave the stored readings
            // unchanged.
            if (event.values.length != 3) return;
            if (gravityValues == null) gravityValues = new float[3];
            gravityValues[0] = event.values[0];
            gravityValues[1] = event.values[1];
            gravityValues[2] = event.values[2];
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (event.values.length != 3) return;
            if (magneticValues == null) magneticValues = new float[3];
            magneticValues[0] = event.values[0];
            magneticValues[1] = event.values[1];
            magneticValues[2] = event.values[2];
        } else {
            return;
        }

        // Wait until both readings are available before computing heading.
        if (gravityValues == null || magneticValues == null) return;
        // If getRotationMatrix fails, the sample is skipped and the history is left unchanged.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)) return;

        recordRotation();
        // Converts radians to degrees, normalizes, and truncates to whole degrees, so sub-degree
        // jitter within the same degree causes no redraw.
        int azimuth = (int) GeoUtils.normalizeDegrees(Math.toDegrees(averageAzimuth()));
        if (azimuth == lastAzimuth) return;
        lastAzimuth = azimuth;
        for (Listener listener : items) {
            MapController controller = (MapController) listener;
            long now = System.currentTimeMillis();
            // Redraw each listener at most once every 50 ms.
            if (now < controller.lastRedrawTime + 50L) continue;
            controller.lastRedrawTime = now;
            // The redraw time is updated even when renderTarget is null, so the throttle window
            // restarts either way.
            if (controller.renderTarget == null) continue;
            controller.mapView.postInvalidate();
        }
    }
}
