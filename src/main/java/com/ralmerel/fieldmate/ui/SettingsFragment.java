/*
 * Builds the settings screen from R.xml.root_pref, stored in the named preference file, and gives
 * each entry a translated title, summary and listener. Action entries get a SettingsClickListener
 * with this fragment and an index, and switches get a LoggingListener with an index. The Drive
 * sign-in state is read once from the saved folder when the screen is built. It is refreshed from
 * DriveFolderSelected events, which arrive only between onCreateView and onDestroyView.
 * updateGoogleDriveStatus sets the Drive summary and posts a CountedLabel on the EventBus when the
 * summary text changes.
 */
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
	public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
	{
		// The values are stored in the preference file the rest of the app reads.
		getPreferenceManager().setSharedPreferencesName("field_mate_ralmerel");
		// Must follow setSharedPreferencesName so the inflated preferences read and write that
		// file.
		setPreferencesFromResource(R.xml.root_pref, rootKey);

		{
			// Every key below must exist in R.xml.root_pref with the type it is assigned to. A missing
			// key or a different type fails here.
			Preference driveTitle = findPreference("pref_title_google_drive");
			// This title is set as a literal string and is not passed through translateString.
			driveTitle.setTitle("Google Drive");
		}

		// The first value is treated as the folder and the second as the account, both cast to
		// String.
		final AppHelper appHelper = AppHelper.fromSavedFolder();
		{
			EditTextPreference driveFolderPref = findPreference("google_drive_folder_sign_in");
			driveFolderPref.setTitle(FontCompatBase.translateString("Sign-in Google Drive"));
			driveFolderPref.setDialogTitle(FontCompatBase.translateString("Set Google Drive Folder Name"));
			driveFolderPref.setPositiveButtonText(FontCompatBase.translateString("Sign-in"));
			driveFolderPref.setNegativeButtonText(FontCompatBase.translateString("Cancel"));

			final String folder = (String) appHelper.first;
			final String account = (String) appHelper.second;

			// On this first call the previous summary is whatever the XML defines. If that is
			// null, no CountedLabel is posted while the screen is being built.
			updateGoogleDriveStatus(folder, account);

			// Shows the account when both values are present, otherwise the default text. For
			// example, folder "Maps" with account "user1" shows "user1", while an empty folder
			// shows "Field Mate".
			driveFolderPref.setText((folder.isEmpty() || account.isEmpty()) ? "Field Mate" : account);
			// The index passed to SettingsClickListener tells its actions apart. This screen uses
			// 0 for the change and 1 to 6 for the click entries.
			driveFolderPref.setOnPreferenceChangeListener(new SettingsClickListener(this, 0));
		}

		{
			Preference signOutPref = findPreference("google_drive_sign_out");
			signOutPref.setTitle(FontCompatBase.translateString("Sign-out Google Drive"));
			signOutPref.setOnPreferenceClickListener(new SettingsClickListener(this, 2));
		}

		{
			Preference generalTitle = findPreference("pref_title_general");
			generalTitle.setTitle(FontCompatBase.translateString("General"));
		}

		{
			SwitchPreference imperialUnits = findPreference("imperial_units");
			imperialUnits.setTitle(FontCompatBase.translateString("Imperial Units"));
			imperialUnits.setSummary(FontCompatBase.translateString("Changes metric units to imperial"));
			// LoggingListener indexes on this screen are 8 to 11, one per switch.
			imperialUnits.setOnPreferenceChangeListener(new LoggingListener(9));
		}

		{
			SwitchPreference autoRemoveScreenshots = findPreference("auto_remove_screenshots");
			autoRemoveScreenshots.setTitle(FontCompatBase.translateString("Auto Remove Screenshots"));
			autoRemoveScreenshots.setSummary(FontCompatBase.translateString("Removes automatically map screenshots older than 7-days"));
			autoRemoveScreenshots.setOnPreferenceChangeListener(new LoggingListener(10));
		}

		{
			Preference removeScreenshots = findPreference("remove_screenshots");
			removeScreenshots.setTitle(FontCompatBase.translateString("Remove Screenshots"));
			removeScreenshots.setSummary(FontCompatBase.translateString("Removes all map screenshots"));
			removeScreenshots.setOnPreferenceClickListener(new SettingsClickListener(this, 3));
		}

		{
			Preference databaseTitle = findPreference("pref_title_database");
			databaseTitle.setTitle(FontCompatBase.translateString("Database"));
		}

		{
			Preference resetMaps = findPreference("reset_markers");
			resetMaps.setTitle(FontCompatBase.translateString("Reset Maps"));
			resetMaps.setSummary(FontCompatBase.translateString("Removes all maps"));
			resetMaps.setOnPreferenceClickListener(new SettingsClickListener(this, 4));
		}

		{
			Preference resetJournal = findPreference("reset_journal");
			resetJournal.setTitle(FontCompatBase.translateString("Reset Journal"));
			resetJournal.setSummary(FontCompatBase.translateString("Removes all journal entries"));
			resetJournal.setOnPreferenceClickListener(new SettingsClickListener(this, 5));
		}

		// Handled outside a block, unlike its neighbours; it is looked up and titled the same way.
		Preference optimizationTitle = findPreference("pref_title_optimization");
		optimizationTitle.setTitle(FontCompatBase.translateString("Optimization"));

		{
			SwitchPreference performanceOptimization = findPreference("performance_optimization");
			performanceOptimization.setTitle(FontCompatBase.translateString("Performance Optimization"));
			performanceOptimization.setSummary(FontCompatBase.translateString("Limits the display of items to radius of 50 km from center screen coordinates"));
			performanceOptimization.setOnPreferenceChangeListener(new LoggingListener(11));
		}

		{
			Preference advancedTitle = findPreference("pref_title_advanced");
			advancedTitle.setTitle(FontCompatBase.translateString("Advanced"));
		}

		{
			Preference localExport = findPreference("export_markers");
			localExport.setTitle(FontCompatBase.translateString("Local Export"));
			localExport.setSummary(FontCompatBase.translateString("Select map files to be exported. Creates files to @sdcard/Download/Field Mate/Exports"));
			localExport.setOnPreferenceClickListener(new SettingsClickListener(this, 6));
		}

		{
			Preference localImport = findPreference("import_markers");
			localImport.setTitle(FontCompatBase.translateString("Local Import"));
			localImport.setSummary(FontCompatBase.translateString("Select map files to be imported"));
			localImport.setOnPreferenceClickListener(new SettingsClickListener(this, 1));
		}

		{
			SwitchPreference fullImageQuality = findPreference("full_image_quality");
			fullImageQuality.setTitle(FontCompatBase.translateString("Full Image Quality"));
			fullImageQuality.setSummary(FontCompatBase.translateString("Stores images with full quality. Increases storage space consumption"));
			fullImageQuality.setOnPreferenceChangeListener(new LoggingListener(8));
		}
	}

	/**
	 * Sets the Drive summary from folder and account; an empty value in either counts as signed
	 * out. A CountedLabel is posted on the event bus only when the summary read by getSummary() differs
	 * before and after.
	 */
	public final void updateGoogleDriveStatus(final String folder, final String account)
	{
		final EditTextPreference driveFolderPref = findPreference("google_drive_folder_sign_in");
		final CharSequence prev = driveFolderPref.getSummary();

		if (folder.isEmpty() || account.isEmpty())
		{
			driveFolderPref.setSummary(FontCompatBase.translateString("Google Drive not activated"));
			// On sign-out the edit field is also reset to its default text.
			driveFolderPref.setText("Field Mate");
		}
		else
		{
			driveFolderPref.setSummary(FontCompatBase.translateString("Google Drive activated"));
		}
		// A null previous summary means there is nothing to compare, so no label is posted.
		if (prev != null)
		{
			CharSequence curr = driveFolderPref.getSummary();
			// For example, a previous "Google Drive not activated" against a current "Google Drive
			// activated" posts "Signed-in to Google Drive". A repeated sign-in leaves the text
			// unchanged and posts nothing.
			if (!prev.equals(Objects.requireNonNull(curr)))
			{
				// The message follows the same emptiness test as the summary, so the two always
				// agree on signed-in or signed-out.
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
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle)
	{
		final View viewCreated = super.onCreateView(inflater, container, bundle);

		// The colour is resolved through the app service context held by AppManager, not through
		// this fragment's context.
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
		// The event's folderId is passed as the folder and its folderName as the account, so
		// either one being empty shows the signed-out state.
		updateGoogleDriveStatus(event.folderId, event.folderName);
	}
}
