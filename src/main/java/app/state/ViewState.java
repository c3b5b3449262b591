package app.state;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A view's saved state read back by ParcelCreator kind 1 (an AbsSavedState holding only the
 * parent's state).
 */
public class ViewState extends AbsSavedState {
    public ViewState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
