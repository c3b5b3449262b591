/*
 * Dispatches item clicks from the map's dialog menus, choosing the menu by the mode fixed at
 * construction and the action by the clicked index. Mode 0 starts measuring or switches the
 * controller's mode, mode 1 changes display settings or opens settings sub-dialogs, and any other
 * mode opens the location search or the marking-type list. Settings are flipped on the shared
 * MeasureOverlay and saved to the app's SharedPreferences. Sub-dialogs pass their views to further
 * listeners, such as UnitRadioListener and UnitConfirmListener, which share one AtomicInteger.
 * Each of the three modes ends by asking the map view to redraw.
 */
package app.map.dialog;

import com.ralmerel.fieldmate.R;
import app.map.FlagHolder;
import app.map.HeadingTracker;
import app.map.Marker;
import app.map.MapSources;
import app.map.MarkerManager;
import app.map.MenuClickListener;
import app.map.TaskRunner;
import app.map.TileSource;
import app.map.ToastMessage;
import app.map.ValueCache;
import app.ui.ActionClickListener;
import app.ui.AppManager;
import app.geo.FontProviderLookup;
import app.compat.FontCompatBase;
import app.util.DialogHelper;
import androidx.core.content.ContextCompat;
import org.greenrobot.eventbus.EventBus;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.osmdroid.views.overlay.TilesOverlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

// An OnClickListener implementation shared by several dialogs

public final class MapMenuListener implements DialogInterface.OnClickListener {

    /**
     * Overlay whose controller, map view and display flags the branches below read or change.
     */
    public final MeasureOverlay host;
    /**
     * Selects the menu. Only 0 and 1 are matched directly; any other value falls to the default
     * branch.
     */
    public final int mode;

