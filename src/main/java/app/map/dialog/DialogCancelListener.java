/*
 * Cancel listener that clears the owner's activeDialog reference when the dialog is cancelled, so
 * the controller stops holding a closed dialog.
 */
package app.map.dialog;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final MapController owner;

   public DialogCancelListener(MapController owner) {
      this.owner = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (this.owner.activeDialog != null) {
         this.owner.activeDialog = null;
      }

   }
}
