/*
 * Click handler that sets the checked flag on every MapEvent in a layer list's adapter: mode 0
 * checks them all, and any other mode clears them all, refreshing the list as it goes.
 */
package app.map;

import android.view.View;

import app.map.dialog.LayerListView;

public final class CheckAllListener implements View.OnClickListener {

    /**
     * Zero selects check-all; every other value, including negatives, clears all.
     */
    public final int mode;
    public final LayerListView owner;

    public CheckAllListener(final LayerListView owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            default: {
                MapEvent mapEvent;
                // Null items are skipped, and the adapter is asked to redraw after each item, so
                // an empty adapter triggers no refresh.
                for (int i = 0; i < this.owner.adapter.getCount(); ++i) {
                    mapEvent = (MapEvent) this.owner.adapter.getItem(i);
                    if (mapEvent != null) {
                        mapEvent.checked = false;
                    }
                    this.owner.adapter.notifyDataSetChanged();
                }
                break;
            }
            case 0: {
                MapEvent mapEvent2;
                for (int j = 0; j < this.owner.adapter.getCount(); ++j) {
                    mapEvent2 = (MapEvent) this.owner.adapter.getItem(j);
                    if (mapEvent2 != null) {
                        mapEvent2.checked = true;
                    }
                    this.owner.adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
