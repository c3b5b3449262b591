/*
 * Works as an osmdroid overlay. draw reads shared state (the marker repository, the location
 * holder's fixes, the session bus values and the GPS measurement thread) and paints it in map
 * coordinates, then switches to screen coordinates for the info panel and the controls. Touch
 * callbacks are routed by mode. While browsing, a tap hits a control or a marking and opens a
 * menu, and a long press adds a marker or moves a pending marking. In drawing modes, touches and
 * long presses add points to trackImporter, and finishDrawing posts the result on the EventBus as
 * MarkerData. The constructor registers this overlay with several trackers so their changes redraw
 * the map, and onDetach must undo every registration. Static helpers at the end compute volumes,
 * seed counts and hit-test geometry.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.compat.FontCompatBase;
import app.geo.FontProviderLookup;
import app.map.CheckAllListener;
import app.map.FileUtils;
import app.map.GpsTrackThread;
import app.map.HeadingTracker;
import app.map.Listener;
import app.map.Marker;
import app.map.MarkerData;
import app.map.MarkerDatabase;
import app.map.MarkerIconCache;
import app.map.MarkerManager;
import app.map.NumericHolder;
import app.map.SizeCategory;
import app.map.ToastMessage;
import app.map.TrackImporter;
import app.ui.AppManager;
import app.util.DialogHelper;

import com.google.common.util.concurrent.AtomicDouble;
import com.ralmerel.fieldmate.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.greenrobot.eventbus.EventBus;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The map screen's main overlay. It draws the saved markings, the GPS route, a running GPS
 * measurement, the marking being drawn, the own position with its accuracy and heading, the GPS
 * info panel and the on-map controls (MeasureOverlay), and turns touches into control actions,
 * object menus and drawing input. mode is 0 while browsing; 3 and 5 draw an area or a path with
 * the finger, 6 and 7 add area or path points by long press (or at the crosshair) and 4 picks the
 * four corners of a layout. Each drawing mode number is also the type of the marking it creates.
 */
public final class MapController extends Overlay implements Listener {
    public static int defaultValue = 0;

    public final Context context;
    public final HeadingTracker locationHolder;
    public final MapView mapView;
    /**
     * Holds the on-map controls and display switches. It is built with a reference back to this
     * overlay, and both draw and the touch handlers consult it.
     */
    public final MeasureOverlay options;
    /**
     * Collects the ActionCompletionObservers started here, so that onDetach can dispose all of
     * them together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * While true, draw recentres the map on each new position. followMe sets it, and any panning
     * by hand clears it in onScroll.
     */
    public boolean followLocation;
    public long lastRedrawTime;
    /**
     * The projection of the last drawn frame, null until the first frame.
     */
    public Projection renderTarget;
    /**
     * Change it only through setMode, which also resets trackImporter, movingPoint and the pending
     * marking; a direct assignment leaves those out of step.
     */
    public int mode;
    /**
     * setMode keeps this null in mode 0 and gives each drawing mode a fresh, empty one.
     */
    public TrackImporter trackImporter;
    /**
     * A vertex of a path or area picked by a tap, offered for moving in the object menu.
     */
    public GeoPoint pending;
    /**
     * A marking waiting for a long press that moves it (or its pending vertex) there.
     */
    public Marker pendingMarker;
    /**
     * The point the bearing arrow and direction line point to, chosen from an object menu.
     */
    public GeoPoint target;
    /**
     * Colour for new drawings, read from the marker_color preference with the black resource
     * colour as default. finishDrawing stores it with new areas and paths.
     */
    public int markerColor;
    /**
     * The object menu last shown; showObjectMenu checks it so a second tap does not stack another
     * menu on top.
     */
    public AlertDialog activeDialog;

    /**
     * These paints, together with path, pixel and pixel2, are scratch objects shared by every draw
     * and hit-test method. Each user sets colour, alpha or path effect before drawing, so no
     * method may rely on what an earlier call left in them.
     */
    public final Paint linePaint;
    public final Paint fillPaint;
    public final Paint pointPaint;
    public final Paint positionPaint;
    public final Paint accuracyPaint;
    public final Paint panelPaint;
    public final Paint panelTextPaint;
    public final Path path = new Path();
    public final Point pixel = new Point();
    public final Point pixel2 = new Point();
    /**
     * Touch tolerance of 24 dp. At density 2 it is 48 px: marker icons hit within 48 px, vertices
     * and lines within 24 px, and a finger stroke needs 12 px of travel before it adds a point.
     */
    public final float touchRadius;
    /**
     * True from an ACTION_DOWN that starts a finger stroke until the matching ACTION_UP or
     * ACTION_CANCEL.
     */
    public boolean drawingStroke;
    /**
     * The last position the map was moved to while following. Double.MAX_VALUE means none, so the
     * next known position always recentres the map.
     */
    public double followedLatitude = Double.MAX_VALUE;
    public double followedLongitude = Double.MAX_VALUE;

    public MapController(Context context, HeadingTracker locationHolder, MapView mapView) {
        super(context);
        this.context = context;
        this.locationHolder = locationHolder;
        this.mapView = mapView;
        this.markerColor = AppManager.instance.prefs.getInt("marker_color", ContextCompat.getColor(context, R.color.black));

        float density = context.getResources().getDisplayMetrics().density;
        this.touchRadius = 24 * density;

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);

        int positionColor = ContextCompat.getColor(context, R.color.rmap_my_location);
        positionPaint = new Paint();
        positionPaint.setStyle(Paint.Style.FILL);
        positionPaint.setColor(positionColor);
        positionPaint.setAntiAlias(true);

        accuracyPaint = new Paint();
        accuracyPaint.setStyle(Paint.Style.FILL);
        accuracyPaint.setColor(positionColor);
        // Alpha 50 of 255, about a fifth opaque, so the map shows through the accuracy circle.
        accuracyPaint.setAlpha(50);
        accuracyPaint.setAntiAlias(true);

        panelPaint = new Paint();
        panelPaint.setStyle(Paint.Style.FILL);
        // White at alpha 170 of 255, about two thirds opaque, behind the panel text.
        panelPaint.setColor(Color.argb(170, 255, 255, 255));

