package androidx.coordinatorlayout.widget;

import android.os.Parcel;

/**
 * CoordinatorLayout.SavedState as ParcelCreator kind 3 builds it (the class is protected in
 * CoordinatorLayout, hence this package).
 */
public class CoordinatorLayoutSavedState extends CoordinatorLayout.SavedState {
    public CoordinatorLayoutSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
