/*
 * Shows the ZTL alert settings from the ztl XML: first-alarm distance, bar angle and alert sound.
 * onCreate sets each summary once and caches the sound preference with its preferences store.
 * onSharedPreferenceChanged then refreshes the summary of whichever key changed. It also asks the
 * base class to refreshEnabledState when "ztl_enabled" flips. shouldEnablePreference keeps the
 * sound picker disabled unless "sound_advice" selects it, and the listener is removed in
 * onDestroy.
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
import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;
import com.zenrotro.speedtrappro.settings.switches.ZtlSwitch;

public class ZtlFragment extends ActionBarSwitchFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Filled in onCreate and read by shouldEnablePreference once the sound preference is known.
	 */
	private SharedPreferences prefs; 
	private RingtonePreference soundPreference;
	
	@Override
	protected int getTitleResource() {
		return R.string.category_ztl;
	}
	
	@Override
	protected SwitchBinding createSwitchController(Switch sw) {
		return new ZtlSwitch(getActivity(), sw);
	}
	
    @Override
    protected boolean shouldEnablePreference(Preference pref, boolean enabled) {
	    // Only a "sound_advice" value of 2 lets the sound picker follow the section switch; any
	    // other number, such as the default "1", returns false. A non-numeric stored value would
	    // make Integer.valueOf throw.
	    if (soundPreference != null && pref.getKey().equals(soundPreference.getKey())) {
    		if (Integer.valueOf(prefs.getString("sound_advice", "1")) != 2) {
    			return false;
    		}
    	}
	    
	    return enabled;
	}

	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ztl);
        
        final ListPreference firstAlarmPref = (ListPreference)findPreference("ztl_first_alarm");
        // Builds the summary by appending the unit string to the selected list value.
        firstAlarmPref.setSummary(firstAlarmPref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));

        
		final BarDialogPreference barPref = (BarDialogPreference)findPreference("ztl_bar_angle");
		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
		
		prefs = getPreferenceManager().getSharedPreferences();
		soundPreference = (RingtonePreference) findPreference("sound_ztl");
		// The system alarm-alert URI stands in when no sound has been chosen. A null ringtone
		// leaves the summary from the XML in place.
		Uri uri = Uri.parse(prefs.getString("sound_ztl", "content://settings/system/alarm_alert"));
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
		if (ringtone != null) {
			soundPreference.setSummary(ringtone.getTitle(getActivity()));
		}
		
        // Matched by the unregister in onDestroy.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


  

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Only the four keys of this screen are handled; other changes fall through.
        switch (key) {
        case "ztl_enabled":
			refreshEnabledState();
        	break;
        case "sound_ztl":
			final RingtonePreference p = (RingtonePreference)findPreference(key);
			Uri uri = Uri.parse(getPreferenceManager().getSharedPreferences().getString(key, "content://settings/system/alarm_alert"));
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
			if (ringtone != null) {
				p.setSummary(ringtone.getTitle(getActivity()));
			}
			else {
				// An unresolvable ringtone blanks the summary instead of keeping the previous
				// title.
				p.setSummary("");
			}
        	break;
        case "ztl_first_alarm":
        	final ListPreference lPref = (ListPreference)findPreference(key);
            lPref.setSummary(lPref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));
            break;
        case "ztl_bar_angle":
    		final BarDialogPreference barPref = (BarDialogPreference)findPreference(key);
    		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
        	break;
        }
    }
    
}
