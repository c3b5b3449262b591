package com.ralmerel.fieldmate.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.ui.AppManager;

import com.ralmerel.fieldmate.R;

import app.compat.FontCompatBase;

import core.AppHelper;

import e2.EventBus;
import e2.Subscribe;

import h0.r_2;
import h0.w_2;
import h0.x_2;

import java.util.Objects;

import listeners.LoggingListener;

import app.map.CountedLabel;
import map.DriveSignInEvent;

import org.greenrobot.eventbus.ThreadMode;

import t.f_2;

import app.map.dialog.SettingsClickListener;

import y.a_2;

/**
 * Implementation class to define the settings page.
 */
public class SettingsFragment
	extends r_2
{
	/**
	 * Inflates the preference screen and sets up titles, summaries and listeners of each preference.
	 */
	@Override
	public final void g(final String str)
	{
		// This needs the preference manager created by super.onCreate. Calling it earlier throws.
		final x_2 preferenceManager = d;
		if (preferenceManager == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		final Context context1 = requireContext();
		// The flag is on only while the XML is inflated and attached. It is cleared right after
		// the editor is applied.
		preferenceManager.e = true;
		final w_2 inflater = new w_2(context1, preferenceManager);
		final XmlResourceParser xml = context1.getResources().getXml(R.xml.root_pref);
		final PreferenceGroup group;
		try
		{
			group = inflater.c(xml);
		}
		finally
		{
			xml.close();
		}
		final PreferenceScreen screen = (PreferenceScreen) group;
		Preference preference = screen;

		preference.k(preferenceManager);
		// Commits, through apply, any edits buffered while the inflated preferences were attached.
		final SharedPreferences.Editor sharedPrefsEditor = preferenceManager.d;

		if (sharedPrefsEditor != null)
		{
			sharedPrefsEditor.apply();
		}
		preferenceManager.e = false;
		// A null key shows the whole root screen. Otherwise the key must name a nested
		// PreferenceScreen, or IllegalArgumentException is thrown.
		if (str != null)
		{
			preference = screen.z(str);

			if (!(preference instanceof PreferenceScreen))
			{
				throw new IllegalArgumentException(f_2.b("Preference object with key ", str, " is not a PreferenceScreen"));
			}
		}
		final PreferenceScreen prefScreen = (PreferenceScreen) preference;
		final x_2 manager = d;
		final PreferenceGroup previousScreen = manager.g;

		// Setting the same screen again does nothing. A different screen first detaches the
		// previous one.
		if (prefScreen != previousScreen)
		{
			if (previousScreen != null)
			{
				previousScreen.n();
			}
			manager.g = prefScreen;

			if (prefScreen != null)
			{
				g = true;
				if (i)
				{
					final Handler handler = k;
					// Posts message 1 only when none is pending, so several screen changes before
					// it is handled produce one message.
					if (!handler.hasMessages(1))
					{
						handler.obtainMessage(1).sendToTarget();
					}
				}
			}
		}

		{
			// Every key below must exist in R.xml.root_pref with the type it is cast to. A missing
			// key or a different type fails here.
			Preference pref1 = f("pref_title_google_drive");
			pref1.w("Google Drive");
		}

		final AppHelper appHelper = AppHelper.loadDriveFolder();
		{
			EditTextPreference editTextPreference1 = (EditTextPreference) f("" + "google_drive_folder_sign_in");
			editTextPreference1.w(FontCompatBase.translateString("Sign-in Google Drive"));
			editTextPreference1.R = FontCompatBase.translateString("Set Google Drive Folder Name");
			editTextPreference1.U = FontCompatBase.translateString("Sign-in");
			editTextPreference1.V = FontCompatBase.translateString("Cancel");

			// Both values must be non-null Strings. An empty value in either means Drive is not
			// set up.
			final String folder = (String) appHelper.first;
			final String account = (String) appHelper.second;

			updateGoogleDriveStatus(folder, account);

			// "Field Mate" is used when either the folder or the account is empty; otherwise the
			// account name is passed.
			editTextPreference1.z((folder.isEmpty() || account.isEmpty()) ? "Field Mate" : account);
			editTextPreference1.i = new SettingsClickListener(this, 0);
		}

		{
			Preference pref1 = f("google_drive_sign_out");
			pref1.w(FontCompatBase.translateString("Sign-out Google Drive"));
			pref1.j = new SettingsClickListener(this, 2);
		}

		{
			Preference pref1 = f("pref_title_general");
			pref1.w(FontCompatBase.translateString("General"));
		}

		{
			SwitchPreference prefSwitch1 = (SwitchPreference) f("imperial_units");
			prefSwitch1.w(FontCompatBase.translateString("Imperial Units"));
			prefSwitch1.v(FontCompatBase.translateString("Changes metric units to imperial"));
			prefSwitch1.i = new LoggingListener(9);
		}

		{
			SwitchPreference prefSwitch2 = (SwitchPreference) f("auto_remove_screenshots");
			prefSwitch2.w(FontCompatBase.translateString("Auto Remove Screenshots"));
			prefSwitch2.v(FontCompatBase.translateString("Removes automatically map screenshots older than 7-days"));
			prefSwitch2.i = new LoggingListener(10);
		}

		{
			Preference pref2 = f("remove_screenshots");
			pref2.w(FontCompatBase.translateString("Remove Screenshots"));
			pref2.v(FontCompatBase.translateString("Removes all map screenshots"));
			pref2.j = new SettingsClickListener(this, 3);
		}

		{
			Preference preferenceTitle = f("pref_title_database");
			preferenceTitle.w(FontCompatBase.translateString("Database"));
		}

		{
			Preference preferenceReset2 = f("reset_markers");
			preferenceReset2.w(FontCompatBase.translateString("Reset Maps"));
			preferenceReset2.v(FontCompatBase.translateString("Removes all maps"));
			preferenceReset2.j = new SettingsClickListener(this, 4);
		}

		{
			Preference preferenceReset5 = f("reset_journal");
			preferenceReset5.w(FontCompatBase.translateString("Reset Journal"));
			preferenceReset5.v(FontCompatBase.translateString("Removes all journal entries"));
			preferenceReset5.j = new SettingsClickListener(this, 5);
		}

		Preference preferenceTitle2 = f("pref_title_optimization");
		preferenceTitle2.w(FontCompatBase.translateString("Optimization"));

		{
			SwitchPreference prefSwitch = (SwitchPreference) f("performance_optimization");
			prefSwitch.w(FontCompatBase.translateString("Performance Optimization"));
			prefSwitch.v(FontCompatBase.translateString("Limits the display of items to radius of 50 km from center screen coordinates"));
			prefSwitch.i = new LoggingListener(11);
		}

		{
			Preference pref = f("pref_title_advanced");
			pref.w(FontCompatBase.translateString("Advanced"));
		}

		{
			Preference pref6 = f("export_markers");
			pref6.w(FontCompatBase.translateString("Local Export"));
			pref6.v(FontCompatBase.translateString("Select map files to be exported. Creates files to @sdcard/Download/Field Mate/Exports"));
			pref6.j = new SettingsClickListener(this, 6);
		}

		{
			Preference import2 = f("import_markers");
			import2.w(FontCompatBase.translateString("Local Import"));
			import2.v(FontCompatBase.translateString("Select map files to be imported"));
			import2.j = new SettingsClickListener(this, 1);
		}

		{
			SwitchPreference prefSwitch = (SwitchPreference) f("full_image_quality");
			prefSwitch.w(FontCompatBase.translateString("Full Image Quality"));
			prefSwitch.v(FontCompatBase.translateString("Stores images with full quality. Increases storage space consumption"));
			prefSwitch.i = new LoggingListener(8);
		}
	}

	/**
	 * Sets the Drive summary from folder and account; an empty value in either counts as signed
	 * out. A CountedLabel is posted on the event bus only when the value read by f() differs
	 * before and after.
	 */
	public final void updateGoogleDriveStatus(final String folder, final String account)
	{
		final EditTextPreference editTextPreference1 = (EditTextPreference) f("google_drive_folder_sign_in");
		// Read before any change. A null previous value means no notice is posted on this call.
		final CharSequence prev = editTextPreference1.f();

		if (folder.isEmpty() || account.isEmpty())
		{
			editTextPreference1.v(FontCompatBase.translateString("Google Drive not activated"));
			editTextPreference1.z("Field Mate");
		}
		else
		{
			editTextPreference1.v(FontCompatBase.translateString("Google Drive activated"));
		}
		if (prev != null)
		{
			CharSequence curr = editTextPreference1.f();
			// Throws NullPointerException if the value has turned null after being non-null.
			if (!prev.equals((CharSequence) Objects.requireNonNull(curr)))
			{
				// The message reflects the new state.
				final CountedLabel countedLabel = new CountedLabel(FontCompatBase.translateString(
					(!folder.isEmpty() && !account.isEmpty()) ? "Signed-in to Google Drive" :
						"Signed-out from Google Drive"), 0);
				EventBus.b().e(countedLabel);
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

		viewCreated.setBackgroundColor(a_2.getColor(AppManager.instance.appService, R.color.ads_background));
		// Paired with the unregister in onDestroyView, so DriveSignInEvent updates arrive only
		// while the view exists.
		EventBus.b().i(this);

		return viewCreated;
	}

	@Override
	public final void onDestroyView()
	{
		EventBus
			.b()
			.k(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventBusMessage(DriveSignInEvent event)
	{
		updateGoogleDriveStatus(event.folder, event.account);
	}
}
