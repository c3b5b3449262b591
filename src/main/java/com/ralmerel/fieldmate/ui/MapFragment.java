/*
 * Builds the map screen: a layout inflated from fragment_map receives an osmdroid MapView set up
 * from stored preferences, followed by a TimelineView. The start centre comes from a saved
 * "lat,long" string when one parses, and location following is then off. Otherwise it comes from
 * the stored map latitude and longitude, with following on. While the view exists the fragment is
 * registered on the EventBus, and FlagHolder events show or hide the timeline. onDestroyView
 * writes centre, zoom and rotation back and unregisters, so it depends on onCreateView having
 * completed.
 */
package com.ralmerel.fieldmate.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.ui.AppManager;

import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import app.map.FlagHolder;
import app.map.MapSources;
import app.map.TouchConsumer;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;

import org.greenrobot.eventbus.ThreadMode;

import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

import app.map.dialog.MapController;
import app.map.dialog.SubtitleOverlayView;
import app.map.dialog.TimelineView;

public class MapFragment extends Fragment
{
	/**
	 * Stays null until onCreateView builds it, which is why the event handler checks for null.
	 */
	public TimelineView timelineView;
	/**
	 * Assigned near the end of onCreateView, and onDestroyView dereferences it.
	 */
	public MapController mapController;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final LinearLayout lView = (LinearLayout) inflater.inflate(R.layout.fragment_map, container, false);

		final Context context = lView.getContext();
		final SharedPreferences sharedPreferences = AppManager.instance.prefs;

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT, 1);

		final MapView mapView = new MapView(context);
		mapView.setLayoutParams(params);

		// The tiles overlay is handed to TouchConsumer, which becomes the overlay manager, so
		// every overlay added below comes after it in the list.
		final TilesOverlay tilesOverlay = new TilesOverlay(mapView.getTileProvider(), context, true, true);
		mapView.setOverlayManager(new TouchConsumer(tilesOverlay));

		final MapController mapController = new MapController(context, AppManager.instance.headingTracker, mapView);

		// MAX_VALUE serves as the marker for "no saved start position"; the check further down
		// compares against it.
		double geoLatMapCenter = Double.MAX_VALUE, geoLongMapCenter = Double.MAX_VALUE;

		// Expected form is "lat,long". For example "48.2,16.37" splits into two parts and parses
		// to 48.2 and 16.37. A string with another number of parts leaves both markers in place.
		final String position = sharedPreferences.getString("start_map_with_location_position", "");

		if (!position.isEmpty())
		{
			String[] p = position.split(",");

			if (p.length == 2)
			{
				try
				{
					geoLatMapCenter = Double.parseDouble(p[0]);
					geoLongMapCenter = Double.parseDouble(p[1]);
				}
				catch (NumberFormatException e)
				{
					// If the latitude parses but the longitude fails, only the longitude keeps its
					// marker, and the check below still takes the fallback branch.
					e.printStackTrace();
				}
			}
		}

		final View controllerView = mapController.mapView;

		// A start position is used only when both values parsed.
		if (geoLatMapCenter != Double.MAX_VALUE && geoLongMapCenter != Double.MAX_VALUE)
		{
			mapController.followLocation = false;
			controllerView.postInvalidate();
		}
		else
		{
			mapController.followLocation = true;
			controllerView.postInvalidate();

			// Stored as floats, so the restored centre has float precision; the defaults apply
			// when nothing was stored yet.
			geoLatMapCenter = sharedPreferences.getFloat("map_latitude", 51.509865F);
			geoLongMapCenter = sharedPreferences.getFloat("map_longitude", -0.118092F);
		}

		mapController.options.enabled = true;
		controllerView.postInvalidate();
		mapView.getOverlays().add(mapController);

		final List<Overlay> overlays = mapView.getOverlays();
		final CopyrightOverlay copyrightOverlay = new CopyrightOverlay(context);
		copyrightOverlay.setOffset(10, 10);
		copyrightOverlay.setAlignBottom(true);

		copyrightOverlay.setTextSize(12);

		overlays.add(copyrightOverlay);

		mapView.getOverlays().add(new SubtitleOverlayView(context, mapView));

		final RotationGestureOverlay rotationGestureOverlay = new RotationGestureOverlay(mapView);
		rotationGestureOverlay.setEnabled(true);
		mapView.getOverlays().add(rotationGestureOverlay);
		// Restores the rotation that onDestroyView saves under the same key.
		mapView.setMapOrientation(sharedPreferences.getFloat("map_rotation", 0.0F));
		mapView.setMultiTouchControls(true);

		mapView.setTilesScaledToDpi(true);

		// Zoom buttons are hidden; zooming relies on the multi-touch controls enabled above.
		mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

		final double zoom = sharedPreferences.getFloat("map_zoom", 15.0F);
		final IMapController mapControl = mapView.getController();
		mapControl.setZoom(zoom);

		// set the map center
		mapView.setExpectedCenter(new GeoPoint(geoLatMapCenter, geoLongMapCenter));

		// current source
		mapView.setTileSource(MapSources.getSelectedSource());

		final LinearLayout.LayoutParams timelineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT, 5);

		// Sets only the starting visibility; later changes come through FlagHolder events.
		final boolean isShowTimeline = sharedPreferences.getBoolean("show_timeline", false);
		timelineView = new TimelineView(context);
		timelineView.setLayoutParams(timelineParams);
		timelineView.setVisibility(isShowTimeline ? View.VISIBLE : View.GONE);

		lView.addView(mapView);
		lView.addView(timelineView);
		this.mapController = mapController;

		// Tip 4 is shown only when it is unchecked, an activity is present, and the billing
		// helper's listener is a non-null Boolean true. The cast assumes that field holds a
		// Boolean or null.
		if (!AppManager.instance.tips.isTipChecked(4))
		{
			final MainActivity activity = AppManager.instance.activity;

			if (activity != null)
			{
				final Boolean isSdCardWritable = (Boolean) activity.billingHelper.listener;

				if (isSdCardWritable != null && isSdCardWritable)
				{
					AppManager.instance.tips.showTip(4);
				}
			}
		}

		// Registration happens after timelineView exists, so events handled from here on find it
		// set.
		EventBus
			.getDefault()
			.register(this);

		return lView;
	}

	@Override
	public final void onDestroyView()
	{
		// Leaving the map keeps its view for the next visit: the centre (which also ends a start
		// position chosen on the Saved Maps screen), the zoom and the rotation.
		AppManager.instance.storeMapPosition(new GeoPoint(mapController.mapView.getMapCenter()), false);
		mapController.options.saveZoom();
		// Read back as the map orientation the next time the view is created.
		AppManager.instance.prefs.edit().putFloat("map_rotation", mapController.mapView.getMapOrientation()).apply();

		EventBus
			.getDefault()
			.unregister(this);

		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventBusMessage(FlagHolder event)
	{
		// Guards against events that arrive before the timeline view has been built.
		if (timelineView == null)
		{
			return;
		}

		timelineView.setVisibility(event.flag ? View.VISIBLE : View.GONE);
	}
}
