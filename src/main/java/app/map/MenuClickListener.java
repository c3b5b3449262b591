/*
 * Turns a tap in one of the app's dialogs into its effect: each instance carries an action code
 * plus up to three untyped arguments, and onClick casts those arguments and hands them to the
 * matching private handler. The handlers cover an object's context menu on the map, saving a
 * marker color, renaming or creating a map file, importing selected files, switching the tile
 * source, discarding an audio recording and showing a license text. Several handlers reach shared
 * state through AppManager.instance (preferences, repositories, disposables), post messages over
 * EventBus and end by redrawing the map view. The object context menu opens further dialogs whose
 * own listeners share mutable holders for the values they compute, and its color dialog hands a
 * new MenuClickListener with action 4 back to this class.
 */
package app.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.util.concurrent.AtomicDouble;
import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.AboutFragment;
import com.ralmerel.fieldmate.ui.ImportFilesActivity;

import app.compat.FontCompatBase;
import app.dispatch.TaskRunnable;
import app.geo.FontProviderLookup;
import app.geo.GeoUtils;
import app.map.dialog.ColorSpinnerAdapter;
import app.map.dialog.CopyClickListener;
import app.map.dialog.ConversionTextWatcher;
import app.map.dialog.DimensionTextWatcher;
import app.map.dialog.MapController;
import app.map.dialog.MapFilesView;
import app.map.dialog.MarkerListAdapter;
import app.map.dialog.MeasureOverlay;
import app.map.dialog.SeedClickListener;
import app.map.dialog.ShapePreviewView;
import app.map.dialog.ShapeSelectListener;
import app.map.dialog.ThirdPartyLicense;
import app.map.dialog.UnitChangeListener;
import app.map.dialog.UnitRadioListener;
import app.map.dialog.VolumeShowListener;
import app.ui.ActionClickListener;
import app.ui.AppManager;
import app.util.ColorMode;
import app.util.DialogHelper;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The caller must pick the action code and the three argument objects together, because onClick
 * casts owner, data and extra to the types that action expects and a mismatch fails with
 * ClassCastException when the dialog is clicked.
 */
