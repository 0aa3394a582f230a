/*
 * Binds a switch to the boolean preference "ceased_alarm" in the default shared preferences; the
 * switch is set from isEnabled() when bound, and onCheckedChanged saves each toggle.
 */
package com.zenrotro.speedtrappro.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class CeasedAlarmSwitch extends SwitchBinding {
    // Constructor
    public CeasedAlarmSwitch(Context context, Switch toggle) {
        super(context, toggle);
    }


    //---------------------------------------------------------------------------------------------
    // Getter
    @Override
    public boolean isEnabled() {
        // True when the key is absent; if the switch was unchecked on binding, setChecked fires
        // onCheckedChanged and that default is then stored.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("ceased_alarm", true);
    }


    //---------------------------------------------------------------------------------------------
    // Listener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        preferencesEditor.putBoolean("ceased_alarm", isChecked);
        preferencesEditor.apply();
    }
}
