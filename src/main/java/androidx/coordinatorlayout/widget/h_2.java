package androidx.coordinatorlayout.widget;

import android.os.Parcel;

/**
 * The name ParcelCreator kind 3 uses for CoordinatorLayout.SavedState.
 */
public class h_2 extends CoordinatorLayout.SavedState {
    public h_2(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
