/*
 * Builds the files screen in code by adding a MapFilesView list and a vertical column of three
 * styled buttons to the inflated LinearLayout. The button column's share of space depends on
 * screen height, the tablet flag and orientation. Each button passes its action code (1 to 3) to
 * its listener. The fragment registers with the default EventBus when its view is created and
 * unregisters when the view is destroyed; while registered, it reloads the list on the main thread
 * whenever an ImportDoneEvent is posted.
 */
package com.ralmerel.fieldmate.ui;

import app.ui.ViewClickListener;

import app.map.FileUtils;

import app.map.dialog.ActionClickListener;
import app.map.dialog.MapFilesView;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.map.ImportDoneEvent;

import app.compat.FontCompatBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

import com.ralmerel.fieldmate.R;

import org.greenrobot.eventbus.ThreadMode;

public class FilesFragment extends Fragment {

    /**
     * A new list is created in each onCreateView, and the event handler reloads this field, so it
     * must be assigned before the fragment registers with the event bus.
     */
    public MapFilesView list;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout)inflater.inflate(R.layout.fragment_files, container, false);
        // The list's weight is fixed at 1; the button column's weight, leftWeight, is varied
        // against it below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1);
        list = new MapFilesView(root.getContext());
        list.setLayoutParams(params);
        // Moves the selection to the last item of the adapter.
        list.setSelection(list.getAdapter().getCount()-1);

        // weight of the button column
        float leftWeight, rightWeight;
        rightWeight = 2;
        // leftWeight starts at 1. Heights above 700 raise it to rightWeight (2), and heights of
        // 800 or more then replace it depending on device type and orientation.
        leftWeight = 1;

        int orientation = getResources().getConfiguration().orientation;
        boolean isTab = getResources().getBoolean(R.bool.is_tablet);

        // taller screens get a wider button column
        if (FileUtils.getScreenHeight() > 700) {
            leftWeight = rightWeight;
        }

        // Worked cases at 800 or more: a tablet in portrait gets 3 and in landscape keeps 2. A
        // phone in portrait gets 3 at 1200 or more and 2 below (e.g. 1000 gives 2). A phone in
        // landscape gets 1.
        if (FileUtils.getScreenHeight() >= 800) {
            if (isTab) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    leftWeight = 3;
                }
            }
            else {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    leftWeight = FileUtils.getScreenHeight() >= 1200 ? 3 : 2;
                }
                else {
                    leftWeight = 1;
                }
            }
        }

        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            leftWeight);

        // create the side bar buttons
        int margin = getResources().getDimensionPixelSize(R.dimen.button_column_margin);
        // The side margins are the full dimension and the top and bottom margins are half of it,
        // so a 16 px margin gives 16 at the sides and 8 above and below.
        paramsLeft.setMargins(margin, margin/2, margin, margin/2);
        LinearLayout buttons = new LinearLayout(root.getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setLayoutParams(paramsLeft);

        // All three buttons share this params object with weight 1, so they split the column
        // height equally.
        LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1);
        int buttonPadding = getResources().getDimensionPixelSize(R.dimen.button_padding);
        paramsButton.setMargins(0, buttonPadding, 0, buttonPadding);

        // Both sizes are read in raw pixels and truncated to int. This matches the COMPLEX_UNIT_PX
        // unit given to auto-sizing, which steps text size from min to max in 1 px increments.
        int max = (int)getResources().getDimension(R.dimen.button_text_size_max);
        int min = (int)getResources().getDimension(R.dimen.button_text_size_min);

        // create the file button
        Button fileButton = new Button(buttons.getContext());
        fileButton.setLayoutParams(paramsButton);
        fileButton.setText(FontCompatBase.translateString("Create File"));
        fileButton.setGravity(Gravity.CENTER);
        fileButton.setAutoSizeTextTypeUniformWithConfiguration(
            min, max, 1, TypedValue.COMPLEX_UNIT_PX);
        fileButton.setTextColor(Color.WHITE);
        fileButton.setAllCaps(true);
        fileButton.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.rounded_button));
        fileButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(root.getContext(), R.color.button_default)));

        // create the export button
        Button exportButton = new Button(buttons.getContext());
        exportButton.setLayoutParams(paramsButton);
        exportButton.setText(FontCompatBase.translateString("Export Files"));
        exportButton.setGravity(Gravity.CENTER);
        exportButton.setAutoSizeTextTypeUniformWithConfiguration(
            min, max, 1, TypedValue.COMPLEX_UNIT_PX);
        exportButton.setTextColor(Color.WHITE);
        exportButton.setAllCaps(true);
        exportButton.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.rounded_button));
        exportButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(root.getContext(), R.color.button_default)));

        // create the import button
        Button importButton = new Button(buttons.getContext());
        importButton.setLayoutParams(paramsButton);
        importButton.setText(FontCompatBase.translateString("Import Files"));
        importButton.setGravity(Gravity.CENTER);
        importButton.setAutoSizeTextTypeUniformWithConfiguration(
            min, max, 1, TypedValue.COMPLEX_UNIT_PX);
        importButton.setTextColor(Color.WHITE);
        importButton.setAllCaps(true);
        importButton.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.rounded_button));
        importButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(root.getContext(), R.color.button_default)));

        // build the ui
        buttons.addView(fileButton);
        buttons.addView(exportButton);
        buttons.addView(importButton);
        root.addView(list);
        root.addView(buttons);

        // The trailing integer selects each listener's action: 1 creates, 2 exports and 3 imports.
        // Export and import also receive the translated message asking the user to enable the
        // feature in settings.
        fileButton.setOnClickListener(new ActionClickListener(this, root, 1));
        String disabledMsg = FontCompatBase.translateString("Activate Google Drive from settings to use this feature");
        exportButton.setOnClickListener(new ActionClickListener(this, disabledMsg, 2));
        importButton.setOnClickListener(new ViewClickListener(disabledMsg, 3));

        // This pairs with the unregister in onDestroyView. EventBus throws if the same instance
        // registers twice, so the two calls must stay balanced across view recreation.
        EventBus.getDefault().register(this);

        return root;
    }

    @Override
    public final void onDestroyView() {
        // Unregistering before super stops the handler from reaching the list once the view is
        // torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * ThreadMode.MAIN delivers on the main thread whatever thread posted the event, so reloadList
     * can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(ImportDoneEvent msg) {
        list.reloadList();
    }
}
