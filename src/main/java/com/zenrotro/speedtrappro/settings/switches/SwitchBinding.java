/*
 * Base for settings switches: it holds a Context and one Switch, registers itself as that switch's
 * check listener and sets the switch from the subclass's isEnabled(). Subclasses supply
 * isEnabled() and onCheckedChanged(); bind() and unbind() attach and detach the listener, and
 * setSwitch() moves the binding to another switch.
 */
package com.zenrotro.speedtrappro.settings.switches;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.Switch;

public abstract class SwitchBinding implements CompoundButton.OnCheckedChangeListener {
    // Android Components
    protected final Context context;
    private Switch toggle;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    public SwitchBinding(Context context, Switch toggle) {
        // Assigned before setSwitch because setSwitch calls isEnabled(), which subclasses
        // implement by reading this.context.
        this.context = context;


        this.setSwitch(toggle);
    }


    //-------------------------------------------------------------------------
    // Getter / Setter
    //-------------------------------------------------------------------------
    public abstract boolean isEnabled();


    //---------------------------------------------------------------------------------------------
    // Binding

    public void unbind() {
        // - Unbind listeners
        this.toggle.setOnCheckedChangeListener(null);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void bind() {
        // - Setup current status
        this.toggle.setOnCheckedChangeListener(this);
        // The listener is attached first, so if this changes the check state, onCheckedChanged
        // runs and writes the current value back.
        this.toggle.setChecked(this.isEnabled());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setSwitch(Switch toggle) {
        // - Unbind old switch
        if (this.toggle == toggle) {
            // The same switch is left untouched, including its check state.
            return;
        } else if (this.toggle != null) {
            this.toggle.setOnCheckedChangeListener(null);
        }

        // - New binding
        this.toggle = toggle;
        this.toggle.setOnCheckedChangeListener(this);
        this.toggle.setChecked(this.isEnabled());
    }
}
