package com.ralmerel.fieldmate.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.ui.AppManager;

import com.ralmerel.fieldmate.R;

import app.compat.FontCompatBase;

import core.AppHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Objects;

import app.listener.LoggingListener;

import app.map.CountedLabel;
import app.map.DriveFolderSelected;

import org.greenrobot.eventbus.ThreadMode;

import app.map.dialog.SettingsClickListener;

/**
 * Implementation class to define the settings page.
 */
public class SettingsFragment
	extends PreferenceFragmentCompat
{
	/**
	 * Inflates the preference screen and sets up titles, summaries and listeners of each preference.
	 */
	@Override
	public final void onCreatePreferences(final Bundle savedInstanceState, final String str)
	{
		// The values are stored in the preference file the rest of the app reads.
		getPreferenceManager().setSharedPreferencesName("field_mate_ralmerel");
		// A null key shows the whole root screen. Otherwise the key must name a nested
		// PreferenceScreen, or IllegalArgumentException is thrown.
		setPreferencesFromResource(R.xml.root_pref, str);

		{
			// Every key below must exist in R.xml.root_pref with the type it is cast to. A missing
			// key or a different type fails here.
			Preference pref1 = findPreference("pref_title_google_drive");
			pref1.setTitle("Google Drive");
		}

		final AppHelper appHelper = AppHelper.fromSavedFolder();
		{
			EditTextPreference editTextPreference1 = (EditTextPreference) findPreference("google_drive_folder_sign_in");
			editTextPreference1.setTitle(FontCompatBase.translateString("Sign-in Google Drive"));
			editTextPreference1.setDialogTitle(FontCompatBase.translateString("Set Google Drive Folder Name"));
			editTextPreference1.setPositiveButtonText(FontCompatBase.translateString("Sign-in"));
			editTextPreference1.setNegativeButtonText(FontCompatBase.translateString("Cancel"));

			// Both values must be non-null Strings. An empty value in either means Drive is not
			// set up.
			final String folder = (String) appHelper.first;
			final String account = (String) appHelper.second;

			updateGoogleDriveStatus(folder, account);

			// "Field Mate" is used when either the folder or the account is empty; otherwise the
			// account name is passed.
			editTextPreference1.setText((folder.isEmpty() || account.isEmpty()) ? "Field Mate" : account);
			editTextPreference1.setOnPreferenceChangeListener(new SettingsClickListener(this, 0));
		}

		{
			Preference pref1 = findPreference("google_drive_sign_out");
			pref1.setTitle(FontCompatBase.translateString("Sign-out Google Drive"));
			pref1.setOnPreferenceClickListener(new SettingsClickListener(this, 2));
		}

		{
			Preference pref1 = findPreference("pref_title_general");
			pref1.setTitle(FontCompatBase.translateString("General"));
		}

		{
			SwitchPreference prefSwitch1 = (SwitchPreference) findPreference("imperial_units");
			prefSwitch1.setTitle(FontCompatBase.translateString("Imperial Units"));
			prefSwitch1.setSummary(FontCompatBase.translateString("Changes metric units to imperial"));
			prefSwitch1.setOnPreferenceChangeListener(new LoggingListener(9));
		}

		{
			SwitchPreference prefSwitch2 = (SwitchPreference) findPreference("auto_remove_screenshots");
			prefSwitch2.setTitle(FontCompatBase.translateString("Auto Remove Screenshots"));
			prefSwitch2.setSummary(FontCompatBase.translateString("Removes automatically map screenshots older than 7-days"));
			prefSwitch2.setOnPreferenceChangeListener(new LoggingListener(10));
		}

		{
			Preference pref2 = findPreference("remove_screenshots");
			pref2.setTitle(FontCompatBase.translateString("Remove Screenshots"));
			pref2.setSummary(FontCompatBase.translateString("Removes all map screenshots"));
			pref2.setOnPreferenceClickListener(new SettingsClickListener(this, 3));
		}

		{
			Preference preferenceTitle = findPreference("pref_title_database");
			preferenceTitle.setTitle(FontCompatBase.translateString("Database"));
		}

		{
			Preference preferenceReset2 = findPreference("reset_markers");
			preferenceReset2.setTitle(FontCompatBase.translateString("Reset Maps"));
			preferenceReset2.setSummary(FontCompatBase.translateString("Removes all maps"));
			preferenceReset2.setOnPreferenceClickListener(new SettingsClickListener(this, 4));
		}

		{
			Preference preferenceReset5 = findPreference("reset_journal");
			preferenceReset5.setTitle(FontCompatBase.translateString("Reset Journal"));
			preferenceReset5.setSummary(FontCompatBase.translateString("Removes all journal entries"));
			preferenceReset5.setOnPreferenceClickListener(new SettingsClickListener(this, 5));
		}

		Preference preferenceTitle2 = findPreference("pref_title_optimization");
		preferenceTitle2.setTitle(FontCompatBase.translateString("Optimization"));

		{
			SwitchPreference prefSwitch = (SwitchPreference) findPreference("performance_optimization");
			prefSwitch.setTitle(FontCompatBase.translateString("Performance Optimization"));
			prefSwitch.setSummary(FontCompatBase.translateString("Limits the display of items to radius of 50 km from center screen coordinates"));
			prefSwitch.setOnPreferenceChangeListener(new LoggingListener(11));
		}

		{
			Preference pref = findPreference("pref_title_advanced");
			pref.setTitle(FontCompatBase.translateString("Advanced"));
		}

		{
			Preference pref6 = findPreference("export_markers");
			pref6.setTitle(FontCompatBase.translateString("Local Export"));
			pref6.setSummary(FontCompatBase.translateString("Select map files to be exported. Creates files to @sdcard/Download/Field Mate/Exports"));
			pref6.setOnPreferenceClickListener(new SettingsClickListener(this, 6));
		}

		{
			Preference import2 = findPreference("import_markers");
			import2.setTitle(FontCompatBase.translateString("Local Import"));
			import2.setSummary(FontCompatBase.translateString("Select map files to be imported"));
			import2.setOnPreferenceClickListener(new SettingsClickListener(this, 1));
		}

		{
			SwitchPreference prefSwitch = (SwitchPreference) findPreference("full_image_quality");
			prefSwitch.setTitle(FontCompatBase.translateString("Full Image Quality"));
			prefSwitch.setSummary(FontCompatBase.translateString("Stores images with full quality. Increases storage space consumption"));
			prefSwitch.setOnPreferenceChangeListener(new LoggingListener(8));
		}
	}

	/**
	 * Sets the Drive summary from folder and account; an empty value in either counts as signed
	 * out. A CountedLabel is posted on the event bus only when the summary read by getSummary() differs
	 * before and after.
	 */
	public final void updateGoogleDriveStatus(final String folder, final String account)
	{
		final EditTextPreference editTextPreference1 = (EditTextPreference) findPreference("google_drive_folder_sign_in");
		// Read before any change. A null previous value means no notice is posted on this call.
		final CharSequence prev = editTextPreference1.getSummary();

		if (folder.isEmpty() || account.isEmpty())
		{
			editTextPreference1.setSummary(FontCompatBase.translateString("Google Drive not activated"));
			editTextPreference1.setText("Field Mate");
		}
		else
		{
			editTextPreference1.setSummary(FontCompatBase.translateString("Google Drive activated"));
		}
		if (prev != null)
		{
			CharSequence curr = editTextPreference1.getSummary();
			// Throws NullPointerException if the value has turned null after being non-null.
			if (!prev.equals((CharSequence) Objects.requireNonNull(curr)))
			{
				// The message reflects the new state.
				final CountedLabel countedLabel = new CountedLabel(FontCompatBase.translateString(
					(!folder.isEmpty() && !account.isEmpty()) ? "Signed-in to Google Drive" :
						"Signed-out from Google Drive"), 0);
				EventBus.getDefault().post(countedLabel);
			}
		}
	}

	/**
	 * Sets the background color of the settings view and registers for events.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflated, final ViewGroup container, final Bundle bundle)
	{
		// The superclass builds the list view. This override only adds the background and event
		// registration.
		final View viewCreated = super.onCreateView(inflated, container, bundle);

		viewCreated.setBackgroundColor(ContextCompat.getColor(AppManager.instance.appService, R.color.ads_background));
		// Paired with the unregister in onDestroyView, so DriveFolderSelected updates arrive only
		// while the view exists.
		EventBus.getDefault().register(this);

		return viewCreated;
	}

	@Override
	public final void onDestroyView()
	{
		EventBus
			.getDefault()
			.unregister(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventBusMessage(DriveFolderSelected event)
	{
		updateGoogleDriveStatus(event.folderId, event.folderName);
	}
}
