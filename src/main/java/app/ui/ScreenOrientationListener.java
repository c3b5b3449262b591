/*
 * Reacts to orientation sensor events but acts only when the display rotation differs from the
 * last one it handled. It then resizes the navigation view to the full screen width and shows the
 * bottom sheet only when the screen is at least 1450 pixels high.
 */
package app.ui;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import app.map.FileUtils;

import com.google.android.material.navigation.NavigationView;
import com.ralmerel.fieldmate.MainActivity;

/**
 * On each change of orientation, keeps the drawer as wide as the screen and hides the drawer's
 * bottom sheet on screens under 1450 pixels high.
 */
public final class ScreenOrientationListener extends OrientationEventListener {
    public final MainActivity activity;
    public final ViewGroup.LayoutParams navParams;
    public final NavigationView navView;
    public final View bottomSheet;
    /**
     * -1 is never a display rotation, so the first known event always applies the layout.
     */
    public int rotation = -1;

    public ScreenOrientationListener(MainActivity activity, Context context, ViewGroup.LayoutParams navParams,
                                     NavigationView navView, View bottomSheet) {
        super(context);
        this.activity = activity;
        this.navParams = navParams;
        this.navView = navView;
        this.bottomSheet = bottomSheet;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int current = activity.getWindowManager().getDefaultDisplay().getRotation();
        // ORIENTATION_UNKNOWN comes when the device lies flat; the sensor degrees are otherwise
        // ignored, and further events within the same rotation return here.
        if (orientation == ORIENTATION_UNKNOWN || current == rotation) return;
        rotation = current;
        navParams.width = FileUtils.getScreenWidth();
        // Setting the params again makes the view take the new width.
        navView.setLayoutParams(navParams);
        bottomSheet.setVisibility(FileUtils.getScreenHeight() < 1450 ? View.GONE : View.VISIBLE);
    }
}
