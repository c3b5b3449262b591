package androidx.fragment.app;

import android.os.Parcel;

/**
 * The name ParcelCreator kind 4 uses for Fragment.SavedState (whose Parcel constructor is
 * package-private, hence this package).
 */
public class E_2 extends Fragment.SavedState {
    public E_2(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
