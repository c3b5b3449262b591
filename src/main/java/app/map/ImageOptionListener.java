package app.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.compat.FontCompatBase;

/**
 * Keeps the dialog's positive button label and the two check boxes in step; each instance watches
 * one box and treats otherBox as the other.
 */
public final class ImageOptionListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final AlertDialog dialog;
    public final CheckBox otherBox;
    public final MarkerData markerData;
    public final CheckBox ownBox;

    public ImageOptionListener(AlertDialog dialog, CheckBox otherBox, MarkerData markerData, CheckBox ownBox, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.otherBox = otherBox;
        this.markerData = markerData;
        this.ownBox = ownBox;
    }
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Mode 0 labels the button "Take photo", every other mode "Select image"; checking either
        // box unchecks otherBox, so both are never on together.
        switch (this.mode) {
                case 0: {
                    AlertDialog alertDialog = this.dialog;
                    CheckBox checkBox = this.otherBox;
                    if (isChecked) {
                        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setText(FontCompatBase.translateString("Take photo"));
                        checkBox.setChecked(false);
                    } else {
                        // Type 4 markers may not end with both boxes off; ownBox is re-checked
                        // and the label is left unchanged.
                        if (this.markerData.type == 4) {
                            if (checkBox.isChecked()) {
                                return;
                            }
                            this.ownBox.setChecked(true);
                            return;
                        }
                        if (checkBox.isChecked()) {
                            return;
                        }
                        // The label reverts to "Create" only once neither box is checked.
                        Button button2 = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button2.setText(FontCompatBase.translateString("Create"));
                    }
                    return;
                }

                default: {
                    AlertDialog alertDialog = this.dialog;
                    CheckBox checkBox = this.otherBox;
                    if (isChecked) {
                        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setText(FontCompatBase.translateString("Select image"));
                        checkBox.setChecked(false);
                    } else {
                        if (this.markerData.type == 4) {
                            if (!checkBox.isChecked()) {
                                this.ownBox.setChecked(true);
                            }
                        } else if (!checkBox.isChecked()) {
                            Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            button.setText(FontCompatBase.translateString("Create"));
                        }
                    }
                }
            }
        }

}
