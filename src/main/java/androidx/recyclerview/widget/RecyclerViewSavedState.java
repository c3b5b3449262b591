package androidx.recyclerview.widget;

import android.os.Parcel;

/**
 * RecyclerView.SavedState as ParcelCreator kind 5 builds it (its Parcel constructor is
 * package-private, hence this package).
 */
public class RecyclerViewSavedState extends RecyclerView.SavedState {
    public RecyclerViewSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
