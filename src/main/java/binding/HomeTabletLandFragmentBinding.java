/*
 * Lets the large-screen landscape layout's views be handed around as a HomeFragmentBinding, so
 * code written against that base type also works for this layout; the class adds no fields or
 * behaviour of its own.
 */
package binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Binding of layout-sw600dp-land/fragment_home, whose views take the same slots as in layout/fragment_home.
 */
public class HomeTabletLandFragmentBinding extends HomeFragmentBinding {
    public HomeTabletLandFragmentBinding(View root, ScrollView scroll, TextView descriptionText, TextView websiteLink,
            ImageView icon, FrameLayout buttonContainer, TextView infoLine1, TextView infoLine2,
            TextView infoLine3, TextView premiumText, TextView infoText) {
        // Each view goes straight to the base constructor in the same position, so this argument
        // order has to match HomeFragmentBinding's parameter order.
        super(root, scroll, descriptionText, websiteLink, icon, buttonContainer, infoLine1, infoLine2, infoLine3,
                premiumText, infoText);
    }
}
