/*
 * Turns a radio-button change into state. In mode 0 or 1 it writes the distance or area unit index
 * for the checked button into a shared AtomicInteger. In any other mode it switches a
 * ShapePreviewView between height and depth. The target's type depends on the mode and is cast on
 * each change.
 */
package app.map.dialog;

import com.ralmerel.fieldmate.R;

import android.widget.RadioGroup;

import java.util.concurrent.atomic.AtomicInteger;

// A RadioGroup.OnCheckedChangeListener implementation shared by several dialogs

public final class UnitRadioListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * Held as Object so one class serves both kinds of target. A target of the wrong type for the
     * mode throws ClassCastException on the first change.
     */
    public final Object target;
    public final int mode;

    public UnitRadioListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {

        switch (this.mode) {

            case 0: {
                final AtomicInteger selection = (AtomicInteger) this.target;
                // Distance IDs map to 0, 1, 2, 3 and 5, matching the indices the distance dialog
                // checks; no button sets 4.
                if (checkedId == R.id.rb_imperial) {
                    selection.set(0);
                } else if (checkedId == R.id.rb_unit_metric_centi) {
                    selection.set(1);
                } else if (checkedId == R.id.rb_unit_metric) {
                    selection.set(2);
                } else if (checkedId == R.id.rb_unit_meter) {
                    selection.set(3);
                } else if (checkedId == R.id.rb_unit_kilo) {
                    selection.set(5);
                }
                break;
            }
            case 1: {
                final AtomicInteger selection = (AtomicInteger) this.target;
                // Any checked ID not listed here leaves the previous index in place.
                if (checkedId == R.id.rb_metric) {
                    selection.set(0);
                } else if (checkedId == R.id.rb_area_metric_centi) {
                    selection.set(1);
                } else if (checkedId == R.id.rb_area_metric_deci) {
                    selection.set(2);
                } else if (checkedId == R.id.rb_area_metric) {
                    selection.set(3);
                } else if (checkedId == R.id.rb_area_decimal) {
                    selection.set(4);
                } else if (checkedId == R.id.rb_area_kilo) {
                    selection.set(5);
                }
                break;
            }
            default: {
                final ShapePreviewView previewView = (ShapePreviewView) this.target;
                if (checkedId == R.id.rb_height) {
                    previewView.flipHeight(true);
                } else if (checkedId == R.id.rb_depth) {
                    previewView.flipHeight(false);
                }
                break;
            }
        }
    }

}
