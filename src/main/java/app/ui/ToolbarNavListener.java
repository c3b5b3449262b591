/*
 * Sets the toolbar title to the translated label of each destination the NavController reports.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.compat.FontCompatBase;

import com.ralmerel.fieldmate.MainActivity;

/**
 * Titles the toolbar with the translated label of each destination the navigation reaches.
 */
public final class ToolbarNavListener implements NavController.OnDestinationChangedListener {
    public final MainActivity activity;
    public final Toolbar toolbar;

    public ToolbarNavListener(MainActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
    }

    @Override
    public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        // A destination with no label leaves the previous destination's title in place rather than
        // clearing it.
        CharSequence label = destination.getLabel();
        if (label != null) {
            toolbar.setTitle(FontCompatBase.translateString(label.toString()));
        }
    }
}
