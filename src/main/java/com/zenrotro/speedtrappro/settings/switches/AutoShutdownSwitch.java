/*
 * Binds one on-screen switch to the boolean preference "auto_shutdown_enabled" in the default
 * shared preferences. The base class sets the switch from isEnabled() when it is bound, and
 * onCheckedChanged writes back each user toggle.
 */
package com.zenrotro.speedtrappro.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class AutoShutdownSwitch extends SwitchBinding {
    // Constructor
    public AutoShutdownSwitch(Context context, Switch toggle) {
        super(context, toggle);
    }


    //---------------------------------------------------------------------------------------------
    // Getter
    @Override
    public boolean isEnabled() {
        // Reads the stored value on every call, so a change made elsewhere is seen; it is off when
        // the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("auto_shutdown_enabled", false);
    }


    //---------------------------------------------------------------------------------------------
    // Listener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        preferencesEditor.putBoolean("auto_shutdown_enabled", isChecked);
        preferencesEditor.apply();
    }
}
