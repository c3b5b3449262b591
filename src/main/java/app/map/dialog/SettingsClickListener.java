/*
 * Handles several settings entries with one listener class, choosing its behaviour from the action
 * code given to the constructor. On a click it opens the map import screen, asks before signing
 * out of the drive account or clearing stored data, or shows the export dialog. On a change it
 * takes the new value as a sync folder name and starts a sync when that name is non-empty.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import androidx.preference.Preference;

import app.compat.FontCompatBase;
import app.map.ExportController;
import app.ui.AppManager;
import app.util.DialogHelper;
import core.AppHelper;

import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.ui.ImportFilesActivity;
import com.ralmerel.fieldmate.ui.SettingsFragment;

public final class SettingsClickListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public final int action;
	public final SettingsFragment fragment;

	public SettingsClickListener(SettingsFragment fragment, int action) {
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Action codes 1 to 5 each have a case, and any other code opens the export dialog.
		// Returning true marks the click as handled.
		switch (action) {
			case 1: {
				Intent intent = new Intent(fragment.getContext(), ImportFilesActivity.class);
				intent.putExtra("title", FontCompatBase.translateString("Import Maps"));
				fragment.startActivity(intent);
				break;
			}
			case 2: {
				// Sign-out is offered only when both saved values are non-empty. If either one is
				// empty, a toast reports that no account is signed in.
				AppHelper helper = AppHelper.fromSavedFolder();
				String first = (String) helper.first;
				if (first.isEmpty() || ((String) helper.second).isEmpty()) {
					SettingsFragment fragment = this.fragment;
					Toast.makeText(fragment.requireContext(),
							FontCompatBase.translateString("Not signed-in Google Drive"), Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
					builder.setMessage(FontCompatBase.translateString("Sign-out from Google Drive?"))
							.setPositiveButton(FontCompatBase.translateString("Sign-out"), new ClearDataClickListener(4));
					DialogHelper.showDialog("Cancel", builder, null);
				}
				break;
			}
			// The clear-data codes passed on differ from the action codes: screenshots use 3, maps
			// 5, journal entries 2 and sign-out 4.
			case 3: {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
				builder.setMessage(FontCompatBase.translateString("Remove all map screenshots?"))
						.setPositiveButton(FontCompatBase.translateString("Remove"), new ClearDataClickListener(3));
				DialogHelper.showDialog("Cancel", builder, null);
				break;
			}
			case 4: {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setMessage(FontCompatBase.translateString("Remove all maps?"))
                        .setPositiveButton(FontCompatBase.translateString("Remove"), new ClearDataClickListener(5));
                DialogHelper.showDialog("Cancel", builder, null);
				break;
			}
			case 5: {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
				builder.setMessage(FontCompatBase.translateString("Remove all journal entries?"))
						.setPositiveButton(FontCompatBase.translateString("Remove"), new ClearDataClickListener(2));
				DialogHelper.showDialog("Cancel", builder, null);
				break;
			}
			default:
				ExportController.showExportDialog(fragment.requireContext(), true);
				break;
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object result) {
		// Returning true lets the preference store the value even when it is empty. A non-empty
		// name starts a sync only if the main activity is currently set.
		String folder = result.toString();
		if (folder.isEmpty()) {
			SettingsFragment fragment = this.fragment;
			Toast.makeText(fragment.requireContext(), FontCompatBase.translateString("Must set folder name"), Toast.LENGTH_SHORT).show();
		} else {
			MainActivity mainActivity = AppManager.instance.activity;
			if (mainActivity != null) {
				mainActivity.syncToDrive(folder, false);
			}
		}
		return true;
	}
}
