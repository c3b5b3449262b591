/*
 * Checkbox handler whose behaviour depends on kind: kind 0 forwards the row index and new state to
 * an AppHelper, and any other kind treats target as a MarkerListAdapter.
 */
package app.map;

import android.widget.CompoundButton;

import app.map.dialog.MarkerListAdapter;
import app.ui.AppManager;
import core.AppHelper;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    /**
     * Its runtime type must match kind, since onCheckedChanged casts it without a check.
     */
    public final Object target;

    public final int index;
    public CheckChangeListener(final int index, int kind, final Object target) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        switch (this.kind) {
            default: {
                final MarkerListAdapter markerListAdapter = (MarkerListAdapter) this.target;
                // Only a check records this index as the last marker file; unchecking still
                // refreshes the adapter.
                if (isChecked) {
                    AppManager.instance.markerFiles.setLastFileId(this.index);
                }
                markerListAdapter.notifyDataSetChanged();
                break;
            }
            case 0: {
                ((AppHelper) this.target).setTipChecked(this.index, isChecked);
                break;
            }
        }
    }
}
