/*
 * Shows the tutor settings loaded from the tutor XML: first-alarm distance, bar angle, alert sound
 * and a maximum speed picker. onCreate sets each summary and caches the sound and speed
 * preferences. onSharedPreferenceChanged refreshes the summary of the key that changed. A change
 * to "tutor_enabled" triggers the base class's refreshEnabledState, while shouldEnablePreference
 * adds the extra enable conditions for the sound and speed preferences. The listener lives from
 * the end of onCreate until onDestroy.
 */
package com.zenrotro.speedtrappro.settings;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.widget.Switch;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.dialog.BarDialogPreference;
import com.zenrotro.speedtrappro.dialog.NumberPickerDialogPreference;
import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;
import com.zenrotro.speedtrappro.settings.switches.TutorSwitch;

public class TutorFragment extends ActionBarSwitchFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set in onCreate; shouldEnablePreference reads it only after matching one of the cached
	 * preferences, which are also set there.
	 */
	private SharedPreferences prefs; 
	private RingtonePreference soundPreference;
	private NumberPickerDialogPreference speedPreference;
	
	@Override
	protected int getTitleResource() {
		return R.string.category_tutor;
	}
	
	@Override
	protected SwitchBinding createSwitchController(Switch sw) {
		return new TutorSwitch(getActivity(), sw);
	}
	
    @Override
    protected boolean shouldEnablePreference(Preference pref, boolean enabled) {
	    // The sound picker needs "sound_advice" to parse to 2; the default "1" keeps it disabled.
	    if (soundPreference != null && pref.getKey().equals(soundPreference.getKey())) {
    		if (Integer.valueOf(prefs.getString("sound_advice", "1")) != 2) {
    			return false;
    		}
    	}
	    else if (speedPreference != null && pref.getKey().equals(speedPreference.getKey())) {
    		// The speed picker needs both "speed_enabled" set and the section enabled. For
    		// example, enabled=true with speed_enabled=false still returns false.
    		if (!(prefs.getBoolean("speed_enabled", false) && enabled)) {
    			return false;
    		}
	    }
	    
	    return enabled;
	}

	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tutor);
        
        final ListPreference firstAlarmPref = (ListPreference)findPreference("tutor_first_alarm");
        firstAlarmPref.setSummary(firstAlarmPref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));

        
		final BarDialogPreference barPref = (BarDialogPreference)findPreference("tutor_bar_angle");
		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
		
		prefs = getPreferenceManager().getSharedPreferences();
		soundPreference = (RingtonePreference) findPreference("sound_tutor");
		Uri uri = Uri.parse(prefs.getString("sound_tutor", "content://settings/system/alarm_alert"));
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
		if (ringtone != null) {
			soundPreference.setSummary(ringtone.getTitle(getActivity()));
		}
		
		speedPreference = (NumberPickerDialogPreference)findPreference("max_tutor_speed");
		// Integer.valueOf(int).toString() renders the number in decimal, e.g. 130 becomes "130".
		speedPreference.setSummary(Integer.valueOf(speedPreference.getValue()).toString());
		
        // Registered last and removed in onDestroy, so summary refreshes run only while this
        // screen exists.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


  

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        switch (key) {
        case "tutor_enabled":
			refreshEnabledState();
        	break;
        case "sound_tutor":
			final RingtonePreference p = (RingtonePreference)findPreference(key);
			Uri uri = Uri.parse(getPreferenceManager().getSharedPreferences().getString(key, "content://settings/system/alarm_alert"));
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
			if (ringtone != null) {
				p.setSummary(ringtone.getTitle(getActivity()));
			}
			else {
				// When the stored URI resolves to no ringtone, the stale title is cleared.
				p.setSummary("");
			}
        	break;
        case "tutor_first_alarm":
        	final ListPreference lPref = (ListPreference)findPreference(key);
            lPref.setSummary(lPref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));
            break;
        case "tutor_bar_angle":
    		final BarDialogPreference barPref = (BarDialogPreference)findPreference(key);
    		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
        	break;
        case "max_tutor_speed":
        	// Uses the field cached in onCreate instead of looking the preference up again.
        	speedPreference.setSummary(Integer.valueOf(speedPreference.getValue()).toString());
        	break;
        }
    }
    
}