        panelTextPaint = new Paint();
        panelTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.overlay_text_size));
        panelTextPaint.setColor(Color.BLACK);
        panelTextPaint.setAntiAlias(true);

        this.options = new MeasureOverlay(context, this);

        // Position, heading and timeline changes redraw the map through refresh() and the
        // trackers' own postInvalidate calls.
        locationHolder.addListener(this);
        AppManager.instance.timelineClock.addListener(this);
        // The setting may have changed since the map last showed: the file's markings are read
        // anew, and draw keeps them to the centre's surroundings while performance optimization is on.
        AppManager.instance.markerRepository.reloadMarkers(AppManager.instance.markerRepository.session.lastFileId);
        // A GPS measurement's start and each sample it takes redraw the map through these.
        AppManager.instance.locationTracker.addListener(this);
        // The measurement thread's listener list is only changed under its stateLock, the same
        // lock drawMeasurement takes to read the track; onDetach removes the entry the same way.
        synchronized (AppManager.instance.locationTracker.thread.stateLock) {
            AppManager.instance.locationTracker.thread.listeners.add(this);
        }

        // Kind 0 checks that GPS and the network are on and shows a banner when they are not. It
        // runs once the map screen is built, so its banner overlay is there to show the warning.
        ActionCompletionObserver gpsCheck = new ActionCompletionObserver(this, 0);
        Completable.complete().observeOn(AndroidSchedulers.mainThread()).subscribe(gpsCheck);
        disposables.add(gpsCheck);
    }

    @Override
    public final void refresh() {
        // postInvalidate may be called from any thread and schedules draw on the UI thread, so
        // listeners do not need to call from there.
        mapView.postInvalidate();
    }

    @Override
    public final void onDetach(MapView mapView) {
        // Mirrors the constructor's registrations one by one. A listener added there but not
        // removed here would keep being called for a detached map.
        locationHolder.removeListener(this);
        AppManager.instance.timelineClock.removeListener(this);
        AppManager.instance.locationTracker.removeListener(this);
        synchronized (AppManager.instance.locationTracker.thread.stateLock) {
            AppManager.instance.locationTracker.thread.listeners.remove(this);
        }
        // Disposing also cancels observers still waiting, such as the GPS check posted to the main
        // thread if the overlay is detached before it runs.
        disposables.dispose();
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // osmdroid calls draw once with shadow true and once with it false; everything is painted
        // on the false pass only.
        if (shadow) return;
        Projection projection = mapView.getProjection();
        // Keeps the projection of this frame for use outside draw.
        renderTarget = projection;
        AppManager app = AppManager.instance;
        // With the clock enabled the frame shows the latest data: at is 0, the whole route is
        // drawn, and the bearing arrow and following work. With it disabled, the frame shows the
        // state at getTime().
        boolean live = app.timelineClock.isEnabled();
        long time = app.timelineClock.getTime();

        // Runs before drawMarkings, so the nearby list it installs is the one drawn in this same
        // frame.
        if (app.prefs.getBoolean("performance_optimization", false)) loadNearbyMarkings(app.markerRepository);
        // The order of these calls sets the stacking: markings at the bottom, then the route, the
        // GPS measurement and the drawing in progress, with the own position painted over them
        // all.
        drawMarkings(canvas, projection, app);
        double routeLength = drawRoute(canvas, projection, live, time);
        drawMeasurement(canvas, projection, app.locationTracker.thread);
        drawCurrentTrack(canvas, projection);

        // The position shown is the stored one at the clock's time, so a time picked on the
        // timeline shows where the device was then.
        long at = live ? 0 : time;
        double latitude = app.sessionBus.getDouble(10000, at);
        double longitude = app.sessionBus.getDouble(10001, at);
        // Double.MAX_VALUE is treated as no value. If either coordinate is missing, the position
        // dot, the accuracy circle and the destination line are all left out.
        boolean hasPosition = latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE;
        if (hasPosition) {
            GeoPoint position = new GeoPoint(latitude, longitude);
            projection.toPixels(position, pixel);
            double accuracy = app.sessionBus.getDouble(10003, at);
            if (options.showAccuracyRadius && accuracy != Double.MAX_VALUE) {
                // metersToPixels scales the accuracy radius to the current zoom, so the circle
                // keeps its ground size as the map zooms.
                canvas.drawCircle(pixel.x, pixel.y, projection.metersToPixels((float) accuracy), accuracyPaint);
            }
            drawPosition(canvas, pixel.x, pixel.y);
            if (target != null) {
                projection.toPixels(target, pixel2);
                linePaint.setColor(positionPaint.getColor());
                // Dashes and gaps are each half the touch radius long, 24 px at density 2. The
                // effect is cleared right after, because linePaint is shared with every other
                // stroke.
                linePaint.setPathEffect(new DashPathEffect(new float[]{touchRadius / 2, touchRadius / 2}, 0));
                canvas.drawLine(pixel.x, pixel.y, pixel2.x, pixel2.y, linePaint);
                linePaint.setPathEffect(null);
            }
            // The map recentres only when the shown position has changed, so an unchanged fix does
            // not restart the animation on every frame. With the clock disabled, the map never
            // follows a past position.
            if (live && followLocation && (latitude != followedLatitude || longitude != followedLongitude)) {
                followedLatitude = latitude;
                followedLongitude = longitude;
                // Moving the map inside draw would change the projection of this frame.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        MapController.this.mapView.getController().animateTo(position);
                    }
                });
            }
        }

        // The controls and the info panel are drawn in screen coordinates, unrotated.
        projection.save(canvas, false, false);
        // The destination row alone is enough to show the panel, even with GPS info and route
        // distance both switched off.
        if (options.showGpsInfo || options.showRouteDistance || target != null) {
            drawInfoPanel(canvas, app, at, routeLength);
        }
        if (options.enabled) {
            options.drawOverlay(canvas);
            // The bearing arrow needs a real fix, so it appears only while the clock is enabled
            // and the holder has a fix.
            Location fix = live ? locationHolder.lastFix() : null;
            if (target != null && fix != null) {
                Location targetLocation = new Location("");
                targetLocation.setLatitude(target.getLatitude());
                targetLocation.setLongitude(target.getLongitude());
                options.drawBearingArrow(canvas, fix, targetLocation);
            }
        }
        // Pairs with the save above; without it, later overlays on the same canvas would keep the
        // unrotated screen matrix.
        projection.restore(canvas, false);
    }

    /**
     * With performance optimization on, MarkerManager loads no markings; the markings of the open
     * file within 50 km of the map centre are loaded here, and again whenever the centre moves.
     */
    public final void loadNearbyMarkings(MarkerManager manager) {
        IGeoPoint centre = mapView.getMapCenter();
        // Only a moved centre triggers a reload, and the initial Double.MAX_VALUE values make the
        // first call load. Each reload reads every marking of the file from the database and
        // filters them, so this check keeps plain redraws from querying.
        if (centre.getLatitude() == loadedLatitude && centre.getLongitude() == loadedLongitude) return;
        loadedLatitude = centre.getLatitude();
        loadedLongitude = centre.getLongitude();
        ArrayList nearby = new ArrayList();
        for (Marker marker : manager.database.getMarkers(manager.session.lastFileId)) {
            if (!MarkerManager.isOutsideBounds(marker.latitude, marker.longitude, loadedLatitude, loadedLongitude, LIMIT_KM)) {
                nearby.add(marker);
            }
        }
        // The manager's list is replaced as a whole rather than edited, so code iterating over a
        // copy of the previous list is not affected.
        manager.markers = nearby;
    }

    /**
     * Used both here and in onLongPress. The banner text there spells out the same 50, so the two
     * must change together.
     */
    public static final double LIMIT_KM = 50;
    public double loadedLatitude = Double.MAX_VALUE;
    public double loadedLongitude = Double.MAX_VALUE;

    public final void drawMarkings(Canvas canvas, Projection projection, AppManager app) {
        // Copied first, so the loop runs over a fixed list even if the manager's list is replaced
        // meanwhile.
        ArrayList markers = new ArrayList(app.markerRepository.markers);
        for (Object o : markers) {
            Marker marker = (Marker) o;
            int type = marker.type;
            // A style of 0 counts as unset and draws black.
            int color = marker.style != 0 ? marker.style : Color.BLACK;
            // Areas, paths and layouts that have a stored path are drawn as shapes. Every other
            // marking, including a shape type without a path, falls through to the point branch.
            if (marker.path != null && (Marker.isAreaType(type) || Marker.isPathType(type) || type == 4)) {
                boolean closed = !Marker.isPathType(type);
                // A path with no points is skipped entirely.
                if (!buildPath(projection, marker.path.points, closed)) continue;
                // The layout image is drawn first, so the fill and the outline stay visible on top
                // of it.
                if (type == 4 && marker.hasImage) drawLayoutImage(canvas, projection, marker);
                if (closed) {
                    fillPaint.setColor(color);
                    // Filled types get alpha 110 of 255 and other closed shapes 50, about 43 and
                    // 20 percent opacity.
                    fillPaint.setAlpha(Marker.isFilledType(type) ? 110 : 50);
                    canvas.drawPath(path, fillPaint);
                }
                linePaint.setColor(color);
                canvas.drawPath(path, linePaint);
                // The vertex picked for moving is marked only on its own marking, and only while a
                // move is pending.
                if (marker == pendingMarker && pending != null) {
                    projection.toPixels(pending, pixel);
                    pointPaint.setColor(positionPaint.getColor());
                    canvas.drawCircle(pixel.x, pixel.y, touchRadius / 2, pointPaint);
                }
            } else {
                projection.toPixels(new GeoPoint(marker.latitude, marker.longitude), pixel);
                // The icon is chosen from the marker's status code at Medium size. Without a
                // bitmap, a dot in the marking's colour is drawn instead.
                Bitmap icon = app.markerIcons.getMarker(MarkerIconCache.statusCodeFor(marker, true), SizeCategory.Medium);
                if (icon != null) {
                    canvas.drawBitmap(icon, pixel.x - icon.getWidth() / 2f, pixel.y - icon.getHeight() / 2f, null);
                } else {
                    pointPaint.setColor(color);
                    canvas.drawCircle(pixel.x, pixel.y, touchRadius / 2, pointPaint);
                }
            }
        }
    }

    /**
     * Draws the trail of accurate fixes up to the given time and returns its length in meters. A
     * fix without accuracy (or the marker added when the provider is disabled) breaks the line.
     */
    public final double drawRoute(Canvas canvas, Projection projection, boolean live, long time) {
        ArrayList<Location> fixes;
        // Copied under the holder's lock, so the loop never sees fixes that are appended
        // meanwhile.
        synchronized (locationHolder) {
            fixes = new ArrayList<>(locationHolder.fixes);
        }
        path.reset();
        Location previous = null;
        double length = 0;
        for (Location fix : fixes) {
            // Stops at the first fix later than the clock time, which relies on the fixes being
            // stored in time order.
            if (!live && fix.getTime() > time) break;
            // Example with a 20 m limit: fixes A (5 m), B (50 m) and C (5 m). B resets previous,
            // so A and C each start a new line, no segment is drawn and the length is 0.
            if (!fix.hasAccuracy() || fix.getAccuracy() > options.gpsAccuracyMeters) {
                previous = null;
                continue;
            }
            projection.toPixels(new GeoPoint(fix.getLatitude(), fix.getLongitude()), pixel);
            if (previous == null) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
                // distanceTo gives the metres between the two fixes, so the length counts only the
                // segments that are drawn.
                length += previous.distanceTo(fix);
            }
            previous = fix;
        }
        linePaint.setColor(positionPaint.getColor());
        canvas.drawPath(path, linePaint);
        return length;
    }

    public final void drawMeasurement(Canvas canvas, Projection projection, GpsTrackThread thread) {
        ArrayList<GeoPoint> points;
        boolean distance;
        // The track and its flag are read together under stateLock so that the points and the kind
        // match; the copy is then drawn outside the lock.
        synchronized (thread.stateLock) {
            if (thread.track == null) return;
            points = new ArrayList<>(thread.track.points);
            distance = thread.measureDistance;
        }
        // A distance measurement draws as an open line; an area measurement is closed and filled.
        if (!buildPath(projection, points, !distance)) return;
        if (!distance) {
            fillPaint.setColor(Color.BLUE);
            fillPaint.setAlpha(50);
            canvas.drawPath(path, fillPaint);
        }
        linePaint.setColor(Color.BLUE);
        canvas.drawPath(path, linePaint);
    }

    public final void drawCurrentTrack(Canvas canvas, Projection projection) {
        TrackImporter track = trackImporter;
        if (track == null) return;
        // Path modes 5 and 7 draw an open line; the area and layout modes close the shape and fill
        // it.
        boolean closed = mode != 5 && mode != 7;
        if (!buildPath(projection, track.points, closed)) return;
        if (closed) {
            fillPaint.setColor(markerColor);
            fillPaint.setAlpha(50);
            canvas.drawPath(path, fillPaint);
        }
        linePaint.setColor(markerColor);
        canvas.drawPath(path, linePaint);
        // Points placed one by one are marked, so each corner can be seen.
        if (mode != 3 && mode != 5) {
            pointPaint.setColor(markerColor);
            for (GeoPoint point : track.points) {
                projection.toPixels(point, pixel);
                // Dots are a quarter of the touch radius, 12 px at density 2.
                canvas.drawCircle(pixel.x, pixel.y, touchRadius / 4, pointPaint);
            }
        }
    }

    /**
     * Builds path from the points in pixels; returns false when there is nothing to draw.
     */
    public final boolean buildPath(Projection projection, ArrayList<GeoPoint> points, boolean closed) {
        // The shared path is reset first, so a false return also leaves it empty.
        path.reset();
        if (points.isEmpty()) return false;
        boolean first = true;
        for (GeoPoint point : points) {
            projection.toPixels(point, pixel);
            if (first) {
                path.moveTo(pixel.x, pixel.y);
                first = false;
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        // Closing needs at least three points; with two, the closing edge would only retrace the
        // single segment.
        if (closed && points.size() > 2) path.close();
        return true;
    }

    /**
     * A dot, with an arrow toward the heading once the sensors have given one.
     */
    public final void drawPosition(Canvas canvas, int x, int y) {
        float azimuth;
        synchronized (locationHolder) {
            // Read under the holder's lock, the same object drawRoute locks for the fixes.
            azimuth = locationHolder.lastAzimuth;
        }
        float size = touchRadius / 2;
        canvas.save();
        // Float.MAX_VALUE marks that no heading is known yet; a plain dot is drawn until one is.
        if (azimuth != Float.MAX_VALUE) {
            // The arrow is built pointing up the canvas and turned about the dot by azimuth
            // degrees, clockwise.
            canvas.rotate(azimuth, x, y);
            Path arrow = new Path();
            // With s = touchRadius / 2, the tip lies 2s above the dot, the back corners s below
            // and s to each side, and the notch s/2 below the dot. At s = 24 px the arrow is 72 px
            // long.
            arrow.moveTo(x, y - size * 2);
            arrow.lineTo(x + size, y + size);
            arrow.lineTo(x, y + size / 2);
            arrow.lineTo(x - size, y + size);
            arrow.close();
            canvas.drawPath(arrow, positionPaint);
            pointPaint.setColor(Color.BLACK);
            canvas.drawCircle(x, y, size / 4, pointPaint);
        } else {
            canvas.drawCircle(x, y, size, positionPaint);
        }
        // Undoes the rotation so later drawing is not turned.
        canvas.restore();
    }

    public final void drawInfoPanel(Canvas canvas, AppManager app, long at, double routeLength) {
        ArrayList<String> lines = new ArrayList<>();
        if (options.showGpsInfo) {
            double latitude = app.sessionBus.getDouble(10000, at);
            double longitude = app.sessionBus.getDouble(10001, at);
            double altitude = app.sessionBus.getDouble(10002, at);
            double accuracy = app.sessionBus.getDouble(10003, at);
            double speed = app.sessionBus.getDouble(10004, at);
            // at 0 asks for the latest satellite value; a past time asks for the value at that
            // time.
            NumericHolder satellites = at == 0 ? app.sessionBus.getLatest(10006) : app.sessionBus.getAt(10006, at);
            // Without a latitude, only the "No GPS fix" row is shown.
            if (latitude == Double.MAX_VALUE) {
                lines.add(FontCompatBase.translateString("No GPS fix"));
            } else {
                String none = "-";
                lines.add(FontCompatBase.translateString("Latitude") + ": " + String.format(Locale.US, "%.6f", latitude));
                lines.add(FontCompatBase.translateString("Longitude") + ": " + (longitude == Double.MAX_VALUE ? none : String.format(Locale.US, "%.6f", longitude)));
                lines.add(FontCompatBase.translateString("Altitude") + ": " + (altitude == Double.MAX_VALUE ? none : FontProviderLookup.formatLength(altitude)));
                lines.add(FontCompatBase.translateString("Accuracy") + ": " + (accuracy == Double.MAX_VALUE ? none : FontProviderLookup.formatLength(accuracy)));
                // The factors treat speed as metres per second: 10 m/s shows as "22.4 mph" or
                // "36.0 km/h".
                lines.add(FontCompatBase.translateString("Speed") + ": " + (speed == Double.MAX_VALUE ? none : (FontProviderLookup.imperialUnits
                        ? String.format(Locale.US, "%.1f mph", speed * 2.23693629) : String.format(Locale.US, "%.1f km/h", speed * 3.6))));
                // Long.MAX_VALUE, from a missing entry or stored as such, shows a dash.
                long count = satellites == null ? Long.MAX_VALUE : satellites.value.longValue();
                lines.add(FontCompatBase.translateString("Satellites") + ": " + (count == Long.MAX_VALUE ? none : String.valueOf(count)));
            }
        }
        if (options.showRouteDistance) {
            lines.add(FontCompatBase.translateString("ROUTE") + ": " + FontProviderLookup.formatLength(routeLength));
        }
        if (target != null) {
            double latitude = app.sessionBus.getDouble(10000, at);
            double longitude = app.sessionBus.getDouble(10001, at);
            // distanceToAsDouble gives metres from the shown position to the destination; a dash
            // stands in while the position is unknown.
            lines.add(FontCompatBase.translateString("DEST") + ": " + (latitude == Double.MAX_VALUE || longitude == Double.MAX_VALUE
                    ? "-" : FontProviderLookup.formatLength(target.distanceToAsDouble(new GeoPoint(latitude, longitude)))));
        }
        float textSize = panelTextPaint.getTextSize();
        float left = options.smallButtonSize * .8f;
        float top = options.smallButtonSize * 1.8f;
        float width = 0;
        for (String line : lines) width = Math.max(width, panelTextPaint.measureText(line));
        // Each row takes 1.3 text sizes. With text size 30 and 3 rows, the baselines fall 39, 78
        // and 117 px below top, and the box ends at 136.5 px, half a row under the last baseline.
        // The width is the widest row plus one text size, half of it on each side.
        canvas.drawRect(left, top, left + width + textSize, top + (lines.size() + 0.5f) * textSize * 1.3f, panelPaint);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), left + textSize / 2, top + (i + 1) * textSize * 1.3f, panelTextPaint);
        }
    }

    // ── Touch ────────────────────────────────────────────────────────────────

    /**
     * Events reach overlays unrotated by the map orientation; the controls are laid out on the
     * screen, so their hit test needs the screen position back.
     */
    public final HitResult hitControls(MotionEvent e, MapView mapView) {
        Point screen = mapView.getProjection().rotateAndScalePoint((int) e.getX(), (int) e.getY(), null);
        return options.hitTest(screen.x, screen.y);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // Finger drawing takes the touches that start on the map, so it does not pan.
        if ((mode != 3 && mode != 5) || trackImporter == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke starts only where no control is hit: either the controls are off, or
                // the hit index is 8, the same index onSingleTapConfirmed uses for every tap when
                // the controls are off.
                drawingStroke = !options.enabled || hitControls(e, mapView).index == 8;
                if (drawingStroke) addTouchPoint(e, mapView);
                // Returning true consumes the gesture, so the map does not pan under the finger.
                return drawingStroke;
            case MotionEvent.ACTION_MOVE:
                if (drawingStroke) addTouchPoint(e, mapView);
                return drawingStroke;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up event is consumed only when it ends a stroke.
                boolean stroke = drawingStroke;
                drawingStroke = false;
                return stroke;
            default:
                // Other actions, such as a second finger, follow the stroke's state.
                return drawingStroke;
        }
    }

    public final void addTouchPoint(MotionEvent e, MapView mapView) {
        Projection projection = mapView.getProjection();
        ArrayList<GeoPoint> points = trackImporter.points;
        if (!points.isEmpty()) {
            // Points closer than a quarter of the touch radius to the last one add nothing.
            projection.toPixels(points.get(points.size() - 1), pixel);
            if (Math.hypot(pixel.x - e.getX(), pixel.y - e.getY()) < touchRadius / 4) return;
        }
        // Raw event coordinates go to fromPixels, matching the toPixels positions compared above.
        points.add((GeoPoint) projection.fromPixels((int) e.getX(), (int) e.getY()));
        mapView.postInvalidate();
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // The compass tile points to the destination while one is set; a tap on it offers to
        // remove it.
        if (options.enabled && target != null) {
            // Checked before the control switch; while a destination is set, a tap inside
            // compassRect never reaches the switch.
            Point screen = mapView.getProjection().rotateAndScalePoint((int) e.getX(), (int) e.getY(), null);
            if (options.compassRect.contains(screen.x, screen.y)) {
                confirmRemoveTarget();
                return true;
            }
        }
        // With the controls off, every tap counts as index 8, which the default case sends on to
        // tapOnMap.
        int index = options.enabled ? hitControls(e, mapView).index : 8;
        switch (index) {
            case 1:
                showMenu(FontCompatBase.translateString("Tools"), options.menuItems, 0);
                break;
            case 2:
                // A running GPS measurement is stopped first. Otherwise, while drawing, the
                // marking is finished; while browsing with no measurement, the tap only redraws.
                if (AppManager.instance.locationTracker.isRecording()) {
                    confirmStop();
                } else if (mode != 0) {
                    finishDrawing();
                }
                break;
            case 3:
                showAddMarkerMenu(new GeoPoint(mapView.getMapCenter()));
                break;
            case 4:
                // In the point and corner modes, this button places a point at the map centre, so
                // points can be added at the crosshair without a long press.
                if (mode == 4 || mode == 6 || mode == 7) {
                    addPoint(new GeoPoint(mapView.getMapCenter()));
                } else {
                    showMenu(FontCompatBase.translateString("Search"), options.findItems, 2);
                }
                break;
            case 5:
                showSettingsMenu();
                break;
            case 6:
                // While drawing, this clears the placed points and keeps the mode; while browsing,
                // it recentres on the position and follows it.
                if (mode != 0) {
                    trackImporter.points.clear();
                } else {
                    followMe();
                }
                break;
            case 7:
                showEventsDialog();
                break;
            default:
                // Map taps open object menus only while browsing. Returning false otherwise lets
                // other overlays see the tap, and skips the redraw below.
                return mode == 0 && tapOnMap(e, mapView);
        }
        mapView.postInvalidate();
        return true;
    }

    /**
     * Panning by hand stops following the own position until the reset button is pressed.
     */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
        followLocation = false;
        return false;
    }

    @Override
    public final boolean onLongPress(MotionEvent e, MapView mapView) {
        GeoPoint point = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        IGeoPoint centre = mapView.getMapCenter();
        // With performance optimization on, only markings near the centre are loaded, so changes
        // more than LIMIT_KM away are refused with a banner.
        if (AppManager.instance.prefs.getBoolean("performance_optimization", false) && MarkerManager.isOutsideBounds(
                point.getLatitude(), point.getLongitude(), centre.getLatitude(), centre.getLongitude(), LIMIT_KM)) {
            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Performance optimization setting enabled. Modifications limited to radius of")
                    + " 50 " + FontCompatBase.translateString("km from center screen coordinates"), 3500));
            return true;
        }
        // A pending move takes priority over both drawing and adding markers.
        if (pendingMarker != null) {
            moveMarking(point);
            return true;
        }
        // In drawing modes the press goes to pressWhileDrawing, which returns false for the finger
        // modes 3 and 5.
        if (mode != 0) return pressWhileDrawing(e, point);
        showAddMarkerMenu(point);
        return true;
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    public final void setMode(int mode) {
        this.mode = mode;
        // Entering a drawing mode always starts with an empty track, and returning to 0 drops any
        // unfinished one.
        this.trackImporter = mode == 0 ? null : new TrackImporter(0);
        this.options.useAltIcon = mode != 0;
        this.movingPoint = -1;
        // A drawing mode starts with its PROMPTS banner; mode 6, for example, asks for long
        // presses to add points.
        if (mode != 0) banner(PROMPTS[mode]);
        // The pending move is dropped, so a long press in the new mode is not taken as a move.
        this.pending = null;
        this.pendingMarker = null;
        mapView.postInvalidate();
    }

    public final void selectPoint(GeoPoint point) {
        // This destination drives the dashed line, the DEST row and the bearing arrow in draw, and
        // the compass tap in onSingleTapConfirmed.
        this.target = point;
        banner("Destination set");
        mapView.postInvalidate();
    }

    public final void confirmRemoveTarget() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext())
                .setMessage(FontCompatBase.translateString("Remove the destination?"))
                .setPositiveButton(FontCompatBase.translateString("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        target = null;
                        banner("Destination removed");
                        mapView.postInvalidate();
                    }
                });
        DialogHelper.showDialog("No", builder, null);
    }

    /**
     * Adds a point in the point modes; a layout takes its four corners in turn, and the stop
     * button finishes it.
     */
    public final void addPoint(GeoPoint point) {
        if (mode == 4) {
            addCorner(point);
            return;
        }
        // In the point modes, new points are appended at the end of the track in the order they
        // are placed.
        trackImporter.points.add(point);
        // Completable.complete() with no scheduler completes during subscribe, so the observer
        // (kind 1 for an area, 2 for a path) runs before addPoint returns. It is kept so that
        // onDetach can dispose it.
        ActionCompletionObserver counter = new ActionCompletionObserver(this, mode == 6 ? 1 : 2);
        Completable.complete().subscribe(counter);
        disposables.add(counter);
    }

    /**
     * Hands the drawn points to MarkerManager's create dialog as a marking of the mode's type, or
     * tells that there are too few points. Either way browsing resumes.
     */
    public final void finishDrawing() {
        TrackImporter track = trackImporter;
        int type = mode;
        boolean distance = Marker.isPathType(type);
        // A layout needs exactly its four corners; areas and paths leave the minimum count to
        // TrackImporter.hasMinPoints.
        boolean enough = track != null && (type == 4 ? track.points.size() == 4 : track.hasMinPoints(distance));
        // Only closed shapes are checked for crossing edges, so a path may cross itself.
        if (enough && !distance && crosses(track.points)) {
            // The marking stays open, so its points can be put right (a drawn area is drawn anew).
            banner(type == 3 ? "Error: Intersecting lines in the area. Draw by following the area border" : type == 4
                    ? "Error: Lines intersect" : "Error: Intersecting lines in the area. Fix the points to complete the measurement. Select a point with long press to move it.");
            // A finger-drawn area is cleared so it can be drawn anew, while placed points are kept
            // so they can be moved.
            if (type == 3) track.points.clear();
            return;
        }
        if (enough) {
            // The MarkerData is built from a new TrackImporter made from the track, before setMode
            // below drops trackImporter.
            MarkerData data = type == 4 ? new MarkerData(new TrackImporter(track))
                    : new MarkerData(type, new TrackImporter(track), markerColor, false);
            EventBus.getDefault().post(data);
        } else {
            banner(distance ? "Too few points selected to measure distance" : "Too few points selected to measure area");
        }
        // Reached after posting and after the too-few banner alike, but not after a crossing
        // error, which keeps the drawing open.
        setMode(0);
    }

    /**
     * What each drawing mode asks for when it starts.
     */
    public static final String[] PROMPTS = {null, null, null, "Draw area to map", "Long press map to select top-left corner",
            "Draw path to map", "Long press map to add points", "Long press map to add points"};
    /**
     * Indexed by the corner count before the new corner is added. After the first corner, index 0
     * asks for the top-right corner; after the fourth, index 3 says all corners are selected.
     */
    public static final String[] CORNER_PROMPTS = {"Select top-right corner", "Select bottom-left corner",
            "Select bottom-right corner", "All corners selected. Press stop button when finished"};
    /**
     * The index of the placed point a long press picked for moving, or -1.
     */
    public int movingPoint = -1;

    public static void banner(String text) {
        // Banners from here show for 3.5 seconds in the default style.
        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(text), 3500));
    }

    /**
     * Corners are asked top-left, top-right, bottom-left, bottom-right and kept as the ring
     * Marker.toBounds reads: top-left, top-right, bottom-right, bottom-left.
     */
    public final void addCorner(GeoPoint point) {
        ArrayList<GeoPoint> points = trackImporter.points;
        int count = points.size();
        // A fifth corner is ignored; the stop button finishes the layout.
        if (count == 4) return;
        // Trace: corners 1 to 3 go to indices 0, 1 and 2. The fourth corner (bottom-right) is
        // inserted at 2, which pushes bottom-left to 3.
        points.add(count == 3 ? 2 : count, point);
        banner(CORNER_PROMPTS[count]);
    }

    /**
     * A long press in the point and corner modes moves the point picked before, picks a placed
     * point under the finger, or places a new one.
     */
    public final boolean pressWhileDrawing(MotionEvent e, GeoPoint point) {
        // The finger modes return false, leaving the long press unhandled.
        if (trackImporter == null || mode == 3 || mode == 5) return false;
        ArrayList<GeoPoint> points = trackImporter.points;
        if (movingPoint >= 0) {
            // setCoords changes the stored GeoPoint itself, so the track and its drawing follow
            // without replacing the list entry.
            points.get(movingPoint).setCoords(point.getLatitude(), point.getLongitude());
            movingPoint = -1;
        } else if ((movingPoint = pointAt(e.getX(), e.getY())) >= 0) {
            banner(mode == 4 ? "Long press map to move corner" : "Long press map to move point");
        } else {
            addPoint(point);
        }
        mapView.postInvalidate();
        return true;
    }

    public final int pointAt(float x, float y) {
        Projection projection = mapView.getProjection();
        ArrayList<GeoPoint> points = trackImporter.points;
        // The search runs from the newest point down, so where points overlap the last one placed
        // wins. The hit radius is half the touch radius.
        for (int i = points.size() - 1; i >= 0; i--) {
            projection.toPixels(points.get(i), pixel);
            if (Math.hypot(pixel.x - x, pixel.y - y) <= touchRadius / 2) return i;
        }
        return -1;
    }

    /**
     * True when two edges of the closed outline that do not share a corner cross.
     */
    public static boolean crosses(ArrayList<GeoPoint> points) {
        int count = points.size();
        // Edge i runs from point i to point i + 1, wrapping to point 0. Adjacent edges share a
        // corner and are skipped: j starts at i + 2, and the pair of the first and last edges is
        // excluded.
        for (int i = 0; i < count; i++) {
            GeoPoint a = points.get(i);
            GeoPoint b = points.get((i + 1) % count);
            for (int j = i + 2; j < count; j++) {
                if (i == 0 && j == count - 1) continue;
                GeoPoint c = points.get(j);
                GeoPoint d = points.get((j + 1) % count);
                // Both tests need strictly opposite signs, so edges that only touch, or lie on one
                // line, do not count. The square (0,0),(0,1),(1,1),(1,0) gives false; swapping its
                // last two points makes edges 1 and 3 cross, giving true.
                if (side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0) return true;
            }
        }
        return false;
    }

    public static double side(GeoPoint a, GeoPoint b, GeoPoint p) {
        // The sign of the cross product of a→b and a→p, with longitude as x and latitude as y: +1
        // when p lies left of the line, -1 right of it, 0 on it. The degrees are treated as flat
        // plane coordinates.
        return Math.signum((b.getLongitude() - a.getLongitude()) * (p.getLatitude() - a.getLatitude())
                - (b.getLatitude() - a.getLatitude()) * (p.getLongitude() - a.getLongitude()));
    }

    public final void confirmStop() {
        new AlertDialog.Builder(mapView.getContext())
                .setMessage(FontCompatBase.translateString("Stop measurement?"))
                .setPositiveButton(FontCompatBase.translateString("Stop"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stopping ends the recording on the tracker thread; the redraw then shows
                        // the measurement in its final state.
                        AppManager.instance.locationTracker.thread.stopRecording();
                        mapView.postInvalidate();
                    }
                })
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .create().show();
    }

    /**
     * Stretches the layout's image over its four corners.
     */
    public final void drawLayoutImage(Canvas canvas, Projection projection, Marker marker) {
        Bitmap image = AppManager.instance.markerRepository.loadBitmap(marker.name);
        ArrayList<GeoPoint> corners = marker.path.points;
        if (image == null || corners.size() != 4) return;
        float w = image.getWidth();
        float h = image.getHeight();
        // The image corners follow the stored ring order (top-left, top-right, bottom-right,
        // bottom-left), so each image corner lands on its own map corner.
        float[] source = {0, 0, w, 0, w, h, 0, h};
        float[] target = new float[8];
        for (int i = 0; i < 4; i++) {
            projection.toPixels(corners.get(i), pixel);
            target[2 * i] = pixel.x;
            target[2 * i + 1] = pixel.y;
        }
        Matrix matrix = new Matrix();
        // With four point pairs, setPolyToPoly sets a perspective mapping. It returns false when
        // the points admit no mapping, and then the image is not drawn.
        if (matrix.setPolyToPoly(source, 0, target, 0, 4)) canvas.drawBitmap(image, matrix, null);
    }

    /**
     * Centres on the own position again, facing north, and keeps following it.
     */
    public final void followMe() {
        followLocation = true;
        target = null;
        // Resetting the followed position makes the next frame recentre the map, even if the
        // position has not changed.
        followedLatitude = Double.MAX_VALUE;
        followedLongitude = Double.MAX_VALUE;
        mapView.setMapOrientation(0f);
        String message = locationHolder.lastFix() != null ? "Map centralized" : "Waiting for GPS location...";
        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(message), 1500));
    }

    public final void moveMarking(GeoPoint point) {
        Marker marker = pendingMarker;
        GeoPoint vertex = pending;
        // Both are cleared first, so the next long press is no longer taken as a move.
        pendingMarker = null;
        pending = null;
        MarkerManager manager = AppManager.instance.markerRepository;
        MarkerDatabase database = manager.database;
        int fileId = manager.session.lastFileId;
        // vertex is one of marker.path.points itself (tapOnMap passes the stored GeoPoint), so
        // setCoords edits the marking in place, and then the whole point list is rewritten.
        if (vertex != null && marker.path != null) {
            vertex.setCoords(point.getLatitude(), point.getLongitude());
            // The points are stored as latitude-longitude pairs of little-endian doubles, as
            // MarkerDatabase.insertMarker writes them.
            ArrayList<GeoPoint> points = marker.path.points;
            // 16 bytes per point; five points make an 80-byte blob.
            ByteBuffer buffer = ByteBuffer.allocate(points.size() * 16);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (GeoPoint p : points) {
                buffer.putDouble(p.getLatitude());
                buffer.putDouble(p.getLongitude());
            }
            ContentValues values = new ContentValues();
            values.put("area", buffer.array());
            // Locked on the database object, and try-with-resources closes the handle after the
            // update.
            synchronized (database) {
                try (SQLiteDatabase db = database.getWritableDatabase()) {
                    // The row is matched by file and by guid, with marker.name supplying the guid
                    // value.
                    db.update("markers", values, "fileId = ? AND guid = ?", new String[]{String.valueOf(fileId), marker.name});
                }
            }
        } else {
            // A point marking moves by its own coordinates, stored through updateMarkerLocation.
            marker.latitude = point.getLatitude();
            marker.longitude = point.getLongitude();
            database.updateMarkerLocation(fileId, marker);
        }
        banner("Moved");
        mapView.postInvalidate();
    }

    /**
     * Finds the marking under the tap: marker icons first, then path and area vertices, then path
     * lines, then area and layout insides, newest marking first.
     */
    public final boolean tapOnMap(MotionEvent e, MapView mapView) {
        Projection projection = mapView.getProjection();
        float x = e.getX();
        float y = e.getY();
        GeoPoint tapped = (GeoPoint) projection.fromPixels((int) x, (int) y);
        // Copied, so the passes below all see the same list even if the manager's list is replaced
        // meanwhile.
        ArrayList markers = new ArrayList(AppManager.instance.markerRepository.markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = (Marker) markers.get(i);
            // First pass: point markings (anything not drawn as a shape) within the full touch
            // radius.
            if (marker.path == null || !(Marker.isAreaType(marker.type) || Marker.isPathType(marker.type) || marker.type == 4)) {
                projection.toPixels(new GeoPoint(marker.latitude, marker.longitude), pixel);
                if (Math.hypot(pixel.x - x, pixel.y - y) <= touchRadius) {
                    showObjectMenu(marker, null, new GeoPoint(marker.latitude, marker.longitude));
                    return true;
                }
            }
        }
        // Second pass: vertices of areas and paths within half the radius. The stored vertex is
        // passed, and moveMarking may later edit it. Layout corners are not offered.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = (Marker) markers.get(i);
            if (marker.path == null || !(Marker.isAreaType(marker.type) || Marker.isPathType(marker.type))) continue;
            for (GeoPoint vertex : marker.path.points) {
                projection.toPixels(vertex, pixel);
                if (Math.hypot(pixel.x - x, pixel.y - y) <= touchRadius / 2) {
                    showObjectMenu(marker, vertex, vertex);
                    return true;
                }
            }
        }
        // Third pass: path segments. The tapped map point is passed instead of a vertex.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = (Marker) markers.get(i);
            if (marker.path == null || !Marker.isPathType(marker.type)) continue;
            ArrayList<GeoPoint> points = marker.path.points;
            for (int j = 1; j < points.size(); j++) {
                projection.toPixels(points.get(j - 1), pixel);
                projection.toPixels(points.get(j), pixel2);
                if (segmentDistance(x, y, pixel.x, pixel.y, pixel2.x, pixel2.y) <= touchRadius / 2) {
                    showObjectMenu(marker, null, tapped);
                    return true;
                }
            }
        }
        // Fourth pass: the insides of areas and layouts.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = (Marker) markers.get(i);
            if (marker.path == null || !(Marker.isAreaType(marker.type) || marker.type == 4)) continue;
            if (contains(projection, marker.path.points, x, y)) {
                showObjectMenu(marker, null, tapped);
                return true;
            }
        }
        return false;
    }

    public static double segmentDistance(float px, float py, float ax, float ay, float bx, float by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        // t is where p projects onto ab, as a share of its length, clamped to [0,1] so points
        // beyond an end measure to that end. A zero-length segment measures to a. Example: p
        // (15,0), a (0,0), b (10,0) gives t 1.5, clamped to 1, and a distance of 5.
        double t = lengthSquared == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /**
     * Even-odd test of the point against the polygon in screen pixels.
     */
    public final boolean contains(Projection projection, ArrayList<GeoPoint> points, float x, float y) {
        boolean inside = false;
        int count = points.size();
        if (count < 3) return false;
        // j trails i, so each pass tests edge j→i, starting with the closing edge from the last
        // point back to the first.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            projection.toPixels(points.get(i), pixel);
            projection.toPixels(points.get(j), pixel2);
            // An edge counts when it straddles the horizontal line through y and crosses it to the
            // right of x. The straddle test also keeps the division's denominator non-zero, and an
            // odd count means inside.
            if ((pixel.y > y) != (pixel2.y > y)
                    && x < (pixel2.x - pixel.x) * (y - pixel.y) / (float) (pixel2.y - pixel.y) + pixel.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The rows follow the row numbers MenuClickListener action 5 maps for each kind of marking.
     */
    public final void showObjectMenu(Marker marker, GeoPoint vertex, GeoPoint point) {
        // While a menu is still showing, further taps open nothing.
        if (activeDialog != null && activeDialog.isShowing()) return;
        int type = marker.type;
        // Set even when vertex is null, so a menu opened without a vertex clears any vertex picked
        // before.
        pending = vertex;
        ArrayList<String> rows = new ArrayList<>();
        if (Marker.isAreaType(type)) {
            // "Move Point" leads the list only when a vertex was tapped, which shifts every
            // following row down by one.
            if (pending != null) addRows(rows, "Move Point");
            addRows(rows, "Show Direction", "Copy Coordinates (lat,lon)", "Copy Area", "Copy Perimeter", "Calculate Volume",
                    "Estimate Seed Amount", "Show Info", "Change Color", "Remove");
        } else if (type == 4) {
            addRows(rows, "Show Direction", "Copy Coordinates (lat,lon)", "Copy Area", "Copy Perimeter", "Calculate Volume",
                    "Show Info", "Remove");
        } else if (!Marker.isPathType(type)) {
            addRows(rows, "Copy Coordinates (lat,lon)", "Show Info", "Move", "Remove");
        } else {
            if (pending != null) addRows(rows, "Move Point");
            addRows(rows, "Show Direction", "Copy Coordinates (lat,lon)", "Copy Distance", "Show Info", "Change Color", "Remove");
        }
        String title = Marker.typeLabel(type);
        if (marker.description != null && !marker.description.isEmpty()) title = title + ": " + marker.description;
        AlertDialog dialog = new AlertDialog.Builder(mapView.getContext())
                .setTitle(title)
                .setItems(rows.toArray(new String[0]), new app.map.MenuClickListener(this, 5, marker, point))
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .create();
        // The cancel listener receives this overlay, so cancelling the menu can act on it.
        dialog.setOnCancelListener(new DialogCancelListener(this));
        activeDialog = dialog;
        dialog.show();
    }

    public static String toggleLabel(boolean on, String whenOn, String whenOff, String what) {
        // Each half is translated on its own; with showGpsInfo true, the row reads "Hide" followed
        // by "GPS Info".
        return FontCompatBase.translateString(on ? whenOn : whenOff) + " " + FontCompatBase.translateString(what);
    }

    public static void addRows(ArrayList<String> rows, String... labels) {
        for (String label : labels) rows.add(FontCompatBase.translateString(label));
    }

    /**
     * Items 0 to 2 create a general, warning or info marker at the point.
     */
    public final void showAddMarkerMenu(GeoPoint point) {
        ArrayList<String> rows = new ArrayList<>();
        addRows(rows, "General Marker", "Warning Marker", "Info Marker");
        new AlertDialog.Builder(mapView.getContext())
                .setTitle(FontCompatBase.translateString("Add Marker"))
                .setItems(rows.toArray(new String[0]), new app.ui.ActionClickListener(this, point, 5))
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .create().show();
    }

    public final void showMenu(String title, Object[] items, int menu) {
        ActionAdapter adapter = new ActionAdapter(mapView.getContext());
        // menu is passed to MapMenuListener: onSingleTapConfirmed uses 0 for the Tools list and 2
        // for Search.
        adapter.addAll(items);
        new AlertDialog.Builder(mapView.getContext())
                .setTitle(title)
                .setAdapter(adapter, new MapMenuListener(options, menu))
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .create().show();
    }

    /**
     * The rows follow the cases of MapMenuListener mode 1; the toggles name what a tap does.
     */
    public final void showSettingsMenu() {
        ArrayList<String> rows = new ArrayList<>();
        rows.add(toggleLabel(options.invertOutdoorColors, "Normalize", "Invert", "Background Colors"));
        addRows(rows, "Select Map Type", "Select Measurement Color", "Select Area Unit", "Select Distance Unit",
                "Set GPS Accuracy");
        rows.add(toggleLabel(options.showAccuracyRadius, "Hide", "Show", "GPS Accuracy Circle"));
        rows.add(toggleLabel(options.showGpsInfo, "Hide", "Show", "GPS Info"));
        rows.add(toggleLabel(options.showTimeline, "Hide", "Show", "Timeline"));
        rows.add(toggleLabel(options.showRouteDistance, "Hide", "Show", "Route Distance"));
        addRows(rows, "Take Screenshot");
        new AlertDialog.Builder(mapView.getContext())
                .setTitle(FontCompatBase.translateString("Settings"))
                .setItems(rows.toArray(new String[0]), new MapMenuListener(options, 1))
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .create().show();
    }

    /**
     * Lists the event types with their shown state; Done writes them into the store's own filter
     * map and saves it through ActionClickListener.
     */
    public final void showEventsDialog() {
        Context context = mapView.getContext();
        LayerListView layers = new LayerListView(context, AppManager.instance.eventFilterStore.filters);
        // Check All and Uncheck All sit above the list and change only the rows until Done.
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(textButton(context, "Check All", new CheckAllListener(layers, 0)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(textButton(context, "Uncheck All", new CheckAllListener(layers, 1)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(buttons);
        content.addView(layers);
        new AlertDialog.Builder(context)
                .setTitle(FontCompatBase.translateString("Events"))
                .setView(content)
                .setPositiveButton(FontCompatBase.translateString("Done"), new app.ui.ActionClickListener(AppManager.instance.eventFilterStore, layers, 2))
                .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                .create().show();
    }

    /**
     * Draws the map as it shows (tiles, markings, panel and controls) into a JPEG named from the
     * time in the Screenshots folder, and offers it for sharing.
     */
    public final void takeScreenshot() {
        try {
            Bitmap shot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            // mapView.draw renders the tiles and every overlay, this one included, into the
            // bitmap.
            mapView.draw(new Canvas(shot));
            String name = "Screenshot " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
            File file = FileUtils.getUniqueFile(AppManager.instance.storage.getPath(1) + "/" + name, ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // compress reports failure by returning false, so the failure is turned into an
                // exception to reach the error banner.
                if (!shot.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Not written: " + file);
            }
            banner("Screen captured");
            AppManager.instance.shareScreenshot(file);
        } catch (Exception e) {
            e.printStackTrace();
            banner("Error: Failed to take screenshot");
        }
    }

    public static Button textButton(Context context, String label, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(FontCompatBase.translateString(label));
        button.setOnClickListener(listener);
        return button;
    }

    // ── Calculators used by the volume and seed dialogs ──────────────────────

    /**
     * Share of the prism volume filled by each shape: prism, cone or pyramid, hemiellipsoid,
     * paraboloid.
     */
    public static double shapeFactor(int shape) {
        switch (shape) {
            case 1:
                return 1.0 / 3.0;
            case 2:
                return 2.0 / 3.0;
            case 3:
                return 0.5;
            default:
                // Any other shape number, 0 included, counts as a prism.
                return 1.0;
        }
    }

    /**
     * Volume in cubic metres, or cubic feet when imperial. prismVolume is base area times height
     * in cubic metres.
     */
    public static void updateCubicVolume(boolean imperial, double prismVolume, int shape, String label, TextView display, AtomicDouble value) {
        double volume = prismVolume * shapeFactor(shape);
        // 35.3146667 cubic feet per cubic metre: a 10 m³ prism as a cone is 3.33 m³, shown as
        // 117.72 ft³.
        double shown = imperial ? volume * 35.3146667 : volume;
        value.set(shown);
        display.setText(label + String.format(Locale.US, "%.2f", shown) + (imperial ? " ft\u00B3" : " m\u00B3"));
    }

    /**
     * Volume in litres, or US gallons when imperial.
     */
    public static void updateLiquidVolume(boolean imperial, double prismVolume, int shape, String label, TextView display, AtomicDouble value) {
        double volume = prismVolume * shapeFactor(shape);
        // 1 m³ is 1000 l or 264.172052 US gal: a 2 m³ paraboloid is 1 m³, shown as 1000.00 l or
        // 264.17 gal.
        double shown = imperial ? volume * 264.172052 : volume * 1000.0;
        value.set(shown);
        display.setText(label + String.format(Locale.US, "%.2f", shown) + (imperial ? " gal" : " l"));
    }

    /**
     * Half-range of the shape preview: large enough for the height and half the width, with a
     * fifth to spare.
     */
    public static double computeCeil(double height, double width) {
        double ceil = Math.max(Math.abs(height), width / 2.0) * 1.2;
        // Height 5 and width 8 give max(5, 4) × 1.2 = 6. Zero sizes, or a NaN result, fall back to
        // 1.0.
        return ceil > 0 ? ceil : 1.0;
    }

    /**
     * Seeds for the area: one per row width times seed spacing, both in centimetres (inches when
     * imperial). Unparsed or non-positive input stores -1 and shows the bare label.
     */
    public static void updateConversion(MapController owner, double area, TextView view, EditText rowWidth,
            EditText spacing, AtomicLong total, String label, boolean imperial) {
        try {
            double toMeters = imperial ? 0.0254 : 0.01;
            double cell = Double.parseDouble(rowWidth.getText().toString()) * toMeters
                    * Double.parseDouble(spacing.getText().toString()) * toMeters;
            // The negated test also rejects NaN, zero and negative products, sending them to the
            // -1 branch.
            if (!(cell > 0)) throw new NumberFormatException();
            // Rounded up, so a partly covered cell still counts as a seed: rows 75 cm apart with
            // seeds every 20 cm give 0.15 m² per seed, and 1000 m² needs 6667 seeds.
            long seeds = (long) Math.ceil(area / cell);
            total.set(seeds);
            view.setText(label + seeds);
        } catch (NumberFormatException e) {
            total.set(-1L);
            view.setText(label);
        }
    }

    /**
     * Shows how many points the marking being added has.
     */
    public static void updatePointCount(int count) {
        // The count banner shows for 1.5 seconds, shorter than the 3.5 seconds banner uses.
        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Points") + ": " + count, 1500));
    }
}
