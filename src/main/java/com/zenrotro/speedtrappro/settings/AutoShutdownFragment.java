/*
 * Settings screen for automatic shutdown. It loads the preferences from XML, binds the action bar
 * switch to an AutoShutdownSwitch, and keeps the shutdown preference summary in step with its
 * value through a shared-preference listener that is registered in onCreate and removed in
 * onDestroy.
 */
package com.zenrotro.speedtrappro.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.dialog.NumberPickerDialogPreference;
import com.zenrotro.speedtrappro.settings.switches.AutoShutdownSwitch;
import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;

/**
 * Subsettings screen for the automatic shutdown.
 * 
 */
public class AutoShutdownFragment extends ActionBarSwitchFragment 
    implements OnSharedPreferenceChangeListener {
	
	@Override
    protected SwitchBinding createSwitchController(Switch actionSwitch) {
    	return new AutoShutdownSwitch(getActivity(), actionSwitch);
    }

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.auto_shutdown);
		
		NumberPickerDialogPreference shutdownPref = (NumberPickerDialogPreference) findPreference("auto_shutdown_pref");
		// The unit word follows the stored number: a value of 1 picks the singular minute string,
		// and any other value, such as 5 or 0, picks the plural one.
		if (shutdownPref.getValue() == 1) {
			SettingsFragment.setBarSummary(getResources(), shutdownPref, getString(R.string.minute));
		} else {
			SettingsFragment.setBarSummary(getResources(), shutdownPref, getString(R.string.minutes));
		}
		
		// Registered after the first summary is set, so only later changes reach
		// onSharedPreferenceChanged; onDestroy removes it.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys other than the two handled cases are ignored.
		switch (key) {
		case "auto_shutdown_pref":
			NumberPickerDialogPreference shutdownPref = (NumberPickerDialogPreference) findPreference(key);
			if (shutdownPref.getValue() == 1) {
				SettingsFragment.setBarSummary(getResources(), shutdownPref, getString(R.string.minute));
			} else {
				SettingsFragment.setBarSummary(getResources(), shutdownPref, getString(R.string.minutes));
			}
			break;

		case "auto_shutdown_enabled":
			// Toggling the enable key makes the base class work out again which preferences are
			// enabled.
			refreshEnabledState();
			break;
		}
	}

	/**
	 * @see com.zenrotro.speedtrappro.settings.ActionBarSwitchFragment#getTitleResource()
	 */
	@Override
	protected int getTitleResource() {
		return R.string.auto_shutdown_title;
	}

}
