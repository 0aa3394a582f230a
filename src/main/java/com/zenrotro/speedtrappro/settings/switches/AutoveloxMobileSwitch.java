/*
 * Ties a switch to the boolean preference "autovelox_mobile_enabled" in the default shared
 * preferences, reading it when the base class binds and writing it on each check change.
 */
package com.zenrotro.speedtrappro.settings.switches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

public class AutoveloxMobileSwitch extends SwitchBinding {
    // Constructor
    public AutoveloxMobileSwitch(Context context, Switch toggle) {
        super(context, toggle);
    }


    //---------------------------------------------------------------------------------------------
    // Getter
    @Override
    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("autovelox_mobile_enabled", true);
    }

    //---------------------------------------------------------------------------------------------
    // Listener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        preferencesEditor.putBoolean("autovelox_mobile_enabled", isChecked);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isEnabled() already returns isChecked.
        preferencesEditor.apply();
    }
}
