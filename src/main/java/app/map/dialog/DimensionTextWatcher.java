/*
 * Handles each edit of a dimension field in a volume dialog. Text that parses sets the preview
 * height and ceiling, writes area times the value in meters to prismVolume, and shows cubic or
 * liquid volume depending on cubeButton. Text that does not parse marks the result unset with -1,
 * shows only the label and flattens the preview.
 */
package app.map.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parses the typed dimension, updates the shape preview, and stores the prism volume that the
 * unit and shape listeners read.
 */
public final class DimensionTextWatcher implements TextWatcher {
   public final MapController owner;
   public final ShapePreviewView shapeView;
   public final RadioButton depthButton;
   public final double width;
   public final boolean imperial;
   /**
    * The atomic holders let other listeners that were given the same objects read what is written
    * here.
    */
   public final AtomicDouble prismVolume;
   public final double area;
   public final RadioButton cubeButton;
   public final AtomicInteger shape;
   public final String label;
   public final TextView textView;
   public final AtomicDouble resultHolder;

   public DimensionTextWatcher(MapController owner, ShapePreviewView shapeView, RadioButton depthButton, double width, boolean imperial, AtomicDouble prismVolume, double area, RadioButton cubeButton, AtomicInteger shape, String label, TextView textView, AtomicDouble resultHolder) {
      this.owner = owner;
      this.shapeView = shapeView;
      this.depthButton = depthButton;
      this.width = width;
      this.imperial = imperial;
      this.prismVolume = prismVolume;
      this.area = area;
      this.cubeButton = cubeButton;
      this.shape = shape;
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
      double width = this.width;
      AtomicDouble prismVolume = this.prismVolume;
      ShapePreviewView shapeView = this.shapeView;

      try {
         // parseDouble throws NumberFormatException for empty text or for input such as "-" or
         // ".", which sends control to the catch block.
         double parsed = Double.parseDouble(s.toString());
         // With depthButton checked the shape is drawn with negative height, so 2.5 is drawn as
         // -2.5.
         shapeView.setShapeHeight(this.depthButton.isChecked() ? -parsed : parsed);
         // computeCeil gets the typed value before unit conversion, together with width.
         shapeView.setShapeCeil(MapController.computeCeil(parsed, width));
         // Feet to meters
         double converted = this.imperial ? parsed * 0.3048 : parsed;
         prismVolume.set(this.area * converted);

         // The fresh prism volume is passed, as the radio listeners pass theirs.
         if (this.cubeButton.isChecked()) {
            MapController.updateCubicVolume(this.imperial, prismVolume.get(), this.shape.get(), this.label, textView, resultHolder);
         } else {
            MapController.updateLiquidVolume(this.imperial, prismVolume.get(), this.shape.get(), this.label, textView, resultHolder);
         }
      } catch (NumberFormatException e) {
         // A negative value makes ShapeSelectListener and UnitChangeListener skip their recompute
         // until valid text is typed again.
         resultHolder.set(-1.0);
         textView.setText(this.label);
         shapeView.setShapeHeight(0.0);
         shapeView.setShapeCeil(MapController.computeCeil(0.0, width));
      }
   }
}
