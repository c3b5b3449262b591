/*
 * Holds the about screen's views as final fields, set once in the constructor from views its
 * caller has already found; the class is abstract and AboutFragmentBinding supplies
 * executeBindings.
 */
package binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Binding of the fragment_about layout: its views by id.
 */
public abstract class AboutBinding extends ViewDataBinding {
    public final TextView copyrightText;
    public final TextView licensesLabel;
    public final TextView licensesLink;
    public final ListView menuList;
    public final ImageView optionalFooter;
    public final TextView optionalHeader;
    public final TextView versionText;
    public final TextView websiteLabel;
    public final TextView websiteLink;

    /**
     * Takes the views in alphabetical field order and passes only the root to the superclass; none
     * of them is looked up or checked for null here.
     */
    protected AboutBinding(View root, TextView copyrightText, TextView licensesLabel, TextView licensesLink,
                           ListView menuList, ImageView optionalFooter, TextView optionalHeader,
                           TextView versionText, TextView websiteLabel, TextView websiteLink) {
        super(root);
        this.copyrightText = copyrightText;
        this.licensesLabel = licensesLabel;
        this.licensesLink = licensesLink;
        this.menuList = menuList;
        this.optionalFooter = optionalFooter;
        this.optionalHeader = optionalHeader;
        this.versionText = versionText;
        this.websiteLabel = websiteLabel;
        this.websiteLink = websiteLink;
    }
}
