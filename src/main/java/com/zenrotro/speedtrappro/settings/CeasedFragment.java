/*
 * Settings screen for the ceased alarm. It loads its preferences, binds the action bar switch to a
 * CeasedAlarmSwitch, and shows the title of the chosen alarm sound as the sound preference
 * summary. The listener registered in onCreate refreshes that summary when sound_ceased_alarm
 * changes and recomputes the enabled state when ceased_alarm changes; onDestroy unregisters it.
 */
package com.zenrotro.speedtrappro.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.widget.Switch;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.settings.switches.CeasedAlarmSwitch;
import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;

/**
 * Subsettings screen for the ceased alarm.
 * 
 */
public class CeasedFragment extends ActionBarSwitchFragment 
    implements OnSharedPreferenceChangeListener {
	
	private SharedPreferences prefs;
	/**
	 * Assigned in onCreate; while it is null, shouldEnablePreference returns canBeModified
	 * unchanged for every preference.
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
				int sound = Integer.valueOf(prefs.getString("sound_advice", "1"));				
				// The sound picker is enabled only when canBeModified is true and sound_advice
				// parses to 2; an absent sound_advice reads as "1" and disables it.
				res &= (sound == 2);
			}		
		}
    	
    	return res;
    }
	
    @Override
    protected SwitchBinding createSwitchController(Switch actionSwitch) {
    	return new CeasedAlarmSwitch(getActivity(), actionSwitch);
    }

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ceased);
		
		prefs = getPreferenceManager().getSharedPreferences();
		soundPref = (RingtonePreference) findPreference("sound_ceased_alarm");
		// Unlike the other alarm screens, the fallback here is the URI of the system notification
		// sound setting.
		Uri soundUri = Uri.parse(prefs.getString("sound_ceased_alarm", "content://settings/system/notification_sound"));
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
		// A null ringtone leaves the summary defined in the XML.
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
    		
    	case "sound_ceased_alarm":
    		RingtonePreference ringtonePref = (RingtonePreference) findPreference(key);
			Uri soundUri = Uri.parse(getPreferenceManager().getSharedPreferences().getString(key, "content://settings/system/notification_sound"));
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
			if (ringtone != null) {
				ringtonePref.setSummary(ringtone.getTitle(getActivity()));
			} else {
				// On change, a sound that cannot be resolved clears the summary to an empty
				// string.
				ringtonePref.setSummary("");
			}
			break;
    			
		case "ceased_alarm":
    		// Turning the ceased alarm on or off makes the base class recompute which preferences
    		// are enabled.
    		refreshEnabledState();
    		break;
		}
	}

	/**
	 * @see com.zenrotro.speedtrappro.settings.ActionBarSwitchFragment#getTitleResource()
	 */
	@Override
	protected int getTitleResource() {
		return R.string.ceased_alarm;
	}

}
