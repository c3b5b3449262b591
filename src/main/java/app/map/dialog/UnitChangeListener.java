/*
 * Recomputes the shown volume when the unit radio group changes. rb_cube shows cubic volume and
 * rb_gallon liquid volume, both built from the shared prism volume and shape index. The update is
 * skipped while value is negative, the marker for dimension text that did not parse, so the label
 * stays as DimensionTextWatcher left it.
 */
package app.map.dialog;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.util.concurrent.AtomicDouble;
import com.ralmerel.fieldmate.R;

import java.util.concurrent.atomic.AtomicInteger;

public final class UnitChangeListener implements RadioGroup.OnCheckedChangeListener {
   public final MapController owner;
   public final AtomicDouble value;
   public final boolean imperial;
   public final AtomicDouble prismVolume;
   public final AtomicInteger selectedShape;
   public final String label;
   public final TextView display;

   public UnitChangeListener(MapController owner, AtomicDouble value, boolean imperial, AtomicDouble prismVolume, AtomicInteger selectedShape, String label, TextView display) {
      this.owner = owner;
      this.value = value;
      this.imperial = imperial;
      this.prismVolume = prismVolume;
      this.selectedShape = selectedShape;
      this.label = label;
      this.display = display;
   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int checkedId) {
      AtomicDouble value = this.value;
      // The unit choice is not stored here. DimensionTextWatcher and ShapeSelectListener read a
      // radio button's checked state to choose cubic or liquid output.
      if (!(value.get() < 0.0D)) {
         AtomicDouble prismVolume = this.prismVolume;
         AtomicInteger selectedShape = this.selectedShape;
         TextView display = this.display;
         boolean imperial = this.imperial;
         String label = this.label;
         // Checked ids other than rb_cube and rb_gallon change nothing.
         if (checkedId == R.id.rb_cube) {
            MapController.updateCubicVolume(imperial, prismVolume.get(), selectedShape.get(), label, display, value);
         } else if (checkedId == R.id.rb_gallon) {
            MapController.updateLiquidVolume(imperial, prismVolume.get(), selectedShape.get(), label, display, value);
         }
      }

   }
}
