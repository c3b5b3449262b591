/*
 * Text watcher that recomputes a conversion on every change of the watched field by passing all of
 * its captured values to MapController.updateConversion. Both kind branches make the same call, so
 * kind does not change what happens. The before and after callbacks and the private helpers have
 * empty bodies.
 */
package app.map.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

public final class ConversionTextWatcher implements TextWatcher {
   public final int kind;
   public final MapController owner;
   public final double area;
   public final TextView view;
   public final EditText rowWidth;
   public final EditText spacing;
   /**
    * The same AtomicLong object is passed on each call, so the caller and updateConversion share
    * it.
    */
   public final AtomicLong total;
   public final String label;
   public final boolean imperial;

   public ConversionTextWatcher(MapController owner, double area, TextView view, EditText rowWidth, EditText spacing, AtomicLong total, String label, boolean imperial, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.area = area;
      this.view = view;
      this.rowWidth = rowWidth;
      this.spacing = spacing;
      this.total = total;
      this.label = label;
      this.imperial = imperial;
   }

   private final void changeAfter(Editable editable) {
   }

   private final void afterEditable(Editable editable) {
   }

   private final void changeBefore(CharSequence sequence, int start, int before, int count) {
   }

   private final void afterEditableAlt(CharSequence sequence, int start, int before, int count) {
   }

   @Override
   public void afterTextChanged(Editable editable) {
   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      // The changed sequence is not passed on. updateConversion gets the rowWidth and spacing
      // EditText fields themselves, and the update runs on each keystroke.
      switch(this.kind) {
      case 0: {
         String label = this.label;
         boolean imperial = this.imperial;
         MapController.updateConversion(this.owner, this.area, this.view, this.rowWidth, this.spacing, this.total, label, imperial);
         break;
      }
      default: {
         String label = this.label;
         boolean imperial = this.imperial;
         MapController.updateConversion(this.owner, this.area, this.view, this.rowWidth, this.spacing, this.total, label, imperial);
      }
      }

   }
}
