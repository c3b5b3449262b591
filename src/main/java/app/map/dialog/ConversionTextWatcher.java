package app.map.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Both kind values run the same conversion on each text change. The before and after hooks do
 * nothing.
 */
public final class ConversionTextWatcher implements TextWatcher {
   public final int kind;
   public final MapController owner;
   public final double value;
   public final TextView view;
   public final EditText text;
   public final EditText secondaryText;
   public final AtomicLong timestamp;
   public final String key;
   public final boolean flag;

   /**
    * kind comes last in the argument list, although it is the first field stored.
    */
   public ConversionTextWatcher(MapController owner, double value, TextView view, EditText text, EditText secondaryText, AtomicLong timestamp, String key, boolean flag, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.value = value;
      this.view = view;
      this.text = text;
      this.secondaryText = secondaryText;
      this.timestamp = timestamp;
      this.key = key;
      this.flag = flag;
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
      int kind = this.kind;
   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      int kind = this.kind;
   }

   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      switch(this.kind) {
      case 0: {
         String key = this.key;
         boolean flag = this.flag;
         // This runs on every keystroke, so updateConversion also sees partial input such as an
         // empty field.
         MapController.updateConversion(this.owner, this.value, this.view, this.text, this.secondaryText, this.timestamp, key, flag);
         break;
      }
      default: {
         String key = this.key;
         boolean flag = this.flag;
         MapController.updateConversion(this.owner, this.value, this.view, this.text, this.secondaryText, this.timestamp, key, flag);
      }
      }

   }
}
