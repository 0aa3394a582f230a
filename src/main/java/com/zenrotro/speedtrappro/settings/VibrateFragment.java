/*
 * Configures vibration for two cases, "alert" and "ceased", from the vibration XML. Each case has
 * an on-period bar, a silence bar (both shown in ms) and a repeat count. onCreate and
 * onSharedPreferenceChanged keep the summaries current. They also enable a silence bar only when
 * its repeat count is not 1. Clicking "try_alert_vibration" or "try_ceased_vibration" reads the
 * current values, builds a pattern with the matching builder method and plays it through the
 * system Vibrator. The change listener is registered at the end of onCreate and removed in
 * onDestroy.
 */
package com.zenrotro.speedtrappro.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.widget.Switch;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.dialog.BarDialogPreference;
import com.zenrotro.speedtrappro.dialog.NumberPickerDialogPreference;
import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;
import com.zenrotro.speedtrappro.settings.switches.VibrateSwitch;

public class VibrateFragment extends ActionBarSwitchFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	@Override
	protected int getTitleResource() {
		return R.string.vibrate;
	}
	
	@Override
	protected SwitchBinding createSwitchController(Switch sw) {
		return new VibrateSwitch(getActivity(), sw);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.vibration);

		// Fetched once and reused for the four bar summaries below.
		final Resources res = getResources();
		

		BarDialogPreference barVibPeriod = (BarDialogPreference)findPreference("bar_alert_vib_period");
		SettingsFragment.setBarSummary(res, barVibPeriod, "ms");
		// The variable is reused, so the alert period summary above is already set before it is
		// reassigned.
		barVibPeriod = (BarDialogPreference)findPreference("bar_ceased_vib_period");
		SettingsFragment.setBarSummary(res, barVibPeriod, "ms");
		BarDialogPreference barAlertVibSilence = (BarDialogPreference)findPreference("bar_alert_vib_silence_period");
		SettingsFragment.setBarSummary(res, barAlertVibSilence, "ms");
		BarDialogPreference barCeasedVibSilence = (BarDialogPreference)findPreference("bar_ceased_vib_silence_period");
		SettingsFragment.setBarSummary(res, barCeasedVibSilence, "ms");
		
		NumberPickerDialogPreference alertRepeatPref = (NumberPickerDialogPreference)findPreference("np_alert_vib_repeat");
		// Shows the repeat count as a plain decimal number.
		alertRepeatPref.setSummary(Integer.valueOf(alertRepeatPref.getValue()).toString());
		NumberPickerDialogPreference ceasedRepeatPref = (NumberPickerDialogPreference)findPreference("np_ceased_vib_repeat");
		ceasedRepeatPref.setSummary(Integer.valueOf(ceasedRepeatPref.getValue()).toString());

		// With one repetition there is no gap between pulses, so the silence setting has nothing
		// to act on. Any other value, including 0, enables it.
		if (alertRepeatPref.getValue() == 1) {
			barAlertVibSilence.setEnabled(false);
		}
		else {
			barAlertVibSilence.setEnabled(true);
		}
		
		if (ceasedRepeatPref.getValue() == 1) {
			barCeasedVibSilence.setEnabled(false);
		}
		else {
			barCeasedVibSilence.setEnabled(true);
		}
		
		// The two try entries act only on click; they carry no stored value of their own.
		findPreference("try_alert_vibration").setOnPreferenceClickListener(this);
		findPreference("try_ceased_vibration").setOnPreferenceClickListener(this);
		
        // Registered after all summaries and enabled states are set.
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
        case "vibrate":
        	// Re-evaluates the enabled state of the whole screen when the master vibrate switch
        	// flips.
        	refreshEnabledState();
        	break;
        case "bar_alert_vib_period":
			BarDialogPreference barVibPeriod = (BarDialogPreference)findPreference(key);
			SettingsFragment.setBarSummary(getResources(), barVibPeriod, "ms");
        	break;
        case "bar_alert_vib_silence_period":
			BarDialogPreference barVibSilence = (BarDialogPreference)findPreference(key);
			SettingsFragment.setBarSummary(getResources(), barVibSilence, "ms");
        	break;
        case "bar_ceased_vib_period":
			BarDialogPreference barCeasedVibPeriod = (BarDialogPreference)findPreference(key);
			SettingsFragment.setBarSummary(getResources(), barCeasedVibPeriod, "ms");
        	break;
        case "bar_ceased_vib_silence_period":
			BarDialogPreference barCeasedVibSilence = (BarDialogPreference)findPreference(key);
			SettingsFragment.setBarSummary(getResources(), barCeasedVibSilence, "ms");
        	break;
        // Besides the summary, a repeat change recomputes whether the matching silence bar
        // applies, with the same rule as onCreate.
        case "np_alert_vib_repeat":
        	NumberPickerDialogPreference alertRepeatPref = (NumberPickerDialogPreference)findPreference(key);
        	alertRepeatPref.setSummary(Integer.valueOf(alertRepeatPref.getValue()).toString());
        	BarDialogPreference silence = (BarDialogPreference)findPreference("bar_alert_vib_silence_period");
        	if (alertRepeatPref.getValue() == 1) {
        		silence.setEnabled(false);
        	}
        	else {
        		silence.setEnabled(true);
        	}
        	break;
        case "np_ceased_vib_repeat":
        	NumberPickerDialogPreference ceasedRepeatPref = (NumberPickerDialogPreference)findPreference(key);
        	ceasedRepeatPref.setSummary(Integer.valueOf(ceasedRepeatPref.getValue()).toString());
        	// Reuses the local declared in the previous case; Java switch cases share one scope.
        	silence = (BarDialogPreference)findPreference("bar_ceased_vib_silence_period");
        	if (ceasedRepeatPref.getValue() == 1) {
        		silence.setEnabled(false);
        	}
        	else {
        		silence.setEnabled(true);
        	}
        	break;
        }
    }

    
	/**
	 * Builds a Vibrator pattern: index 0 is the start delay (0), odd indices are on-times and even
	 * indices after 0 are silences. Length is 2·repeat+1. For example, repeat 3, on 200, silence
	 * 100 gives [0,200,100,200,100,200,100], ending on a silence. Repeat 0 gives [0]. The repeat
	 * count must be non-negative for the array size.
	 */
	private long[] buildAlertPattern(final NumberPickerDialogPreference pNumrep, final BarDialogPreference pSilence, final BarDialogPreference pOn) {
		long[] pattern = new long[2 * pNumrep.getValue() +1];
		
		for (int i=0; i < pattern.length; ++i) {
			if (i == 0) pattern[0] = 0;
			else if (i % 2 == 0) pattern[i] = pSilence.getValue();
			else pattern[i] = pOn.getValue();
		}
		
		return pattern;
	}

	/**
	 * Same layout as buildAlertPattern; the two differ only in the preferences the caller passes.
	 */
	private long[] buildCeasedPattern(final NumberPickerDialogPreference pNumrep, final BarDialogPreference pSilence, final BarDialogPreference pOn) {
		long[] pattern = new long[2 * pNumrep.getValue() +1];
		
		for (int i=0; i < pattern.length; ++i) {
			if (i == 0) pattern[0] = 0;
			else if (i % 2 == 0) pattern[i] = pSilence.getValue();
			else pattern[i] = pOn.getValue();
		}
		
		return pattern;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("try_alert_vibration")) {
			final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
			final NumberPickerDialogPreference pNumrep = (NumberPickerDialogPreference)findPreference("np_alert_vib_repeat");
			final BarDialogPreference pOn = (BarDialogPreference)findPreference("bar_alert_vib_period");
			final BarDialogPreference pSilence = (BarDialogPreference)findPreference("bar_alert_vib_silence_period");

			// More than one repetition plays the pattern once (repeat index -1 means no looping).
			// Otherwise a single pulse of the on-period runs, so repeat values of 1 or less ignore
			// the silence setting.
			if (pNumrep.getValue() > 1) {
				vibrator.vibrate(buildAlertPattern(pNumrep, pSilence, pOn), -1);
			}
			else {
				vibrator.vibrate(pOn.getValue());
			}

			
			// Returning true marks the click as consumed.
			return true;
		}
		else if (preference.getKey().equals("try_ceased_vibration")) {
			final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
			final NumberPickerDialogPreference pNumrep = (NumberPickerDialogPreference)findPreference("np_ceased_vib_repeat");
			final BarDialogPreference pOn = (BarDialogPreference)findPreference("bar_ceased_vib_period");
			final BarDialogPreference pSilence = (BarDialogPreference)findPreference("bar_ceased_vib_silence_period");
			
			if (pNumrep.getValue() > 1) {
				vibrator.vibrate(buildCeasedPattern(pNumrep, pSilence, pOn), -1);
			}
			else {
				vibrator.vibrate(pOn.getValue());
			}

			
			return true;
		}
		
		// Any other preference click is left unhandled.
		return false;
	}
    
}
