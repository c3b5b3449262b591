package app.map.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parses the typed dimension, updates the shape preview, and stores the scaled result that the
 * unit and shape listeners read.
 */
public final class DimensionTextWatcher implements TextWatcher {
   public final MapController owner;
   public final ShapePreviewView shapeView;
   public final RadioButton radioFirst;
   public final double factor;
   public final boolean metric;
   public final AtomicDouble result;
   public final double scale;
   public final RadioButton radioSecond;
   public final AtomicInteger count;
   public final String label;
   public final TextView textView;
   public final AtomicDouble resultHolder;

   public DimensionTextWatcher(MapController owner, ShapePreviewView shapeView, RadioButton radioFirst, double factor, boolean metric, AtomicDouble result, double scale, RadioButton radioSecond, AtomicInteger count, String label, TextView textView, AtomicDouble resultHolder) {
      this.owner = owner;
      this.shapeView = shapeView;
      this.radioFirst = radioFirst;
      this.factor = factor;
      this.metric = metric;
      this.result = result;
      this.scale = scale;
      this.radioSecond = radioSecond;
      this.count = count;
      this.label = label;
      this.textView = textView;
      this.resultHolder = resultHolder;
   }

   @Override
   public void afterTextChanged(Editable s) {
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      AtomicDouble resultHolder = this.resultHolder;
      TextView textView = this.textView;
      double factor = this.factor;
      AtomicDouble result = this.result;
      ShapePreviewView shapeView = this.shapeView;

      try {
         double parsed = Double.parseDouble(s.toString());
         // With radioFirst checked the shape is drawn with negative height, so 2.5 is drawn as
         // -2.5.
         shapeView.setShapeHeight(this.radioFirst.isChecked() ? -parsed : parsed);
         shapeView.setShapeCeil(MapController.computeCeil(parsed, factor));
         // Feet to meters
         double converted = this.metric ? parsed * 0.3048 : parsed;
         result.set(this.scale * converted);

         // The fresh result is passed where the radio listeners pass their ratio.
         if (this.radioSecond.isChecked()) {
            MapController.updateDisplayA(this.metric, result.get(), this.count.get(), this.label, textView, resultHolder);
         } else {
            MapController.updateDisplayB(this.metric, result.get(), this.count.get(), this.label, textView, resultHolder);
         }
      } catch (NumberFormatException e) {
         resultHolder.set(-1.0);
         textView.setText(this.label);
         shapeView.setShapeHeight(0.0);
         shapeView.setShapeCeil(MapController.computeCeil(0.0, factor));
      }
   }
}
