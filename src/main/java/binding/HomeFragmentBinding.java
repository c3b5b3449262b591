/*
 * Pairs the home-layout binding with a static table from view id to slot number and a dirty-flag
 * word that executeBindings only clears, so it writes nothing into the views.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralmerel.fieldmate.R;

/**
 * Binding of layout/fragment_home; sViewsWithIds gives each view's slot in the mapper's array.
 */
public class HomeFragmentBinding extends HomeBinding {
    /**
     * Slots run 1 to 10, one per view field, in an order unlike the constructor's: infoText is
     * slot 1 though it is the last parameter, so match views by this table, not by parameter
     * position.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * All bits set at first, marking everything dirty until the first executeBindings.
     */
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.infoText, 1);
        sViewsWithIds.put(R.id.icon, 2);
        sViewsWithIds.put(R.id.scroll, 3);
        sViewsWithIds.put(R.id.descriptionText, 4);
        sViewsWithIds.put(R.id.infoLine1, 5);
        sViewsWithIds.put(R.id.infoLine2, 6);
        sViewsWithIds.put(R.id.infoLine3, 7);
        sViewsWithIds.put(R.id.premiumText, 8);
        sViewsWithIds.put(R.id.buttonContainer, 9);
        sViewsWithIds.put(R.id.websiteLink, 10);
    }

    public HomeFragmentBinding(View root, ScrollView scroll, TextView descriptionText, TextView websiteLink,
                               ImageView icon, FrameLayout buttonContainer, TextView infoLine1, TextView infoLine2,
                               TextView infoLine3, TextView premiumText, TextView infoText) {
        super(root, scroll, descriptionText, websiteLink, icon, buttonContainer, infoLine1, infoLine2, infoLine3,
                premiumText, infoText);
    }

    @Override
    protected synchronized void executeBindings() {
        // Resetting the flags to 0, under this binding's lock, is the entire update.
        mDirtyFlags = 0L;
    }
}
