/*
 * Shows the traffic-light alert settings loaded from the trafficlight XML. onCreate writes the
 * summaries for the first-alarm distance, the bar angle and the alert sound.
 * onSharedPreferenceChanged then keeps those summaries in step with stored values while the
 * listener is registered, from the end of onCreate until onDestroy. The master switch is bound
 * through TrafficLightSwitch. A change to "traffic_light_enabled" calls the base class's
 * refreshEnabledState, and shouldEnablePreference can hold the sound picker disabled.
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
import com.zenrotro.speedtrappro.settings.switches.TrafficLightSwitch;

public class TrafficLightFragment extends ActionBarSwitchFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Assigned in onCreate. shouldEnablePreference reads it only after the soundPreference null
	 * check, which also keeps it from being read before onCreate.
	 */
	private SharedPreferences prefs; 
	private RingtonePreference soundPreference;
	

	@Override
	protected int getTitleResource() {
		return R.string.category_traffic_light;
	}
	
	@Override
	protected SwitchBinding createSwitchController(Switch sw) {
		return new TrafficLightSwitch(getActivity(), sw);
	}
	
	@Override
    protected boolean shouldEnablePreference(Preference pref, boolean enabled) {
	    // The sound picker stays enabled only when "sound_advice" parses to 2. It is stored as a
	    // string: "1" (also the default) disables it whatever the master switch says, while "2"
	    // passes the enabled flag through unchanged.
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
	        addPreferencesFromResource(R.xml.trafficlight);
	        
	        final ListPreference firstAlarmPref = (ListPreference)findPreference("traffic_light_first_alarm");
	        // The summary is the raw list value followed by a unit string, e.g. "300" plus a space
	        // and the unit.
	        firstAlarmPref.setSummary(firstAlarmPref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));

	        
			final BarDialogPreference barPref = (BarDialogPreference)findPreference("traffic_light_bar_angle");
			SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
			
			prefs = getPreferenceManager().getSharedPreferences();
			soundPreference = (RingtonePreference) findPreference("sound_traffic_light");
			// With no stored sound, the system alarm-alert URI is used. If no ringtone resolves,
			// the summary keeps whatever the XML gave.
			Uri uri = Uri.parse(prefs.getString("sound_traffic_light", "content://settings/system/alarm_alert"));
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
			if (ringtone != null) {
				soundPreference.setSummary(ringtone.getTitle(getActivity()));
			}
			
	        // Paired with the unregister in onDestroy, so summaries track changes only for the
	        // fragment's lifetime.
	        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    }


	  

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	    }
	    


	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
	        // Keys not listed, including ones from other screens sharing these preferences, are
	        // ignored.
	        switch (key) {
	        case "traffic_light_enabled":
				refreshEnabledState();
	        	break;
	        case "traffic_light_first_alarm":
	        	final ListPreference pref = (ListPreference)findPreference(key);
	            pref.setSummary(pref.getValue() + " " + getResources().getString(R.string.distance_unit_5678910));
	            break;
	        case "traffic_light_bar_angle":
	    		final BarDialogPreference barPref = (BarDialogPreference)findPreference(key);
	    		SettingsFragment.setBarSummary(getResources(), barPref, getResources().getString(R.string.angle_unit_measure));
	        	break;
	        case "sound_traffic_light":
				final RingtonePreference p = (RingtonePreference)findPreference(key);
				Uri uri = Uri.parse(getPreferenceManager().getSharedPreferences().getString(key, "content://settings/system/alarm_alert"));
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
				if (ringtone != null) {
					p.setSummary(ringtone.getTitle(getActivity()));
				}
				else {
					// Unlike onCreate, an unresolvable ringtone clears the summary here rather
					// than leaving the old title.
					p.setSummary("");
				}
	        	break;
	        }
	    }
	    
}
