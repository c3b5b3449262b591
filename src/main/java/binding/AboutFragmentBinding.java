/*
 * Pairs the about-layout binding with a static table from view id to slot number and a dirty-flag
 * word that executeBindings simply clears, so no value is written into any view.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmerel.fieldmate.R;

/**
 * Binding of layout/fragment_about; sViewsWithIds gives each view's slot in the mapper's array.
 */
public class AboutFragmentBinding extends AboutBinding {
    /**
     * Filled once in the static block; the slots run 2 to 10, one per view field, and no id here
     * takes slot 0 or 1.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * -1L sets every bit, so the binding starts with everything marked dirty until the first
     * executeBindings.
     */
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.websiteLink, 2);
        sViewsWithIds.put(R.id.copyrightText, 3);
        sViewsWithIds.put(R.id.licensesLink, 4);
        sViewsWithIds.put(R.id.licensesLabel, 5);
        sViewsWithIds.put(R.id.websiteLabel, 6);
        sViewsWithIds.put(R.id.versionText, 7);
        sViewsWithIds.put(R.id.menuList, 8);
        sViewsWithIds.put(R.id.optionalFooter, 9);
        sViewsWithIds.put(R.id.optionalHeader, 10);
    }

    public AboutFragmentBinding(View root, TextView copyrightText, TextView licensesLabel, TextView licensesLink,
                                ListView menuList, ImageView optionalFooter, TextView optionalHeader,
                                TextView versionText, TextView websiteLabel, TextView websiteLink) {
        super(root, copyrightText, licensesLabel, licensesLink, menuList, optionalFooter, optionalHeader,
                versionText, websiteLabel, websiteLink);
    }

    @Override
    protected synchronized void executeBindings() {
        // Clearing to 0 is the whole update; synchronized makes it exclusive with other
        // synchronized calls on this binding.
        mDirtyFlags = 0L;
    }
}
