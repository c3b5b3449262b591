/*
 * Holds the home screen's views as final fields, set once in the constructor from views its caller
 * has already found; the class is abstract and HomeFragmentBinding supplies executeBindings.
 */
package binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Binding of the fragment_home layout: its views by id.
 */
public abstract class HomeBinding extends ViewDataBinding {
    public final ScrollView scroll;
    public final TextView descriptionText;
    public final TextView websiteLink;
    public final ImageView icon;
    public final FrameLayout buttonContainer;
    public final TextView infoLine1;
    public final TextView infoLine2;
    public final TextView infoLine3;
    public final TextView premiumText;
    public final TextView infoText;

    /**
     * Parameters follow the field order, starting with the scroll view; only the root goes to the
     * superclass and no view is checked for null here.
     */
    protected HomeBinding(View root, ScrollView scroll, TextView descriptionText, TextView websiteLink,
                          ImageView icon, FrameLayout buttonContainer, TextView infoLine1, TextView infoLine2,
                          TextView infoLine3, TextView premiumText, TextView infoText) {
        super(root);
        this.scroll = scroll;
        this.descriptionText = descriptionText;
        this.websiteLink = websiteLink;
        this.icon = icon;
        this.buttonContainer = buttonContainer;
        this.infoLine1 = infoLine1;
        this.infoLine2 = infoLine2;
        this.infoLine3 = infoLine3;
        this.premiumText = premiumText;
        this.infoText = infoText;
    }
}
