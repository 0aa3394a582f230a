/*
 * Binds a switch to the boolean preference "vibrate"; the base class sets it from isEnabled() on
 * binding, and each change arrives in onCheckedChanged to be stored.
 */
package com.zenrotro.speedtrappro.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class VibrateSwitch extends SwitchBinding {
    // Constructor
    public VibrateSwitch(Context context, Switch toggle) {
        super(context, toggle);
    }


    //---------------------------------------------------------------------------------------------
    // Getter
    @Override
    public boolean isEnabled() {
        // Unlike most switches here, an unstored key reads as false, so the switch starts
        // unchecked.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("vibrate", false);
    }


    //---------------------------------------------------------------------------------------------
    // Listener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        preferencesEditor.putBoolean("vibrate", isChecked);

        // Saved asynchronously; no write result is reported.
        preferencesEditor.apply();
    }
}
