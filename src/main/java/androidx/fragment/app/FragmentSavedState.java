package androidx.fragment.app;

import android.os.Parcel;

/**
 * Fragment.SavedState as ParcelCreator kind 4 builds it (its Parcel constructor is
 * package-private, hence this package).
 */
public class FragmentSavedState extends Fragment.SavedState {
    public FragmentSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
