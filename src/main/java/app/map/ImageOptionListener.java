package app.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.compat.FontCompatBase;

/**
 * Keeps the dialog's positive button label and the two check boxes in step; each instance watches
 * one box and treats photoBox as the other.
 */
public final class ImageOptionListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final AlertDialog dialog;
    public final CheckBox photoBox;
    public final MarkerData markerData;
    public final CheckBox imageBox;

    public ImageOptionListener(AlertDialog dialog, CheckBox photoBox, MarkerData markerData, CheckBox imageBox, int i) {
        this.mode=i;
        this.dialog = dialog;
        this.photoBox = photoBox;
        this.markerData = markerData;
        this.imageBox = imageBox;
    }
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Mode 0 labels the button "Take photo", every other mode "Select image"; checking either
        // box unchecks photoBox, so both are never on together.
        switch (this.mode) {
                case 0: {
                    AlertDialog alertDialog = this.dialog;
                    CheckBox checkBox = this.photoBox;
                    if (z) {
                        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setText(FontCompatBase.translateString("Take photo"));
                        checkBox.setChecked(false);
                    } else {
                        // Type 4 markers may not end with both boxes off; imageBox is re-checked
                        // and the label is left unchanged.
                        if (this.markerData.type == 4) {
                            if (checkBox.isChecked()) {
                                return;
                            }
                            this.imageBox.setChecked(true);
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
                    CheckBox checkBox = this.photoBox;
                    if (z) {
                        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setText(FontCompatBase.translateString("Select image"));
                        checkBox.setChecked(false);
                    } else {
                        if (this.markerData.type == 4) {
                            if (!checkBox.isChecked()) {
                                this.imageBox.setChecked(true);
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
