package androidx.appcompat.widget;

import android.os.Parcel;

/**
 * The name ParcelCreator kind 2 uses for Toolbar.SavedState.
 */
public class p1_2 extends Toolbar.SavedState {
    public p1_2(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
