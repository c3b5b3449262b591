package androidx.recyclerview.widget;

import android.os.Parcel;

/**
 * The name ParcelCreator kind 5 uses for RecyclerView.SavedState (whose Parcel constructor is
 * package-private, hence this package).
 */
public class e0_2 extends RecyclerView.SavedState {
    public e0_2(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
