/*
 * Handles a click on one seed-dialog button by reading the shared seed count once: a negative
 * count only shows a toast, kind 0 copies the count as text, and any other kind builds a small
 * layout with a species spinner and a weight line. The weight line and the Copy button both call
 * seedWeight with the count read at click time and the spinner's position. The spinner's positions
 * must therefore match the indices of the two species arrays.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmerel.fieldmate.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import app.compat.FontCompatBase;
import app.geo.FontProviderLookup;
import app.map.ToastMessage;
import app.ui.AppManager;
import app.util.DialogHelper;

/**
 * The seed dialog's buttons. Kind 0 copies the seed count to the clipboard; any other kind opens
 * the seed weight estimate, which turns the count into a weight from the chosen species'
 * thousand-seed weight. A negative count means the row width and spacing are not set yet.
 */
public final class SeedClickListener implements View.OnClickListener {

    /** Species offered by the weight estimate and their typical weight of 1000 seeds in grams. */
    public static final String[] speciesNames = {"Wheat", "Barley", "Oats", "Rye", "Rapeseed", "Pea", "Faba bean", "Maize"};
    /**
     * Parallel to speciesNames: entry i is the weight for name i, and spinner position i selects
     * both, so the two arrays must keep the same length and order.
     */
    public static final double[] thousandSeedWeights = {45.0, 45.0, 38.0, 33.0, 4.5, 250.0, 500.0, 300.0};

    public final MapController owner;
    /**
     * Shared with whatever computes the count; it is read once per click, so a dialog already open
     * keeps the value it was opened with.
     */
    public final AtomicLong count;
    public final int kind;

    public SeedClickListener(MapController owner, AtomicLong count, int kind) {
        this.owner = owner;
        this.count = count;
        this.kind = kind;
    }

    /** Weight of the seeds in kilograms, or in pounds with imperial units. */
    public static double seedWeight(long seeds, int species) {
        // Seeds times grams per thousand, divided by 1000, gives grams, and the second division
        // gives kilograms: 200000 wheat seeds give 200000 × 45 / 1000 / 1000 = 9.0 kg, or 9.0 ×
        // 2.20462 ≈ 19.84 lb with imperial units. species must be a valid index into
        // thousandSeedWeights.
        double kilograms = seeds * thousandSeedWeights[species] / 1000.0 / 1000.0;
        return FontProviderLookup.imperialUnits ? kilograms * 2.20462 : kilograms;
    }

    @Override
    public final void onClick(View view) {
        final long seeds = this.count.get();
        if (seeds < 0) {
            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Set seed row width and seed spacing"), 2500));
            return;
        }
        if (this.kind == 0) {
            // The count is copied as its plain decimal digits, for example 200000.
            copy(String.valueOf(seeds), "Seed count copied to clipboard");
            return;
        }
        Context context = view.getContext();
        // Chosen from the same setting seedWeight uses to convert, so the label names the unit of
        // the number it follows.
        final String unit = FontProviderLookup.imperialUnits ? "lb" : "kg";
        String[] labels = new String[speciesNames.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = FontCompatBase.translateString(speciesNames[i]);
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.default_padding_large);
        layout.setPadding(pad, pad, pad, pad);
        TextView speciesLabel = new TextView(context);
        speciesLabel.setText(FontCompatBase.translateString("Plant species:"));
        final Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final TextView result = new TextView(context);
        // Filled for species 0 because the spinner starts at position 0, so the line is right
        // before any selection; Locale.US keeps a decimal point and two decimals, e.g. 9.00 kg.
        result.setText(String.format(Locale.US, "%.2f %s", Double.valueOf(seedWeight(seeds, 0)), unit));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
                // position is the spinner index, which equals the species index because the labels
                // were built in array order.
                result.setText(String.format(Locale.US, "%.2f %s", Double.valueOf(seedWeight(seeds, position)), unit));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout.addView(speciesLabel);
        layout.addView(spinner);
        layout.addView(result);
        // DialogHelper adds a translated Cancel button with no listener, then creates and shows
        // the dialog, so Cancel only closes it.
        DialogHelper.showDialog("Cancel", new AlertDialog.Builder(context)
                .setTitle(FontCompatBase.translateString("Estimate Seed Weight"))
                .setView(layout)
                .setPositiveButton(FontCompatBase.translateString("Copy"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the spinner's current position at the moment of the tap, so the
                        // copied weight is for the species shown.
                        double weight = seedWeight(seeds, spinner.getSelectedItemPosition());
                        // %f with Locale.US gives six decimals and a point, e.g. 9.000000, unlike
                        // the two decimals shown in the dialog.
                        copy(String.format(Locale.US, "%f", Double.valueOf(weight)), "Seed weight copied to clipboard");
                    }
                }), null);
    }

    private static void copy(String text, String message) {
        // Gets the clipboard from the app service held by AppManager, writes a plain-text clip
        // with an empty label in place of whatever the clipboard held, then posts the translated
        // message as a toast.
        ClipboardManager clipboard = (ClipboardManager) AppManager.instance.appService.getSystemService("clipboard");
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(message), 2500));
    }
}
