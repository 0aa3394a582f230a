/*
 * Settings screen for overtaking alerts. It loads the overtaking preferences, binds the action bar
 * switch to an OvertakingSwitch, and keeps the summaries of the first-alarm distance, bar angle
 * and alarm sound in line with what is stored. onCreate writes each summary once and registers a
 * change listener, which onDestroy removes. Each change updates only the matching summary;
 * toggling overtaking_enabled recomputes the enabled state only on newer platform levels.
 */
package com.zenrotro.speedtrappro.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.widget.Switch;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.dialog.BarDialogPreference;
import com.zenrotro.speedtrappro.settings.switches.OvertakingSwitch;
import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;

/**
 * Subsettings screen for overtaking alerts.
 * 
 */
public class OvertakingFragment extends ActionBarSwitchFragment 
    implements OnSharedPreferenceChangeListener {
	
	private SharedPreferences prefs;
	/**
	 * Assigned in onCreate; before that, shouldEnablePreference returns canBeModified for every
	 * preference.
	 */
	private RingtonePreference soundPref;

	/**
	 * Always disable if the preference is the soundPref and the sound_advice setting is not 2
	 */
	@Override
	protected boolean shouldEnablePreference(Preference pref, boolean canBeModified) {
		boolean res = canBeModified;
		if (soundPref != null) {
			if (pref.getKey().equals(soundPref.getKey())) {
				// Without a stored sound_advice the value is "1", so the sound picker stays
				// disabled; a non-numeric value makes Integer.valueOf throw NumberFormatException.
				int sound = Integer.valueOf(prefs.getString("sound_advice", "1"));				
				// Example: canBeModified true with sound_advice "2" yields true, and with "0"
				// yields false; canBeModified false yields false regardless.
				res &= (sound == 2);
			}		
		}
    	
    	return res;
    }
	
    @Override
    protected SwitchBinding createSwitchController(Switch actionSwitch) {
    	return new OvertakingSwitch(getActivity(), actionSwitch);
    }

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.overtaking);
		
		ListPreference firstAlarmPref = (ListPreference) findPreference("overtaking_first_alarm");
		// The summary is the list value, a space and the distance unit; a value of 200 reads "200
		// " and then the unit string.
		firstAlarmPref.setSummary(firstAlarmPref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));
		BarDialogPreference barPref = (BarDialogPreference) findPreference("overtaking_bar_angle");
		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
		prefs = getPreferenceManager().getSharedPreferences();
		soundPref = (RingtonePreference) findPreference("sound_overtaking");
		// An unset overtaking sound falls back to the URI of the system alarm alert setting.
		Uri soundUri = Uri.parse(prefs.getString("sound_overtaking", "content://settings/system/" + Settings.System.ALARM_ALERT));
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
		// When no ringtone resolves, the summary from the XML is left as it is.
		if (ringtone != null) {
			soundPref.setSummary(ringtone.getTitle(getActivity()));
		}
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
		switch (key) {
    	case "overtaking_bar_angle":
    		BarDialogPreference barPref = (BarDialogPreference) findPreference(key);
    		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
    		break;

    	case "overtaking_first_alarm":
    		ListPreference firstAlarmPref = (ListPreference) findPreference(key);
			firstAlarmPref.setSummary(firstAlarmPref.getValue()+ " " +getResources().getString(R.string.distance_unit_5678910));
    		break;
    		
    	case "sound_overtaking":
    		RingtonePreference ringtonePref = (RingtonePreference) findPreference(key);
			Uri soundUri = Uri.parse(getPreferenceManager().getSharedPreferences().getString(key, "content://settings/system/" + Settings.System.ALARM_ALERT));
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
			if (ringtone != null) {
				ringtonePref.setSummary(ringtone.getTitle(getActivity()));
			} else {
				// After a change, a sound that cannot be resolved empties the summary.
				ringtonePref.setSummary("");
			}
			break;
    			
		case "overtaking_enabled":
			// HONEYCOMB_MR2 is API 13, so enabled state is recomputed only from API 14 up; on
			// older releases, toggling overtaking_enabled leaves enabled states here as they were.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
	    		refreshEnabledState();
			}
    		break;
		}
	}

	/**
	 * @see com.zenrotro.speedtrappro.settings.ActionBarSwitchFragment#getTitleResource()
	 */
	@Override
	protected int getTitleResource() {
		return R.string.category_overtaking;
	}

}
