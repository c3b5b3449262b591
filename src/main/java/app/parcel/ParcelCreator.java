/*
 * A single Parcelable creator class that serves several saved-state types, chosen by kind: 0
 * AbsSavedState, 1 ViewState, 2 Toolbar.SavedState, 3 CoordinatorLayoutSavedState, 4
 * FragmentSavedState, 5 RecyclerViewSavedState, and any other value StatusEvent. newArray and both
 * createFromParcel methods use the same mapping, so each instance reads and allocates one type.
 */
package app.parcel;

import app.state.ViewState;
import app.status.StatusEvent;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayoutSavedState;
import androidx.customview.view.AbsSavedState;
import androidx.fragment.app.FragmentSavedState;
import androidx.recyclerview.widget.RecyclerViewSavedState;

public final class ParcelCreator implements Parcelable.ClassLoaderCreator {
   public final int kind;

   @Override
   public Object[] newArray(int size) {
      switch(this.kind) {
      case 0:
         return new AbsSavedState[size];
      case 1:
         return new ViewState[size];
      case 2:
         return new Toolbar.SavedState[size];
      case 3:
         return new CoordinatorLayoutSavedState[size];
      case 4:
         return new FragmentSavedState[size];
      case 5:
         return new RecyclerViewSavedState[size];
      default:
         return new StatusEvent[size];
      }
   }

   @Override
   public Object createFromParcel(Parcel in) {
      switch(this.kind) {
      case 0:
         // Kind 0 reads the nested superState, which must be absent. The shared EMPTY_STATE is
         // returned instead of a new object, and a state that is present throws.
         if (in.readParcelable(null) == null) {
            return AbsSavedState.EMPTY_STATE;
         }

         throw new IllegalStateException("superState must be null");
      case 1:
         // The one-argument form gives the constructors a null class loader. The two-argument form
         // below passes on the caller's loader.
         return new ViewState(in, null);
      case 2:
         return new Toolbar.SavedState(in, null);
      case 3:
         return new CoordinatorLayoutSavedState(in, null);
      case 4:
         return new FragmentSavedState(in, null);
      case 5:
         return new RecyclerViewSavedState(in, null);
      default:
         return new StatusEvent(in, null);
      }
   }

   @Override
   public Object createFromParcel(Parcel in, ClassLoader loader) {
      switch(this.kind) {
      case 0:
         // The same check as the one-argument form, but the nested state is read with the given
         // loader.
         if (in.readParcelable(loader) == null) {
            return AbsSavedState.EMPTY_STATE;
         }

         throw new IllegalStateException("superState must be null");
      case 1:
         return new ViewState(in, loader);
      case 2:
         return new Toolbar.SavedState(in, loader);
      case 3:
         return new CoordinatorLayoutSavedState(in, loader);
      case 4:
         return new FragmentSavedState(in, loader);
      case 5:
         return new RecyclerViewSavedState(in, loader);
      default:
         return new StatusEvent(in, loader);
      }
   }

   public ParcelCreator(int kind) {
      this.kind = kind;
   }
}
