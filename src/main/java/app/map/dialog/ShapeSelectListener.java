/*
 * Reacts to a change of the shape radio group in a volume dialog. The checked id sets a shared
 * shape index and the preview ShapeType. The shown volume is then recomputed from the stored prism
 * volume, as cubic volume when radioButton is checked and as liquid volume otherwise. No recompute
 * happens while value is negative, which is how DimensionTextWatcher marks dimension text that did
 * not parse.
 */
package app.map.dialog;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.util.concurrent.AtomicDouble;
import com.ralmerel.fieldmate.R;

import java.util.concurrent.atomic.AtomicInteger;

public final class ShapeSelectListener implements RadioGroup.OnCheckedChangeListener {
   public final MapController owner;
   /**
    * This code writes indexes 0 to 3 here, and other holders of the same AtomicInteger read the
    * current shape from it.
    */
   public final AtomicInteger shapeIndex;
   public final ShapePreviewView shapeView;
   public final AtomicDouble value;
   public final RadioButton radioButton;
   public final boolean imperial;
   public final AtomicDouble prismVolume;
   public final String label;
   public final TextView display;

   public ShapeSelectListener(MapController owner, AtomicInteger shapeIndex, ShapePreviewView shapeView, AtomicDouble value, RadioButton radioButton, boolean imperial, AtomicDouble prismVolume, String label, TextView display) {
      this.owner = owner;
      this.shapeIndex = shapeIndex;
      this.shapeView = shapeView;
      this.value = value;
      this.radioButton = radioButton;
      this.imperial = imperial;
      this.prismVolume = prismVolume;
      this.label = label;
      this.display = display;
   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int checkedId) {
      AtomicInteger shapeIndex = this.shapeIndex;
      ShapePreviewView shapeView = this.shapeView;
      // The index order must match the shape argument of updateCubicVolume and updateLiquidVolume.
      // rb_sphere maps to SteepWave. An unknown id keeps the previous index and preview.
      if (checkedId == R.id.rb_cylinder) {
         shapeIndex.set(0);
         shapeView.setShape(ShapeType.Rectangle);
      } else if (checkedId == R.id.rb_cone) {
         shapeIndex.set(1);
         shapeView.setShape(ShapeType.Triangle);
      } else if (checkedId == R.id.rb_partialsphere) {
         shapeIndex.set(2);
         shapeView.setShape(ShapeType.Wave);
      } else if (checkedId == R.id.rb_sphere) {
         shapeIndex.set(3);
         shapeView.setShape(ShapeType.SteepWave);
      }

      AtomicDouble value = this.value;
      // The negated comparison also lets NaN through, so only negative values skip the update.
      // Example: value -1 after bad input leaves the display as it is, while value 0 recomputes.
      if (!(value.get() < 0.0D)) {
         boolean checked = this.radioButton.isChecked();
         AtomicDouble prismVolume = this.prismVolume;
         TextView display = this.display;
         boolean imperial = this.imperial;
         String label = this.label;
         // The preview shape has already changed above even when the volume update is skipped.
         if (checked) {
            MapController.updateCubicVolume(imperial, prismVolume.get(), shapeIndex.get(), label, display, value);
         } else {
            MapController.updateLiquidVolume(imperial, prismVolume.get(), shapeIndex.get(), label, display, value);
         }
      }

   }
}
