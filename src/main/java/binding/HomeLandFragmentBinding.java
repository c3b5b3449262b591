package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Binding of layout-land/fragment_home, whose views take the same slots as in layout/fragment_home.
 */
public class HomeLandFragmentBinding extends HomeBinding {
    public static final SparseIntArray sViewsWithIds = HomeFragmentBinding.sViewsWithIds;
    public long mDirtyFlags = -1L;

    public HomeLandFragmentBinding(View root, ScrollView scroll, TextView descriptionText, TextView websiteLink,
            ImageView icon, FrameLayout buttonContainer, TextView infoLine1, TextView infoLine2,
            TextView infoLine3, TextView premiumText, TextView infoText) {
        super(root, scroll, descriptionText, websiteLink, icon, buttonContainer, infoLine1, infoLine2, infoLine3,
                premiumText, infoText);
    }

    @Override
    protected synchronized void executeBindings() {
        mDirtyFlags = 0L;
    }
}
