/*
 * Draws the map's measuring controls, crosshair and heading arrow, and starts GPS measurements.
 * The constructor loads sizes, paints, scaled icons, the menu entries and display preferences
 * once. drawOverlay lays out each button rectangle on every frame and paints it. hitTest reads
 * those same rectangles to turn a touch into an action index, so touches map to buttons only after
 * a frame has been drawn. The static startMeasuring switches the shared tracking thread into
 * recording under its state lock, wakes it, notifies listeners and then warns about background
 * limits, while saveZoom and centerOn keep the stored zoom within the selected map source's
 * maximum.
 */
package app.map.dialog;

import app.map.GpsTrackThread;
import app.map.HeadingTracker;
import app.map.LabeledImage;
import app.map.Listener;
import app.map.LocationSample;
import app.map.LocationTracker;
import app.map.MapSources;
import app.map.ToastMessage;
import app.map.TrackImporter;
import app.compat.FontCompatBase;
import app.geo.GeoUtils;
import app.ui.AppManager;

import com.ralmerel.fieldmate.R;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class MeasureOverlay {
	public final MapController controller;
	public boolean enabled = true;
	public boolean controlsHidden = false;
	/**
	 * Display options are read from shared preferences in the constructor. Of these, only
	 * invertOutdoorColors is acted on in this class, by tinting the tile overlay at construction.
	 */
	public boolean invertOutdoorColors;
	public boolean showAccuracyRadius;
	public boolean showGpsInfo;
	public boolean showTimeline;
	public boolean showRouteDistance;
	public int gpsAccuracyMeters;
	public final Context context;

	public final Rect textBounds = new Rect();
	public final Paint textPaint = new Paint();
	public final Paint fillPaint;
	public final Paint crossPaint;
	public final GradientDrawable topShadow;
	public final GradientDrawable bottomShadow;
	/**
	 * Hit areas in screen pixels. drawOverlay recomputes them on each frame in which controls are
	 * visible, and hitTest reads them. They start empty, so contains() is false for all of them
	 * until the first draw.
	 */
	public final RectF measureRect = new RectF();
	public final RectF drawRect = new RectF();
	public final RectF addPointRect = new RectF();
	public final RectF selectRect = new RectF();
	public final RectF resetRect = new RectF();
	/**
	 * Set only by drawBearingArrow and never checked by hitTest.
	 */
	public final RectF compassRect = new RectF();
	public final RectF eventsRect = new RectF();
	/**
	 * Pixel size of the three large bottom buttons. smallButtonSize is three quarters of it and
	 * sizes the top-right column and the compass.
	 */
	public final float buttonSize;
	public final float smallButtonSize;

	public final int rightMargin;
	public final int bottomMargin;

	public final int crosshairSize;
	public final int barHeight;

	public final LabeledImage[] menuItems;
	public final LabeledImage[] findItems;
	public final Bitmap measureIcon;
	public final Bitmap measureIconAlt;
	public final Bitmap drawIcon;
	public final Bitmap addPointIcon;
	public final Bitmap selectIcon;
	public final Bitmap resetIcon;
	public final Bitmap compassIcon;

	/**
	 * When true, the alternate measure icon is drawn and hitTest reports index 2 for the measure
	 * button, the same as while a track is recording.
	 */
	public boolean useAltIcon = false;

	public static void startMeasuring(boolean measureDist) {
		LocationTracker tracker = AppManager.instance.locationTracker;
		// Mode 2 means distance and 1 means area. Only the boolean distanceMode derived from it is
		// used below.
		int mode = measureDist ? 2 : 1;
		GpsTrackThread trackThread = tracker.thread;
		boolean distanceMode = mode == 2;
		boolean changed;
		// The check and the setup share stateLock, so two callers cannot both start a track. If
		// one is already recording, nothing is reset and changed stays false.
		synchronized (trackThread.stateLock) {
			if (!trackThread.recording) {
				trackThread.track = new TrackImporter(0);
				trackThread.recording = true;
				trackThread.measureDistance = distanceMode;
				trackThread.recordPoint();
				trackThread.publisher.addSample(new LocationSample(800, trackThread.locationSource.lastFix()));
				changed = true;
			} else {
				changed = false;
			}
		}
		// notify() must be called while holding sleepLock's monitor. It wakes the tracking thread
		// if it waits there, even when this call started no new recording.
		synchronized (trackThread.sleepLock) {
			trackThread.sleepLock.notify();
		}
		if (changed) {
			// Every registered listener is told that a measurement started.
			Iterator iterator = tracker.items.iterator();
			if (iterator.hasNext()) {
				iterator.next().getClass();
				for (Listener listener : tracker.items) listener.refresh();
			}
		}
		// The toast is posted whether or not this call actually started the recording.
		String message = measureDist ? "GPS distance measurement started" : "GPS area measurement started";
		EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(message), 2500));

		// Below Android Q there is no separate background-location permission, so it counts as
		// granted.
		boolean locationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
				ContextCompat.checkSelfPermission(AppManager.instance.appService, "android.permission.ACCESS_BACKGROUND_LOCATION") ==
						PackageManager.PERMISSION_GRANTED;

		String alertMessage = "";
		if (locationPermission) {
			Context context = AppManager.instance.appService;
			boolean bgRestricted = false;
			// Background work counts as restricted when the user restricted the app on Android P
			// or later. Otherwise it counts as restricted when the app is not exempt from battery
			// optimizations, and that check also covers every version below P.
			ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && manager.isBackgroundRestricted()) {
				bgRestricted = true;
			} else {
				PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
				String packageName = context.getPackageName();
				if (!pm.isIgnoringBatteryOptimizations(packageName)) {
					bgRestricted = true;
				}
			}
			if (bgRestricted) {
				// While tip 1 is not marked checked, it is shown instead of the alert. After that,
				// the screen-on alert message is queued instead.
				if (!AppManager.instance.tips.isTipChecked(1)) {
					AppManager.instance.tips.showTip(1);
				} else {
					alertMessage = FontCompatBase.translateString("Keep screen on to ensure successful measurement. " +
							"Read more: About > Tips > Measure Screen Off");
				}
			}
		}
		// Without the permission, the battery checks above are skipped and this message is used
		// instead.
		if (!locationPermission) {
			alertMessage = FontCompatBase.translateString("Background location restricted. " +
					"Keep screen on to ensure successful measurement");
		}
		// The alert is delayed 2500 ms on the io scheduler, the same length as the start toast.
		// The observer is added to the app's CompositeDisposable, so disposing that composite
		// cancels a pending alert.
		if (!alertMessage.isEmpty()) {
			CompositeDisposable disposables = AppManager.instance.disposables;
			Completable timer = Completable.timer(2500L, TimeUnit.MILLISECONDS, Schedulers.io());
			ActionCompletionObserver action = new ActionCompletionObserver(alertMessage, 3);
			timer.subscribe(action);
			disposables.add(action);
		}
	}

	public MeasureOverlay(Context context, MapController controller) {
		// Every size comes from a pixel dimension resource, so the layout scales with screen
		// density.
		barHeight = context.getResources().getDimensionPixelSize(R.dimen.overlay_bar_height);
		int textSize = context.getResources().getDimensionPixelSize(R.dimen.overlay_text_size);

		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.BLACK);
		textPaint.setAlpha(255);
		textPaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setColor(ContextCompat.getColor(AppManager.instance.appService, R.color.overlay_box));

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		crosshairSize = context.getResources().getDimensionPixelSize(R.dimen.overlay_crosshair);

		int stroke = context.getResources().getDimensionPixelSize(R.dimen.overlay_crosshair_stroke);

		crossPaint = new Paint();
		crossPaint.setColor(Color.BLACK);

		crossPaint.setStrokeCap(Paint.Cap.ROUND);
		crossPaint.setStrokeWidth(stroke);

		crossPaint.setAntiAlias(true);

		// Both shadows fade from black at alpha 140 of 255 to fully transparent. They darken the
		// top and bottom strips, each barHeight tall, that drawOverlay paints.
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{Color.argb(140, 0, 0, 0), Color.argb(0, 0, 0, 0)});
		topShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[]{Color.argb(140, 0, 0, 0), Color.argb(0, 0, 0, 0)});
		bottomShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        buttonSize = context.getResources().getDimensionPixelSize(R.dimen.overlay_button_size);
		// Example: a 96 px button gives 72 px small buttons, and a 90 px button gives 67.5.
		smallButtonSize = buttonSize * 0.75f;
		rightMargin = context.getResources().getDimensionPixelSize(R.dimen.overlay_right_margin);
		bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.overlay_bottom_margin);

		// This local int shadows the float field. Icons are scaled to the truncated size, so a
		// small size of 67.5 gives 67 px bitmaps.
		int buttonSize = (int) this.buttonSize;
		measureIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.button_measure), buttonSize, buttonSize, false);
		measureIconAlt = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.button_measure_alt), buttonSize, buttonSize, false);
		drawIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.button_draw), buttonSize, buttonSize, false);
		addPointIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.button_add), buttonSize, buttonSize, false);

		int smallButtonSize = (int) this.smallButtonSize;
		selectIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.button_select), smallButtonSize, smallButtonSize, false);
		resetIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.button_reset), smallButtonSize, smallButtonSize, false);
		compassIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.compass_tile), smallButtonSize, smallButtonSize, false);

		this.context = context;

		// Labels that appear on several items share one decoded bitmap.
		Bitmap gpsLabel = BitmapFactory.decodeResource(context.getResources(), R.drawable.label_gps);
		Bitmap drawLabel = BitmapFactory.decodeResource(context.getResources(), R.drawable.label_draw);
		Bitmap searchLabel = BitmapFactory.decodeResource(context.getResources(), R.drawable.label_search);

		// Each title is translated once here. The area and distance variants of GPS and drawing
		// share one label bitmap.
		menuItems = new LabeledImage[]{
				new LabeledImage(FontCompatBase.translateString("Start GPS Area Measurement"),
						gpsLabel),
				new LabeledImage(FontCompatBase.translateString("Start GPS Distance Measurement"),
						gpsLabel),
				new LabeledImage(FontCompatBase.translateString("Draw To Measure Area"),
						drawLabel),
				new LabeledImage(FontCompatBase.translateString("Draw To Measure Distance"),
						drawLabel),
				new LabeledImage(FontCompatBase.translateString("Add Points To Measure Area"),
						BitmapFactory.decodeResource(context.getResources(), R.drawable.label_add)),
				new LabeledImage(FontCompatBase.translateString("Add Points To Measure Distance"),
						BitmapFactory.decodeResource(context.getResources(), R.drawable.label_add_dist)),
				new LabeledImage(FontCompatBase.translateString("Select Corners To Make Layout"),
						BitmapFactory.decodeResource(context.getResources(), R.drawable.label_select)),
				new LabeledImage(FontCompatBase.translateString("Reset Route"),
						BitmapFactory.decodeResource(context.getResources(), R.drawable.label_reset)),
		};
		findItems = new LabeledImage[]{
				new LabeledImage(FontCompatBase.translateString("Find Location"),
						searchLabel),
				new LabeledImage(FontCompatBase.translateString("Find Map Marking"),
						searchLabel),
		};

		this.controller = controller;

		// Every option defaults to off, and the accuracy to 25, when the preference is unset. They
		// are read only at construction.
		invertOutdoorColors = AppManager.instance.prefs.getBoolean("invert_outdoor_colors", false);
		showAccuracyRadius = AppManager.instance.prefs.getBoolean("show_gps_accuracy_radius", false);
		showGpsInfo = AppManager.instance.prefs.getBoolean("show_gps_info", false);
		showTimeline = AppManager.instance.prefs.getBoolean("show_timeline", false);
		showRouteDistance = AppManager.instance.prefs.getBoolean("show_gps_route_distance", false);
		gpsAccuracyMeters = AppManager.instance.prefs.getInt("gps_accuracy_meters", 25);
		// The filter is only applied when the option is on; nothing here clears an existing filter
		// when it is off.
		if (invertOutdoorColors) {
			controller.mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
		}
	}

	/**
	 * Clamps the map to the selected source's maximum zoom before saving. For example, zoom 20.5
	 * with a maximum of 19 moves the map to 19 and stores 19.0 under map_zoom. apply() writes the
	 * preference asynchronously.
	 */
	public final void saveZoom() {
		double zoomLevel = controller.mapView.getZoomLevelDouble();
		double maxZoom = MapSources.getSelectedSource().getMaximumZoomLevel();
		if (zoomLevel > maxZoom) {
			controller.mapView.getController().setZoom(maxZoom);
			zoomLevel = maxZoom;
		}
		SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
		editor.putFloat("map_zoom", (float) zoomLevel);
		editor.apply();
	}

	/**
	 * Turns followLocation off, resets the map rotation to 0, moves to the point, sets the zoom, then
	 * saves the zoom (clamped by saveZoom).
	 */
	public final void centerOn(GeoPoint point, double zoom) {
		controller.followLocation = false;
		MapView mapView = controller.mapView;
		mapView.postInvalidate();
		mapView.setMapOrientation(0f);
		// setCenter moves there at once, and animateTo then targets the same point.
		mapView.getController().setCenter(point);
		mapView.getController().animateTo(point);
		mapView.getController().setZoom(zoom);
		// saveZoom runs after setZoom, so a zoom above the source's maximum is clamped before it
		// is stored.
		saveZoom();
	}

	/**
	 * Rectangles are checked in a fixed order and the first match wins. The measure button gives 2
	 * while recording or with the alternate icon and 1 otherwise, matching the icon drawOverlay
	 * shows. A touch outside every rectangle gives 8, and found is set true in every case.
	 * Example: with buttonSize 100 on a 1080x1920 canvas, a touch at (100, 1750) lies in
	 * measureRect and returns 1 when not recording.
	 */
	public final HitResult hitTest(int x, int y) {
		int index;
		if (measureRect.contains(x, y)) {
			index = AppManager.instance.locationTracker.isRecording() || useAltIcon ? 2 : 1;
		} else if (drawRect.contains(x, y)) {
			index = 3;
		} else if (addPointRect.contains(x, y)) {
			index = 4;
		} else if (selectRect.contains(x, y)) {
			index = 5;
		} else if (resetRect.contains(x, y)) {
			index = 6;
		} else if (eventsRect.contains(x, y)) {
			index = 7;
		} else {
			index = 8;
		}

		HitResult result = new HitResult();
		result.found = true;
		result.index = index;
		return result;
	}

	public final void drawOverlay(Canvas canvas) {
		// Shadows are drawn first, so the buttons and crosshair land on top of them.
		canvas.save();
		topShadow.setBounds(0, 0, canvas.getWidth(), barHeight);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, canvas.getHeight() - barHeight, canvas.getWidth(), canvas.getHeight());
		bottomShadow.draw(canvas);
		canvas.restore();

		// With controls hidden, the hit rectangles are not updated and keep the positions from the
		// last frame that showed them.
		if (!controlsHidden) {
			float centerX = canvas.getWidth() / 2f;

			// Example with buttonSize 100 on a 1080x1920 canvas: measure at (80,1720)-(180,1820),
			// draw at (490,1720)-(590,1820) and add point at (900,1720)-(1000,1820). Each side
			// button sits 0.8 buttons from its edge.
			measureRect.set(buttonSize * .8f, canvas.getHeight() - buttonSize * 1.8f, buttonSize * .8f + buttonSize, canvas.getHeight() - buttonSize * .8f);
			drawRect.set(centerX - buttonSize / 2f, canvas.getHeight() - buttonSize * 1.8f, centerX + buttonSize / 2f, canvas.getHeight() - buttonSize * .8f);
			addPointRect.set(canvas.getWidth() - (buttonSize * .8f + buttonSize), canvas.getHeight() - buttonSize * 1.8f, canvas.getWidth() - buttonSize * .8f, canvas.getHeight() - buttonSize * .8f);
			// The small buttons stack in the top-right column with gaps of 0.4 small buttons. With
			// a small size of 75, select is (945,30)-(1020,105) and reset is (945,135)-(1020,210).
			// Reset must be set after select because it is placed from selectRect.bottom.
			selectRect.set(canvas.getWidth() - (smallButtonSize * .8f + smallButtonSize), smallButtonSize * .4f, canvas.getWidth() - smallButtonSize * .8f, smallButtonSize + smallButtonSize * .4f);
			resetRect.set(canvas.getWidth() - (smallButtonSize * .8f + smallButtonSize), selectRect.bottom + smallButtonSize * .4f, canvas.getWidth() - smallButtonSize * .8f, selectRect.bottom + smallButtonSize + smallButtonSize * .4f);
			// Events fills the bottom-right corner, rightMargin wide and bottomMargin tall.
			eventsRect.set(canvas.getWidth() - rightMargin, canvas.getHeight() - bottomMargin, canvas.getWidth(), canvas.getHeight());

			canvas.save();
			// Same condition as in hitTest, so the icon shown and the index reported for a touch
			// agree.
			if (AppManager.instance.locationTracker.isRecording() || useAltIcon) {
				canvas.drawBitmap(measureIconAlt, measureRect.left, measureRect.top, null);
			} else {
				canvas.drawBitmap(measureIcon, measureRect.left, measureRect.top, null);
			}
			canvas.drawBitmap(drawIcon, drawRect.left, drawRect.top, null);
			canvas.drawBitmap(addPointIcon, addPointRect.left, addPointRect.top, null);
			canvas.drawBitmap(selectIcon, selectRect.left, selectRect.top, null);
			canvas.drawBitmap(resetIcon, resetRect.left, resetRect.top, null);
			canvas.restore();

			String message = FontCompatBase.translateString("Events");
			int length = message.length();
			textPaint.getTextBounds(message, 0, length, textBounds);

			canvas.save();
			// A circle of half the height, centred on the left edge, rounds the left side and the
			// rectangle fills the body. The extra rectangle, reaching half a height further left,
			// squares off the lower left quarter of the circle.
			canvas.drawCircle(eventsRect.left, eventsRect.centerY(), eventsRect.height() / 2f, fillPaint);
			canvas.drawRect(eventsRect, fillPaint);
			canvas.drawRect(eventsRect.left - eventsRect.height() / 2f, eventsRect.top + eventsRect.height() / 2f,
					eventsRect.right, eventsRect.bottom, fillPaint);
			// The text is centred in the box and then shifted left by a quarter of bottomMargin.
			// Its baseline sits half the text height below the centre, so the glyphs appear
			// roughly centred vertically.
			float messageX = eventsRect.centerX() - bottomMargin / 4f - textBounds.width() / 2f;
			float messageY = eventsRect.centerY() + (textBounds.height() / 2f);
			canvas.drawText(message, messageX, messageY, textPaint);
			canvas.restore();
		}

		// The crosshair is drawn on every frame, even with controls hidden, at the canvas centre
		// with arms crosshairSize long each way.
		float centerX = canvas.getWidth() / 2f;
		float centerY = canvas.getHeight() / 2f;
		canvas.save();
		canvas.drawLine(centerX - crosshairSize, centerY, centerX + crosshairSize, centerY, crossPaint);
		canvas.drawLine(centerX, centerY - crosshairSize, centerX, centerY + crosshairSize, crossPaint);
		canvas.restore();
	}

	public final void drawBearingArrow(Canvas canvas,
			Location myLocation,
			Location target) {
		float bearing;
		// The GPS course is used only when moving faster than 4 m/s with an accuracy under 15 m
		// and with speed and bearing accuracies reported. Otherwise the compass heading is used.
		if (myLocation.hasSpeed() && myLocation.hasSpeedAccuracy() && myLocation.getSpeed() > 4f &&
				myLocation.hasBearing() && myLocation.hasBearingAccuracy() && myLocation.hasAccuracy() &&
				myLocation.getAccuracy() < 15f) {
			bearing = (float) GeoUtils.normalizeDegrees(myLocation.getBearing());
		} else {
			HeadingTracker headingTracker = AppManager.instance.headingTracker;
			// lastAzimuth is read under the tracker's monitor. Float.MAX_VALUE means no heading
			// yet; then any GPS bearing is used, and without one nothing is drawn.
			synchronized (headingTracker) {
				bearing = headingTracker.lastAzimuth;
			}
			if (bearing == Float.MAX_VALUE) {
				if (!myLocation.hasBearing()) {
					return;
				}
				bearing = (float) GeoUtils.normalizeDegrees(myLocation.getBearing());
			}
		}
		// The arrow angle is the bearing to the target relative to the heading. For example, a
		// target at 90 degrees with heading 30 gives a 60 degree clockwise rotation.
		float angle = (float) GeoUtils.normalizeDegrees((float) GeoUtils.normalizeDegrees(myLocation.bearingTo(target)) - bearing);
		// The compass sits top-left, mirroring selectRect's offsets from the right edge. It
		// rotates about its own centre, and restore() undoes the rotation so later drawing is
		// unaffected.
		compassRect.set(smallButtonSize * .8f, smallButtonSize * .4f, smallButtonSize + smallButtonSize * .8f, smallButtonSize + smallButtonSize * .4f);
		canvas.save();
		canvas.rotate(angle, compassRect.centerX(), compassRect.centerY());
		canvas.drawBitmap(compassIcon, compassRect.left, compassRect.top, null);
		canvas.restore();
	}
}