    public MapMenuListener(MeasureOverlay host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    /**
     * which is the position of the clicked item. An index with no case does nothing except the
     * redraw at the end of its mode.
     */
    @Override
    public final void onClick(DialogInterface dialog, final int which) {

        switch (this.mode) {

            case 0: {
                MeasureOverlay overlay = MapMenuListener.this.host;
                switch (which) {

                    case 0: {
                        // Static call, so it does not go through this listener's overlay; only the
                        // boolean differs between the first two items.
                        MeasureOverlay.startMeasuring(false);
                        break;
                    }
                    case 1: {
                        MeasureOverlay.startMeasuring(true);
                        break;
                    }
                    case 2: {
                        // Tip 2 is shown only while it is not checked off. Mode 3 is set whether
                        // or not the tip was shown.
                        if (!AppManager.instance.tips.isTipChecked(2))
                            AppManager.instance.tips.showTip(2);
                        overlay.controller.setMode(3);
                        break;
                    }
                    case 3: {
                        overlay.controller.setMode(5);
                        break;
                    }
                    case 4: {
                        // Same pattern as above, with tip 3 before switching to mode 6.
                        if (!AppManager.instance.tips.isTipChecked(3))
                            AppManager.instance.tips.showTip(3);
                        overlay.controller.setMode(6);
                        break;
                    }
                    case 5: {
                        overlay.controller.setMode(7);
                        break;
                    }
                    case 6: {
                        overlay.controller.setMode(4);
                        break;
                    }
                    case 7: {
                        // The cached values are cleared under the bus's own lock. That lock is
                        // taken before the tracker monitor is entered, so the two are never held
                        // together here.
                        // Clearing first keeps the fix event that the task below posts.
                        ValueCache bus = AppManager.instance.mapBus;
                        // unlock sits in finally, so the bus lock is released even if clearing
                        // throws.
                        ReentrantLock lock = bus.lock;
                        try {
                            lock.lock();
                            ((LinkedList<?>) bus.values).clear();
                        } catch (Exception ex) {
                            // A failure while clearing is only printed and not rethrown, so the
                            // tracker step below still runs.
                            ex.printStackTrace();
                        } finally {
                            lock.unlock();
                        }
                        HeadingTracker tracker = AppManager.instance.headingTracker;
                        // Holding the tracker's monitor keeps hasFix, lastFix and the fixes list
                        // consistent with other code that synchronizes on the tracker.
                        synchronized (tracker) {
                            if (tracker.hasFix) {
                                // The fix is taken before the list is cleared and then added back,
                                // so exactly one fix remains. For example, three stored fixes
                                // shrink to the single one lastFix returned.
                                Location loc = tracker.lastFix();
                                tracker.fixes.clear();
                                tracker.fixes.add(loc);
                                CompositeDisposable disposables = AppManager.instance.disposables;
                                TaskRunner task = new TaskRunner(tracker, loc, 0);
                                // subscribeOn(Schedulers.io()) runs the task asynchronously on an
                                // RxJava I/O pool thread, not on the thread delivering the click.
                                Completable source = Completable.fromRunnable(task).subscribeOn(Schedulers.io());
                                // The Disposable is kept in the app-wide CompositeDisposable so it
                                // can be disposed with the app's other subscriptions. Because
                                // subscribe() is called without callbacks, an error from the task
                                // goes to RxJava's global error handler.
                                disposables.add(source.subscribe());
                            } else {
                                // Without a fix nothing is posted; the list is only emptied.
                                tracker.fixes.clear();
                            }
                        }
                        break;
                    }
                }
                // postInvalidate may be called from any thread; it schedules a redraw so the new
                // mode shows.
                overlay.controller.mapView.postInvalidate();
                break;
            }

            case 1: {
                MeasureOverlay overlay = MapMenuListener.this.host;
                final MapController ctrl = overlay.controller;
                switch (which) {

                    case 0: {
                        // XOR with true flips the flag. Both the tile filter and the stored
                        // preference then follow the new value.
                        overlay.invertOutdoorColors ^= true;
                        if (overlay.invertOutdoorColors) {
                            // INVERT_COLORS is osmdroid's inverting color matrix for the tiles.
                            // Setting the filter to null restores normal tile colors.
                            ctrl.mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
                        } else {
                            ctrl.mapView.getOverlayManager().getTilesOverlay().setColorFilter(null);
                        }
                        final SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
                        editor.putBoolean("invert_outdoor_colors", overlay.invertOutdoorColors);
                        // apply() writes the preference asynchronously, so the click thread does
                        // not block on disk.
                        editor.apply();
                        break;
                    }
                    case 1: {
                        // The same array backs the spinner and is passed to the Done listener, so
                        // a spinner position indexes straight into it.
                        final String[] keys = MapSources.preferenceKeys;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        final Spinner spinner = new Spinner(ctrl.mapView.getContext());
                        spinner.setLayoutParams(lp);
                        spinner.setPopupBackgroundResource(R.color.spinner_dropdown);
                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                ctrl.mapView.getContext(),
                                android.R.layout.simple_spinner_item,
                                keys);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        TileSource source = MapSources.getSelectedSource();
                        // Preselects the entry equal to the current source's name. If none
                        // matches, the spinner keeps its default position.
                        for (int i = 0; i < keys.length; ++i) {
                            if (keys[i].equals(source.name())) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                        LinearLayout ll = new LinearLayout(ctrl.mapView.getContext());
                        ll.addView(spinner);
                        int paddingPx = AppManager.instance.appService.getResources().getDimensionPixelSize(R.dimen.default_padding_large);
                        ll.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                        DialogHelper.showDialog("Cancel",
                                new AlertDialog.Builder(ctrl.mapView.getContext()).setTitle(FontCompatBase.translateString("Select Map Type"))
                                .setView(ll)
                                .setPositiveButton(FontCompatBase.translateString("Done"), new MenuClickListener(overlay, 6, spinner, keys)), null);
                        break;
                    }
                    case 2:
                        View view = LayoutInflater.from(AppManager.instance.appService).inflate(R.layout.layout_color_selection, null);
                        TextView tv = view.findViewById(R.id.marker_color_tv);
                        Spinner colorSpinner = view.findViewById(R.id.marker_color_spinner);
                        tv.setText(FontCompatBase.translateString("Color") + ":");
                        final ColorSpinnerAdapter colAdapter = new ColorSpinnerAdapter(ctrl.mapView.getContext());
                        colorSpinner.setAdapter(colAdapter);
                        AppManager manager = AppManager.instance;
                        // Falls back to the black color resource when no marker color has been
                        // saved.
                        int rgb = manager.prefs.getInt("marker_color", ContextCompat.getColor(manager.appService, R.color.black));
                        // The saved color must equal an adapter entry exactly. A color that is not
                        // in the list leaves the spinner at its default position.
                        for (int count = 0; count < colAdapter.colors.length; ++count) {
                            if (colAdapter.colors[count] == rgb) {
                                colorSpinner.setSelection(count);
                                break;
                            }
                        }

                        DialogHelper.showDialog("Cancel",
                                new AlertDialog.Builder(ctrl.mapView.getContext()).setTitle(FontCompatBase.translateString("Select Color"))
                                        .setView(view)
                                        .setPositiveButton(FontCompatBase.translateString("Done"), new ActionClickListener(overlay, colorSpinner, 8)), null);
                        break;
                    case 3: {
                        View v = LayoutInflater.from(AppManager.instance.appService).inflate(R.layout.layout_area_unit_selection, null);
                        RadioButton rb1 = v.findViewById(R.id.rb_metric);
                        rb1.setText(AppManager.instance.appService.getString(R.string.metric));
                        RadioButton rb2 = v.findViewById(R.id.rb_area_metric_centi);
                        // Labels follow the unit system. With imperialUnits set, the buttons read
                        // in², ft², yd², ac and mi² instead of cm², dm², m², ha and km².
                        rb2.setText(FontProviderLookup.imperialUnits ? "in\u00B2" : "cm\u00B2");
                        RadioButton rb3 = v.findViewById(R.id.rb_area_metric_deci);
                        rb3.setText(FontProviderLookup.imperialUnits ? "ft\u00B2" : "dm\u00B2");
                        RadioButton rb4 = v.findViewById(R.id.rb_area_metric);
                        rb4.setText(FontProviderLookup.imperialUnits ? "yd\u00B2" : "m\u00B2");
                        RadioButton rb5 = v.findViewById(R.id.rb_area_decimal);
                        rb5.setText(FontProviderLookup.imperialUnits ? "ac" : "ha");
                        RadioButton rb6 = v.findViewById(R.id.rb_area_kilo);
                        rb6.setText(FontProviderLookup.imperialUnits ? "mi\u00B2" : "km\u00B2");

                        // Mutable holder shared by the radio listener, which writes each new
                        // choice, and the Ok listener. UnitConfirmListener copies it into
                        // FontProviderLookup.areaUnit only when Ok is pressed.
                        final AtomicInteger selectedUnit = new AtomicInteger(FontProviderLookup.areaUnit);
                        // Indices 0 to 5 each check one button. A stored value outside that range
                        // leaves all buttons unchecked.
                        switch (selectedUnit.get()) {
                            case 0:
                                rb1.setChecked(true);
                                break;
                            case 1:
                                rb2.setChecked(true);
                                break;
                            case 2:
                                rb3.setChecked(true);
                                break;
                            case 3:
                                rb4.setChecked(true);
                                break;
                            case 4:
                                rb5.setChecked(true);
                                break;
                            case 5:
                                rb6.setChecked(true);
                                break;
                            default:
                                break;
                        }
                        RadioGroup rgUnit = v.findViewById(R.id.rg_area_unit);
                        // Mode 1 makes UnitRadioListener use the area button IDs.
                        rgUnit.setOnCheckedChangeListener(new UnitRadioListener(selectedUnit, 1));
                        LinearLayout llv = new LinearLayout(ctrl.mapView.getContext());
                        int pad = AppManager.instance.appService.getResources().getDimensionPixelSize(R.dimen.default_padding_large);
                        llv.setPadding(pad, pad, pad, pad);
                        llv.addView(v);
                        DialogHelper.showDialog("Cancel",
                                new AlertDialog.Builder(ctrl.mapView.getContext()).setTitle(FontCompatBase.translateString("Select Unit"))
                                .setView(llv)
                                .setPositiveButton("Ok", new UnitConfirmListener(overlay, selectedUnit, 1)), null);
                        break;
                    }
                    case 4: {
                        View v = LayoutInflater.from(AppManager.instance.appService).inflate(R.layout.layout_unit_selection, null);
                        RadioButton rbImp = v.findViewById(R.id.rb_imperial);
                        rbImp.setText(AppManager.instance.appService.getString(R.string.metric));
                        RadioButton rbCenti = v.findViewById(R.id.rb_unit_metric_centi);
                        rbCenti.setText(FontProviderLookup.imperialUnits ? "in" : "cm");
                        RadioButton rbCM = v.findViewById(R.id.rb_unit_metric);
                        rbCM.setText(FontProviderLookup.imperialUnits ? "ft" : "dm");
                        RadioButton rbM = v.findViewById(R.id.rb_unit_meter);
                        rbM.setText(FontProviderLookup.imperialUnits ? "yd" : "m");
                        RadioButton rbKm = v.findViewById(R.id.rb_unit_kilo);
                        rbKm.setText(FontProviderLookup.imperialUnits ? "mi" : "km");

                        // Distance units use indices 0, 1, 2, 3 and 5, with no button for 4. A
                        // stored 4, like any unlisted value, leaves every button unchecked. For
                        // example, distanceUnit 5 checks the km/mi button.
                        final AtomicInteger selectedUnit = new AtomicInteger(FontProviderLookup.distanceUnit);
                        switch (selectedUnit.get()) {
                            case 0:
                                rbImp.setChecked(true);
                                break;
                            case 1:
                                rbCenti.setChecked(true);
                                break;
                            case 2:
                                rbCM.setChecked(true);
                                break;
                            case 3:
                                rbM.setChecked(true);
                                break;
                            case 5:
                                rbKm.setChecked(true);
                                break;
                            default:
                                break;
                        }
                        RadioGroup rgUnit = v.findViewById(R.id.rg_unit);
                        // Mode 0 selects the distance ID table here, and mode 0 on the Ok listener
                        // saves the result into distanceUnit.
                        rgUnit.setOnCheckedChangeListener(new UnitRadioListener(selectedUnit, 0));
                        LinearLayout llv = new LinearLayout(ctrl.mapView.getContext());
                        int pad = AppManager.instance.appService.getResources().getDimensionPixelSize(R.dimen.default_padding_large);
                        llv.setPadding(pad, pad, pad, pad);
                        llv.addView(v);
                        DialogHelper.showDialog("Cancel",
                                new AlertDialog.Builder(ctrl.mapView.getContext()).setTitle(FontCompatBase.translateString("Select Unit"))
                                .setView(llv)
                                .setPositiveButton("Ok", new UnitConfirmListener(overlay, selectedUnit, 0)), null);
                        break;
                    }
                    case 5: {
                        // The slider starts at the overlay's current accuracy value, and the
                        // slider itself is handed to ActionClickListener with mode 6 for the Done
                        // button.
                        ValueSliderView sliderView = new ValueSliderView(ctrl.mapView.getContext(),
                                overlay.gpsAccuracyMeters, FontCompatBase.translateString("meters"));
                        LinearLayout ll = new LinearLayout(ctrl.mapView.getContext());
                        int pad = AppManager.instance.appService.getResources().getDimensionPixelSize(R.dimen.default_padding_large);
                        ll.setPadding(0, pad, 0, pad);
                        ll.addView(sliderView);
                        DialogHelper.showDialog("Cancel",
                                new AlertDialog.Builder(ctrl.mapView.getContext()).setTitle(FontCompatBase.translateString("Set Accuracy"))
                                        .setView(ll)
                                        .setPositiveButton(FontCompatBase.translateString("Done"), new ActionClickListener(overlay, sliderView, 6)), null);
                        break;
                    }
                    case 6: {
                        // Flipped, then saved under its preference key; the redraw at the end of
                        // this mode shows the change.
                        overlay.showAccuracyRadius ^= true;
                        final SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
                        editor.putBoolean("show_gps_accuracy_radius", overlay.showAccuracyRadius);
                        editor.apply();
                        break;
                    }
                    case 7: {
                        overlay.showGpsInfo ^= true;
                        final SharedPreferences.Editor editor = AppManager.instance.prefs.edit();
                        editor.putBoolean("show_gps_info", overlay.showGpsInfo);
                        editor.apply();
                        break;
                    }
                    case 8: {
                        overlay.showTimeline ^= true;
                        // Turning the timeline off re-enables the timeline clock. Turning it on
                        // leaves the clock as it is.
                        if (!overlay.showTimeline) {
                            AppManager.instance.timelineClock.setEnabled(true);
                        }
                        final SharedPreferences.Editor edit = AppManager.instance.prefs.edit();
                        edit.putBoolean("show_timeline", overlay.showTimeline);
                        edit.apply();
                        // Subscribers on the default EventBus receive the new flag after it has
                        // been saved.
                        EventBus.getDefault().post(new FlagHolder(overlay.showTimeline));
                        break;
                    }
                    case 9: {
                        overlay.showRouteDistance ^= true;
                        final SharedPreferences.Editor edit = AppManager.instance.prefs.edit();
                        edit.putBoolean("show_gps_route_distance", overlay.showRouteDistance);
                        edit.apply();
                        break;
                    }
                    case 10: {
                        ctrl.takeScreenshot();
                        break;
                    }

                }
                // Redraw after any setting in this menu, including the ones that only opened a
                // dialog.
                ctrl.mapView.postInvalidate();
                break;
            }

            default: {
                MeasureOverlay overlay = MapMenuListener.this.host;
                final MapController ctrl = overlay.controller;
                switch (which) {

                    case 0:
                        ConnectivityManager manager = (ConnectivityManager) AppManager.instance.appService.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getActiveNetworkInfo returns null when no network is active, so the null
                        // check must come before isConnected.
                        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            View view = LayoutInflater.from(AppManager.instance.appService).inflate(R.layout.dialog_locate, null);
                            String title = FontCompatBase.translateString("Address") + ":";
                            ((TextView) view.findViewById(R.id.tv_address)).setText(title);
                            final EditText editText = view.findViewById(R.id.et_address);
                            editText.setHint(FontCompatBase.translateString("Address or coordinates (lat,lon)"));

                            // setCancelable(false) stops back presses and outside taps from
                            // dismissing the dialog, so only Find or Cancel closes it.
                            // ActionClickListener with mode 7 receives the EditText.
                            new AlertDialog.Builder(ctrl.mapView.getContext()).setTitle(FontCompatBase.translateString("Find Location"))
                                    .setView(view)
                                    .setPositiveButton(FontCompatBase.translateString("Find"), new ActionClickListener(overlay, editText, 7))
                                    .setNegativeButton(FontCompatBase.translateString("Cancel"), null)
                                    .setCancelable(false).create().show();
                        } else {
                            // The duration works out as 1000 * 3 + 500 = 3500 ms. The cast
                            // converts only the long SECOND_IN_MILLIS to int, before the
                            // multiplication.
                            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Enable network to find locations"),
                                    (int) DateUtils.SECOND_IN_MILLIS * 3 + 500));
                        }
                        break;
                    case 1: {
                        MarkerManager markerManager = AppManager.instance.markerRepository;
                        ArrayList<Integer> typeIndices = new ArrayList<>();
                        // Only markers stored under the session's lastFileId are scanned.
                        int sessionId = markerManager.session.lastFileId;
                        for (Marker marker : markerManager.database.getMarkers(sessionId)) {
                            // The linear scan keeps the order in which types are first seen. For
                            // example, types 5, 0, 5, 2 give [5, 0, 2].
                            boolean add = true;
                            // don't add duplicate indices
                            for (int i : typeIndices)
                                if (i == marker.type) {
                                    add = false;
                                    break;
                                }
                            if (add)
                                typeIndices.add(marker.type);
                        }

                        // if markers are added translate the type names, otherwise only show a message
                        if (!typeIndices.isEmpty()) {
                            // Categories are added in a fixed order, Markers, Areas, Paths,
                            // Layouts, whatever the marker order. Types 0 to 2 give Markers, 3 and
                            // 6 give Areas, 5 and 7 give Paths, and 4 gives Layouts; so [5, 0, 2]
                            // gives [Markers, Paths]. contains boxes the int literal and matches
                            // by value. A type outside 0 to 7 adds no entry.
                            final ArrayList<String> items = new ArrayList<>();
                            if (typeIndices.contains(0) || typeIndices.contains(2) || typeIndices.contains(1))
                                items.add(FontCompatBase.translateString("Markers"));
                            if (typeIndices.contains(3) || typeIndices.contains(6))
                                items.add(FontCompatBase.translateString("Areas"));
                            if (typeIndices.contains(5) || typeIndices.contains(7))
                                items.add(FontCompatBase.translateString("Paths"));
                            if (typeIndices.contains(4))
                                items.add(FontCompatBase.translateString("Layouts"));
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctrl.mapView.getContext())
                                .setTitle(FontCompatBase.translateString("Select Type"));
                            // The item list is passed along too, so MapItemClickListener with mode
                            // 2 gets the labels in the same order as the clicked positions.
                            DialogHelper.showDialog("Cancel",
                                builder.setItems(items.toArray(new String[0]), new MapItemClickListener(overlay, items, 2)), null);
                        } else {
                            // Same 3500 ms duration as the network message.
                            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("No map markings added"),
                                    (int) DateUtils.SECOND_IN_MILLIS * 3 + 500));
                        }
                    }
                }
                ctrl.mapView.postInvalidate();
                break;
            }
        }
    }

}
