package app.status;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A view's saved state read back by ParcelCreator's default kind (an AbsSavedState holding only
 * the parent's state). Not the app's toast event.
 */
public class StatusEvent extends AbsSavedState {
    public StatusEvent(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
