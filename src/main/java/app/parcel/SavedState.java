package app.parcel;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * The view SavedState base ParcelCreator kind 0 serves (androidx AbsSavedState; EMPTY_STATE is
 * inherited from it).
 */
public abstract class SavedState extends AbsSavedState {
    protected SavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
