/*
 * Forwards a checkbox toggle either into a MapEvent or into one of three preference types, with
 * mode choosing which cast of target is used.
 */
package app.map.dialog;

import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.map.MapEvent;

public final class MapCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    // 0: map event, 1: CheckBoxPreference, 2: SwitchPreference, else SwitchPreferenceCompat
    public final int mode;
    public final Object target;

    public MapCheckChangeListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            // This case only stores the new state in the event; nothing is redrawn here.
            case 0:
                ((MapEvent) this.target).checked = isChecked;
                return;
            case 1:
                // The change listener is called first and setChecked runs whatever it returns, so
                // the preference always ends up matching the button.
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) this.target;
                checkBoxPreference.callChangeListener(isChecked);
                checkBoxPreference.setChecked(isChecked);
                return;
            case 2:
                SwitchPreference switchPreference = (SwitchPreference) this.target;
                switchPreference.callChangeListener(isChecked);
                switchPreference.setChecked(isChecked);
                return;
            // Any mode above 2 treats target as a SwitchPreferenceCompat.
            default:
                SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) this.target;
                switchPreferenceCompat.callChangeListener(isChecked);
                switchPreferenceCompat.setChecked(isChecked);
                return;
        }
    }
}