public final class MenuClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the handler in onClick: 0 to 5 each map to one handler, and any other value falls to
     * the tile-source switch.
     */
    public final int action;
    /**
     * Object the handler acts on, such as the map controller, a fragment or an activity; its type
     * depends on action.
     */
    public final Object owner;
    public final Object data;
    public final Object extra;

    /**
     * Note the argument order (owner, action, data, extra), which differs from the field order;
     * the color dialog, for example, passes (mapController, 4, colorSpinner, marker).
     */
    public MenuClickListener(Object owner, int action, Object data, Object extra) {
        this.action = action;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Handles a row chosen in an object's context menu. The row index only has meaning together
     * with the object's type and whether pending was set, so both must match the list that was
     * shown.
     */
    private final void onMenuItemChosen(DialogInterface dialogInterface, int row) {
        // Only reached through action 5, so owner must be the map controller and data the marker
        // whose menu was opened.
        MapController mapController = (MapController) owner;
        Marker marker = (Marker) data;
        // A non-null pending adds an extra first row to the area and path menus, which is why it
        // selects the translation table below.
        boolean hasPending = mapController.pending != null;
        int type = marker.type;

        // The menu rows differ by object type and by whether a point is being edited,
        // so the chosen row is first translated to a common action number.
        int item = 9;
        // Area menu: with pending, row 0 is action 2 and rows 1 to 9 give the same actions as rows
        // 0 to 8 without it (1, 3, 4, 5, 7, 8, 9, 11, 12), so row 3 with pending and row 2 without
        // both give action 4; any higher row gives 13.
        if (Marker.isAreaType(type)) {
            if (hasPending) {
                switch (row) {
                    case 0:
                        item = 2;
                        break;
                    case 1:
                        item = 1;
                        break;
                    case 2:
                        item = 3;
                        break;
                    case 3:
                        item = 4;
                        break;
                    case 4:
                        item = 5;
                        break;
                    case 5:
                        item = 7;
                        break;
                    case 6:
                        item = 8;
                        break;
                    case 7:
                        // A row whose case only breaks keeps the starting action 9.
                        break;
                    case 8:
                        item = 11;
                        break;
                    case 9:
                        item = 12;
                        break;
                    default:
                        item = 13;
                        break;
                }
            } else {
                switch (row) {
                    case 0:
                        item = 1;
                        break;
                    case 1:
                        item = 3;
                        break;
                    case 2:
                        item = 4;
                        break;
                    case 3:
                        item = 5;
                        break;
                    case 4:
                        item = 7;
                        break;
                    case 5:
                        item = 8;
                        break;
                    case 6:
                        break;
                    case 7:
                        item = 11;
                        break;
                    case 8:
                        item = 12;
                        break;
                    default:
                        item = 13;
                        break;
                }
            }
        } else if (!Marker.isPathType(type)) {
            // Type 4 rows map to 1, 3, 4, 5, 7, 9 and 12, so it offers area and perimeter copies
            // but no action 8.
            if (type == 4) {
                switch (row) {
                    case 0:
                        item = 1;
                        break;
                    case 1:
                        item = 3;
                        break;
                    case 2:
                        item = 4;
                        break;
                    case 3:
                        item = 5;
                        break;
                    case 4:
                        item = 7;
                        break;
                    case 5:
                        break;
                    case 6:
                        item = 12;
                        break;
                    default:
                        item = 13;
                        break;
                }
            } else {
                // Other point objects: row 0 gives 3, row 1 keeps 9, row 2 gives 10 and row 3
                // gives 12.
                switch (row) {
                    case 0:
                        item = 3;
                        break;
                    case 1:
                        break;
                    case 2:
                        item = 10;
                        break;
                    case 3:
                        item = 12;
                        break;
                    default:
                        item = 13;
                        break;
                }
            }
        } else {
            // Path menu without pending: rows 0 to 5 give 1, 3, 6, 9, 11 and 12; with pending
            // every row moves down by one behind the new row 0, which gives action 2.
            if (!hasPending) {
                switch (row) {
                    case 0:
                        item = 1;
                        break;
                    case 1:
                        item = 3;
                        break;
                    case 2:
                        item = 6;
                        break;
                    case 3:
                        break;
                    case 4:
                        item = 11;
                        break;
                    case 5:
                        item = 12;
                        break;
                    default:
                        item = 13;
                        break;
                }
            } else {
                switch (row) {
                    case 0:
                        item = 2;
                        break;
                    case 1:
                        item = 1;
                        break;
                    case 2:
                        item = 3;
                        break;
                    case 3:
                        item = 6;
                        break;
                    case 4:
                        break;
                    case 5:
                        item = 11;
                        break;
                    case 6:
                        item = 12;
                        break;
                    default:
                        item = 13;
                        break;
                }
            }
        }

        // The switch below branches on the value ColorMode.ordinal returns for the action number,
        // not on the action number itself.
        int index = ColorMode.ordinal(item);
        // extra holds the map point used when selecting or copying coordinates; path is the
        // object's geometry and may be null, which the measuring cases turn into an error message.
        GeoPoint value = (GeoPoint) extra;
        TrackImporter path = marker.path;
        View mapView = mapController.mapView;

        switch (index) {
            case 0:
                mapController.selectPoint(value);
                break;
            case 1:
                // Storing the marker as pendingMarker and telling the user to long press the map
                // sets up the move; nothing is moved here.
                mapController.pendingMarker = marker;
                EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Long press map to move point"), 3500));
                break;
            case 2: {
                // Locale.US keeps a dot as decimal separator on every device, so the copied text
                // always reads as two comma-separated numbers, latitude first, then longitude.
                String coordinates = String.format(Locale.US, "%f,%f", Double.valueOf(value.getLatitude()), Double.valueOf(value.getLongitude()));
                ClipboardManager clipboard = (ClipboardManager) AppManager.instance.appService.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("", coordinates));
                EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Coordinates copied to clipboard"), 2500));
                break;
            }
            case 3:
                try {
                    if (path == null) {
                        // Throwing with a short text lets the shared catch show it, e.g. "Error:
                        // Area null", instead of letting a null geometry reach the area
                        // computation.
                        throw new Exception("Area null");
                    }

                    // The computed area is converted by FontProviderLookup.convertArea and printed
                    // with "%f" under Locale.US, so the clipboard gets six decimals and a dot,
                    // e.g. 1234.5 becomes "1234.500000".
                    String areaText = String.format(Locale.US, "%f", FontProviderLookup.convertArea(GeoUtils.computeArea(path)));
                    ClipboardManager clipboard = (ClipboardManager) AppManager.instance.appService.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("", areaText));
                    EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Area copied to clipboard"), 2500));
                } catch (Exception e) {
                    Toast.makeText(mapView.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                try {
                    if (path == null) {
                        throw new Exception("Perimeter null");
                    }

                    // Same pattern as the area copy, but with the perimeter passed through the
                    // length conversion.
                    String perimeterText = String.format(Locale.US, "%f", FontProviderLookup.convertLength(GeoUtils.computePerimeter(path)));
                    ClipboardManager clipboard = (ClipboardManager) AppManager.instance.appService.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("", perimeterText));
                    EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Perimeter copied to clipboard"), 2500));
                } catch (Exception e) {
                    Toast.makeText(mapView.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                try {
                    if (path == null) {
                        throw new Exception("Distance null");
                    }

                    // The distance copy uses the length of the path, not its perimeter, through
                    // the same length conversion.
                    String distanceText = String.format(Locale.US, "%f", FontProviderLookup.convertLength(GeoUtils.computeLength(path)));
                    ClipboardManager clipboard = (ClipboardManager) AppManager.instance.appService.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("", distanceText));
                    EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Distance copied to clipboard"), 2500));
                } catch (Exception e) {
                    Toast.makeText(mapView.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 6:
                try {
                    if (path == null) {
                        throw new Exception("Area null");
                    }

                    // The surface area is computed once here and handed to the height watcher,
                    // which combines it with the typed height.
                    double area = GeoUtils.computeArea(path);
                    boolean imperial = FontProviderLookup.imperialUnits;
                    LayoutInflater inflater = LayoutInflater.from(AppManager.instance.appService);
                    View volView = inflater.inflate(R.layout.volume_dialog, null);
                    String areaLabel = FontCompatBase.translateString("Surface area is") + " " + FontProviderLookup.formatArea(4, area);
                    String volumeLabel = FontCompatBase.translateString("Volume") + ": ";
                    String heightLabel = FontCompatBase.translateString("Height Or Depth") + " [" + (imperial ? "ft" : "m") + "]:";
                    String shapeLabel = FontCompatBase.translateString("Shape");
                    String unitLabel = FontCompatBase.translateString("Unit");
                    var shapeAnim = new ShapePreviewView(mapView.getContext());
                    ((TextView) volView.findViewById(R.id.dialog_message1)).setText(areaLabel);
                    ((TextView) volView.findViewById(R.id.dialog_label3)).setText(heightLabel);
                    EditText heightInput = (EditText) volView.findViewById(R.id.dialog_edittext);
                    TextView resultView = (TextView) volView.findViewById(R.id.dialog_message2);
                    resultView.setText(volumeLabel);
                    // These holders are shared by the unit, shape, height and copy listeners so
                    // each sees the latest height, volume and unit choice; all start at -1 or 0
                    // before any input is typed.
                    var heightVal = new AtomicDouble(-1.0);
                    var resultVal = new AtomicDouble(-1.0);
                    var unitIdx = new AtomicInteger(0);
                    ((TextView) volView.findViewById(R.id.dialog_label4)).setText(unitLabel);
                    RadioGroup unitGroup = (RadioGroup) volView.findViewById(R.id.unit_radiogroup);
                    RadioButton rbCube = (RadioButton) unitGroup.findViewById(R.id.rb_cube);
                    rbCube.setText(FontCompatBase.translateString(imperial ? "Cubic Foot" : "Cubic Meter"));
                    ((RadioButton) unitGroup.findViewById(R.id.rb_gallon)).setText(FontCompatBase.translateString(imperial ? "Gallon" : "Litre"));
                    // The default unit is checked before the unit listener is attached, so the
                    // initial selection does not trigger a recalculation.
                    rbCube.setChecked(true);
                    unitGroup.setOnCheckedChangeListener(new UnitChangeListener(mapController, resultVal, imperial, heightVal, unitIdx, volumeLabel, resultView));

                    RadioGroup dimGroup = (RadioGroup) volView.findViewById(R.id.shape_dimensions);
                    RadioButton rbHeight = (RadioButton) dimGroup.findViewById(R.id.rb_height);
                    rbHeight.setText(FontCompatBase.translateString("Height"));
                    RadioButton rbDepth = (RadioButton) dimGroup.findViewById(R.id.rb_depth);
                    rbDepth.setText(FontCompatBase.translateString("Depth"));
                    // Height is checked before the dimension listener is set for the same reason;
                    // the listener is given the preview view so it can update it.
                    rbHeight.setChecked(true);

                    var dimensionListener = new UnitRadioListener(shapeAnim, 2);
                    dimGroup.setOnCheckedChangeListener(dimensionListener);

                    ((TextView) volView.findViewById(R.id.dialog_label5)).setText(shapeLabel);
                    RadioGroup shapeGroup = (RadioGroup) volView.findViewById(R.id.shape_radiogroup);
                    RadioButton rbCylinder = (RadioButton) shapeGroup.findViewById(R.id.rb_cylinder);
                    rbCylinder.setText(FontCompatBase.translateString("Default - Any shape where both bases are symmetrical (E.g. flat roof hall or silo)"));
                    ((RadioButton) shapeGroup.findViewById(R.id.rb_cone)).setText(FontCompatBase.translateString("Pyramid Or Cone (E.g. sand pile)"));
                    ((RadioButton) shapeGroup.findViewById(R.id.rb_partialsphere)).setText(FontCompatBase.translateString("Hemisphere Or Hemiellipsoid (E.g. pond or hill)"));
                    ((RadioButton) shapeGroup.findViewById(R.id.rb_sphere)).setText(FontCompatBase.translateString("Paraboloid Or Elliptic Paraboloid (E.g. sand hole)"));
                    // Attaching the shape listener only afterwards keeps the default shape choice
                    // from firing it.
                    rbCylinder.setChecked(true);
                    ((FrameLayout) volView.findViewById(R.id.shape_preview)).addView(shapeAnim);
                    // A quarter of the perimeter is the side of a square with that perimeter, used
                    // as the preview width; a 400 m perimeter gives 100 m, or 328.1 after the feet
                    // factor.
                    double shapeWidth = GeoUtils.computePerimeter(path) / 4.0;
                    if (imperial) {
                        // 3.281 is the metres-to-feet factor, matching the ft label the height
                        // field shows in imperial mode.
                        shapeWidth *= 3.281;
                    }

                    shapeAnim.setShapeWidth(shapeWidth);
                    shapeGroup.setOnCheckedChangeListener(new ShapeSelectListener(mapController, unitIdx, shapeAnim,
                            resultVal, rbCube, imperial, heightVal, volumeLabel, resultView));
                    heightInput.addTextChangedListener(new DimensionTextWatcher(mapController, shapeAnim, rbDepth,
                            shapeWidth, imperial, heightVal, area, rbCube,
                            unitIdx, volumeLabel, resultView, resultVal));

                    var copyBtn = (Button) volView.findViewById(R.id.copy_button);
                    copyBtn.setText(FontCompatBase.translateString("Copy"));

                    var copyListener = new CopyClickListener(mapController, resultVal, 0);
                    copyBtn.setOnClickListener(copyListener);

                    // The Done button has no listener, so it only dismisses; setCancelable(false)
                    // keeps back presses and outside taps from closing the dialog.
                    Dialog dialog = (new AlertDialog.Builder(mapView.getContext())).setTitle(FontCompatBase.translateString("Calculate Volume")).setView(volView).setPositiveButton(FontCompatBase.translateString("Done"), null).setCancelable(false).create();

                    // The show listener gets the same preview view and width, so the preview can
                    // be set up once the dialog is on screen.
                    var showListener = new VolumeShowListener(mapController, shapeAnim, shapeWidth);
                    dialog.setOnShowListener(showListener);
                    dialog.show();
                    // Tip 5 is shown after the dialog only until it has been checked.
                    if (!AppManager.instance.tips.isTipChecked(5)) {
                        AppManager.instance.tips.showTip(5);
                    }
                } catch (Exception e) {
                    Toast.makeText(mapView.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 7:
                try {
                    if (path == null) {
                        throw new Exception("Area null");
                    }

                    // Area and unit system are read once; later unit changes elsewhere do not
                    // affect an open seed dialog.
                    var area = GeoUtils.computeArea(path);
                    var imperial = FontProviderLookup.imperialUnits;
                    LayoutInflater seedLayoutInflater = LayoutInflater.from(AppManager.instance.appService);
                    View seedView = seedLayoutInflater.inflate(R.layout.seed_dialog, null);
                    var areaText = FontCompatBase.translateString("Area of the field is") + " " + FontProviderLookup.formatArea(2, area);
                    var rowwidthText = FontCompatBase.translateString("Seed Row Width") + " [" + (imperial ? "in" : "cm") + "]:";
                    var seedspacingText = FontCompatBase.translateString("Seed Spacing") + " [" + (imperial ? "in" : "cm") + "]:";
                    var totalseedText = FontCompatBase.translateString("Total Seeds Needed") + ": ";
                    ((TextView) seedView.findViewById(R.id.seeddialog_message1)).setText(areaText);
                    ((TextView) seedView.findViewById(R.id.seeddialog_label3)).setText(rowwidthText);
                    ((TextView) seedView.findViewById(R.id.seeddialog_helper3)).setText(FontCompatBase.translateString("Width of a row of seeds"));
                    EditText rowwidthInput = (EditText) seedView.findViewById(R.id.seeddialog_messageinput3);
                    ((TextView) seedView.findViewById(R.id.seeddialog_label4)).setText(seedspacingText);
                    ((TextView) seedView.findViewById(R.id.seeddialog_helper4)).setText(FontCompatBase.translateString("Spacing between seeds in the row"));
                    EditText seedspacingInput = (EditText) seedView.findViewById(R.id.seeddialog_messageinput4);
                    ImageView imageView = (ImageView) seedView.findViewById(R.id.seeddialog_image);
                    Resources resources = AppManager.instance.appService.getResources();
                    // The illustration switches on the language code "fi"; every other language
                    // gets the other drawable.
                    if (FontCompatBase.language.equals("fi")) {
                        imageView.setImageDrawable(resources.getDrawable(R.drawable.drill_density, null));
                    } else {
                        imageView.setImageDrawable(resources.getDrawable(R.drawable.drill_density_en, null));
                    }

                    TextView totalSeedText = (TextView) seedView.findViewById(R.id.seeddialog_message4);
                    totalSeedText.setText(totalseedText);
                    // Shared seed total, starting at -1, that the two input watchers write and the
                    // two buttons read.
                    AtomicLong totalSeedCount = new AtomicLong(-1L);
                    // Both fields get a watcher holding both inputs, so editing either one
                    // recomputes the total from the two current values; the last argument, 0 or 1,
                    // tells the watchers apart.
                    rowwidthInput.addTextChangedListener(new ConversionTextWatcher(mapController, area, totalSeedText, rowwidthInput, seedspacingInput, totalSeedCount, totalseedText, imperial, 0));
                    seedspacingInput.addTextChangedListener(new ConversionTextWatcher(mapController, area, totalSeedText, rowwidthInput, seedspacingInput, totalSeedCount, totalseedText, imperial, 1));
                    Button copySeedBtn = (Button) seedView.findViewById(R.id.seeddialog_copybutton);
                    copySeedBtn.setText(FontCompatBase.translateString("Copy seed count"));
                    // The same counter feeds both buttons; the mode argument 0 or 1 chooses
                    // between copying the count and the weight estimate.
                    SeedClickListener copySeedListener = new SeedClickListener(mapController, totalSeedCount, 0);
                    copySeedBtn.setOnClickListener(copySeedListener);
                    Button estimateSeedBtn = (Button) seedView.findViewById(R.id.seeddialog_secondbutton);
                    estimateSeedBtn.setText(FontCompatBase.translateString("Estimate seed weight"));
                    SeedClickListener estimateSeedListener = new SeedClickListener(mapController, totalSeedCount, 1);
                    estimateSeedBtn.setOnClickListener(estimateSeedListener);
                    Dialog seedDialog = (new AlertDialog.Builder(mapView.getContext())).setTitle(FontCompatBase.translateString("Estimate Seed Amount")).setView(seedView).setPositiveButton(FontCompatBase.translateString("Done"), null).setCancelable(false).create();
                    seedDialog.show();
                } catch (Exception e) {
                    Toast.makeText(mapView.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 8:
                // Posts the marker's name over EventBus in a LabelHolder; the handling happens
                // wherever that event is received.
                EventBus.getDefault().post(new LabelHolder(marker.name));
                break;
            case 9:
                // Same move set-up as for points, with a hint worded for markers.
                mapController.pendingMarker = marker;
                EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Long press map to move marker"), 3500));
                break;
            case 10: {
                LayoutInflater inflater = LayoutInflater.from(AppManager.instance.appService);
                View colorView = inflater.inflate(R.layout.color_dialog, null);
                TextView colorLabel = (TextView) colorView.findViewById(R.id.colordialog_label);
                Spinner colorSpinner = (Spinner) colorView.findViewById(R.id.colordialog_spinner);
                colorLabel.setText(FontCompatBase.translateString("Color") + ":");
                ColorSpinnerAdapter colorSpinnerAdapter = new ColorSpinnerAdapter(mapView.getContext());
                colorSpinner.setAdapter(colorSpinnerAdapter);

                // Preselects the spinner entry whose color equals the marker's current style; if
                // none matches, the spinner keeps its default position.
                for (int i = 0; i < colorSpinnerAdapter.colors.length; ++i) {
                    if (colorSpinnerAdapter.colors[i] == marker.style) {
                        colorSpinner.setSelection(i);
                        break;
                    }
                }

                // Done creates a MenuClickListener with action 4, which onClick routes to
                // saveMarkerColor with the spinner and marker.
                AlertDialog.Builder colorBuilder = (new AlertDialog.Builder(mapView.getContext())).setTitle(FontCompatBase.translateString("Select Color")).setView(colorView).setPositiveButton(FontCompatBase.translateString("Done"), new MenuClickListener(mapController, 4, colorSpinner, marker));
                DialogHelper.showDialog("Cancel", colorBuilder, null);
                break;
            }
            case 11: {
                // Removal is confirmed first; only the Remove button's ActionClickListener, built
                // with code 4, acts on the marker.
                AlertDialog.Builder removeBuilder = (new AlertDialog.Builder(mapView.getContext())).setMessage(FontCompatBase.translateString("Remove the") + " " + Marker.typeLabel(type).toLowerCase() + "?").setPositiveButton(FontCompatBase.translateString("Remove"), new ActionClickListener(mapController, marker, 4));
                DialogHelper.showDialog("Cancel", removeBuilder, null);
                break;
            }
            default:
                break;
        }

        // Every chosen action except 2 ends the pending state, so only action 2 leaves pending set
        // for the next step.
        if (mapController.pending != null && item != 2) {
            mapController.pending = null;
        }
        // postInvalidate can be called from any thread and schedules a redraw so changes made
        // above show on the map.
        mapView.postInvalidate();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each case casts owner, data and extra to the types its handler needs; the constructor
        // caller must match them.
        switch (action) {
            case 0:
                deleteAudioFile((MarkerManager) owner, (String) data, (MarkerData) extra);
                return;
            case 1:
                showHelpSection((AboutFragment) owner, (List) data, (AppService) extra, which);
                return;
            case 2:
                saveMapName((MapFilesView) owner, (EditText) data, (ListItem) extra);
                return;
            case 3:
                importFiles((ImportFilesActivity) owner, (ListView) data, (ArrayList) extra);
                return;
            case 4:
                saveMarkerColor((MapController) owner, (Spinner) data, (Marker) extra);
                return;
            case 5:
                // For the context menu, which is the tapped row and is translated inside
                // onMenuItemChosen.
                onMenuItemChosen(dialog, which);
                return;
            default:
                // Every action code not listed above, not only one, ends up here.
                changeTileSource((MeasureOverlay) owner, (Spinner) data, (String[]) extra);
                return;
        }
    }

    private static final void changeTileSource(MeasureOverlay overlay, Spinner spinner, String[] mapNames) {
        // The spinner rows must be in the same order as mapNames, since the selected position
        // indexes the array directly.
        int index = spinner.getSelectedItemPosition();
        String name = mapNames[index];
        SharedPreferences shared = AppManager.instance.prefs;
        SharedPreferences.Editor editor = shared.edit();
        // apply stores the name without waiting for the disk write to finish.
        editor.putString("map_tile_source", name);
        editor.apply();

        // The zoom is saved before the tile source is swapped on the map view.
        overlay.saveZoom();

        MapController controller = overlay.controller;
        // The source is looked up after the new name has been put into preferences.
        controller.mapView.setTileSource(MapSources.getSelectedSource());

        // These four sources have their stored tiles purged by name below.
        ArrayList<TileSource> sources = new ArrayList<>();
        sources.add(MapSources.googleMapsHybrid);
        sources.add(MapSources.googleMapsSatellite);
        sources.add(MapSources.googleMaps);
        sources.add(MapSources.openStreetMap);

        // Clears the cached tiles of every provider so the new source is drawn fresh.
        SqlTileWriter tileWriter = new SqlTileWriter();
        for (TileSource source : sources) {
            String pname = source.name();
            // A failed purge is only logged and the loop moves on to the next source, so one
            // failure does not stop the rest.
            if (tileWriter.purgeCache(pname)) {
                continue;
            }

            Log.e("FieldMate", "Failed to purge tile cache for source: " + source.name());
        }

        MapView mapView = controller.mapView;
        // Clearing the provider's in-memory cache as well keeps old tiles from being drawn again
        // before the redraw.
        mapView.getTileProvider().clearTileCache();
        mapView.postInvalidate();
    }

    private static final void deleteAudioFile(MarkerManager manager, String id, MarkerData audioData) {
        // A recording that is still running is stopped and its file used; with no recording, the
        // file path is rebuilt from storage path 4, the id and ".3gp".
        File audioFile = AppManager.instance.audioRecorder.stopRecording();
        if (audioFile == null) {
            audioFile = new File(DialogHelper.concat(new StringBuilder().append(manager.storage.getPath(4)).append("/"), id, ".3gp"));
        }

        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (audioFile.exists() && !audioFile.delete()) {
            Log.e("FieldMate", "Failed to delete audio file");
        }

        // When the marker data asks for a location, the last fix is added to the map bus as a
        // sample with code 801.
        if (audioData.needsLocation) {
            AppManager app = AppManager.instance;
            ValueCache bus = app.mapBus;
            Location location = app.headingTracker.lastFix();
            bus.addSample(new LocationSample(801, location));
        }
    }

    private static final void showHelpSection(AboutFragment fragment, List sections, AppService service, int position) {
        // position is the tapped row, so the sections list must be in the order the rows were
        // shown.
        ThirdPartyLicense section = (ThirdPartyLicense) sections.get(position);
        StringBuilder builder = new StringBuilder();
        Context context = service;
        // The raw resource is looked up by the name stored in the section.
        int identifier = context.getResources().getIdentifier(section.resource, "raw", context.getPackageName());
        try (InputStream stream = context.getResources().openRawResource(identifier)) {
            // Collect all bytes before decoding so multi-byte characters are not split between reads.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] bs = new byte[16000];
            int read;
            while ((read = stream.read(bs)) > 0) {
                bytes.write(bs, 0, read);
            }
            builder.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }

        String summary = section.copyright;
        String text = DialogHelper.concat(ColorMode.styledText(DialogHelper.concat(ColorMode.styledText(!summary.isEmpty() ? summary.concat("\n\n") : ""), section.url, "\n\n")),
                section.type, "\n\n") + builder;
        // A vertical scroller inside a horizontal one lets long lines and long texts both scroll;
        // padding goes on the outer view.
        HorizontalScrollView scrollView = new HorizontalScrollView(fragment.root.getContext());
        ScrollView verticalScroll = new ScrollView(scrollView.getContext());
        TextView textView = new TextView(verticalScroll.getContext());
        textView.setTextSize(13.0F);
        textView.setText(text);
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.license_dialog_padding);
        scrollView.setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
        verticalScroll.addView(textView);
        scrollView.addView(verticalScroll);
        new AlertDialog.Builder(fragment.root.getContext()).setTitle(section.name).setView(scrollView).setPositiveButton("Ok", null)
                .create().show();
    }

    private static final void saveMarkerColor(MapController controller, Spinner spinner, Marker marker) {
        // The adapter items are color integers, so the selected position gives the color to store.
        int color = (Integer) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
        MarkerManager repository = AppManager.instance.markerRepository;
        // The in-memory style is set first, so the redraw below uses it even though the database
        // row is updated separately.
        marker.style = color;
        int fileId = repository.session.lastFileId;
        SQLiteOpenHelper helper = repository.database;
        // Locking the helper serializes this write with other code that locks the same helper.
        synchronized (helper) {
            try (SQLiteDatabase writableDatabase = helper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put("color", Integer.valueOf(marker.style));
                // The row is found by the current file id and the marker's name as guid; if none
                // matches, nothing is updated and Saved is still shown.
                writableDatabase.update("markers", values, "fileId = ? AND guid = ?",
                        new String[]{String.valueOf(fileId), marker.name});
            }
        }
        controller.mapView.postInvalidate();
        EventBus bus = EventBus.getDefault();
        String saved = FontCompatBase.translateString("Saved");
        bus.post(new ToastMessage(saved, 1500));
    }

    private static final void importFiles(Activity owner, ListView fileList, ArrayList<File> files) {
        SparseBooleanArray selected = fileList.getCheckedItemPositions();
        ArrayList<File> filesToImport = new ArrayList<>();

        // Keys of the array are list positions; only entries whose value is true are checked.
        for (int i = 0; i < selected.size(); ++i) {
            if (selected.valueAt(i)) {
                File file = files.get(selected.keyAt(i));
                filesToImport.add(file);
            }
        }

        // Only map files go into this importer; files of other types are skipped silently.
        TrackImporter imports = new TrackImporter(1);
        for (File file : filesToImport) {
            try {
                // A file whose info cannot be read posts an error naming it, and the loop
                // continues with the remaining files.
                if (FileUtils.readInfoAttribute(file, "type").equals("map")) {
                    MapImporter importer = new MapImporter(file);
                    imports.items.add(importer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                EventBus bus = EventBus.getDefault();
                String message = FontCompatBase.translateString("Error: Failed to import file") + " " + file.getName();
                bus.post(new CountedLabel(message, 0));
            }
        }

        CompositeDisposable disposables = AppManager.instance.disposables;
        TaskRunnable task = new TaskRunnable(imports, 4);
        // The import runs on the io scheduler; its disposable is kept in the app-wide composite so
        // it can be disposed later.
        Completable scheduled = Completable.fromRunnable(task).subscribeOn(Schedulers.io());
        disposables.add(scheduled.subscribe());
        // The activity closes right away and does not wait for the import to finish.
        owner.finish();
    }

    private static final void saveMapName(MapFilesView filesView, EditText input, ListItem listItem) {
        String name = input.getText().toString();
        if (name.isEmpty()) {
            // An empty name becomes the translated "Map" plus one more than the list size, e.g.
            // three items give "Map4" with no space.
            name = FontCompatBase.translateString("Map") + (filesView.adapter.getCount() + 1);
        }

        // A list item means rename; null means the dialog was opened to create a new map.
        if (listItem != null) {
            // An unchanged name skips both the database and the list reload.
            if (!name.equals(listItem.name)) {
                NoteStore noteManager = AppManager.instance.markerFiles;
                int noteId = -1;
                try {
                    // An id that is not a number leaves -1 as the lookup key.
                    noteId = Integer.parseInt(listItem.id);
                } catch (NumberFormatException e) {}
                // The lock covers the lookup, name check, rename and text update so they happen as
                // one step on the notes map.
                synchronized (noteManager) {
                    Note note = noteManager.notes.get(noteId);
                    if (note != null) {
                        // Renames to a name that no other map already uses.
                        StringBuilder builder = new StringBuilder();
                        // The list includes the note's own current name, so it is checked against
                        // too.
                        ArrayList names = new ArrayList<>();
                        for (Map.Entry entry : noteManager.notes.entrySet()) {
                            names.add(((Note) entry.getValue()).text);
                        }
                        // makeUniqueName puts the chosen name into builder, which is then used for
                        // both the database rename and the in-memory note.
                        FileUtils.makeUniqueName(name, builder, names);
                        String uniqueName = builder.toString();
                        noteManager.noteDao.renameFile(note.id, uniqueName);
                        note.text = uniqueName;
                    }
                }
                // The list is reloaded after the lock is released, whether or not a note was
                // found.
                filesView.reloadList();
            }
        } else {
            // The new note is appended, made the last used file, and selected as the last list row
            // so it is visible.
            Note note = AppManager.instance.markerFiles.createNote(name);
            String guid = String.valueOf(note.id);
            String text = note.text;
            Bitmap inactiveIcon = filesView.baseOffIcon;
            Bitmap activeIcon = filesView.baseOnIcon;
            var newItem = new ListItem(guid, text, activeIcon, inactiveIcon, true);
            MarkerListAdapter adapter = filesView.adapter;
            adapter.add(newItem);
            AppManager.instance.markerFiles.setLastFileId(note.id);
            adapter.notifyDataSetChanged();
            filesView.setSelection(adapter.getCount() - 1);
        }
    }
}
