package com.zenrotro.speedtrappro.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.Switch;

import com.zenrotro.speedtrappro.settings.switches.SwitchBinding;

/**
 * Base for preference screens whose entries are enabled or dimmed together by an on/off Switch in
 * the action bar. Below API 14 no switch is created and every preference keeps its own state.
 */
public abstract class ActionBarSwitchFragment extends PreferenceFragment {

    /**
     * Manager enabling and disabling the entire preference screen by using the on/off Switch in
     * the action bar.
     */
    private SwitchBinding switchController;

    /**
     * Does nothing until the controller exists. Only the direct children of the preference screen
     * are visited, each through shouldEnablePreference.
     */
    protected void refreshEnabledState() {
        if (switchController != null) {
            boolean enabled = switchController.isEnabled();
            for (int i = 0, preferenceCount = getPreferenceScreen().getPreferenceCount();
                    i < preferenceCount; i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                preference.setEnabled(shouldEnablePreference(preference, enabled));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar switch is only set up on API 14 and newer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // switchController stays null on this path, so onPause and onResume must repeat the
            // same check.
            return;
        }
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        // The switch is created even without an action bar, so the controller always gets one.
        Switch actionBarSwitch = new Switch(activity);

        if (actionBar != null) {
            // The mask limits the change to the custom-view flag and leaves the other display
            // options as they were.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            int titleResource = getTitleResource();
            if (titleResource != 0) {
                actionBar.setTitle(getResources().getString(titleResource));
            }
            actionBar.setCustomView(actionBarSwitch,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                               ActionBar.LayoutParams.WRAP_CONTENT,
                                               Gravity.END | Gravity.CENTER_VERTICAL));
        }
        switchController = createSwitchController(actionBarSwitch);
        refreshEnabledState();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return;
        }
        // onActivityCreated runs before onResume and onPause, so the controller is set here.
        switchController.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return;
        }
        // Bind before refreshing so isEnabled reflects the current switch state.
        switchController.bind();
        refreshEnabledState();
    }

    /**
     * Returns a new binding to the on/off Switch shown in the action bar.
     */
    protected abstract SwitchBinding createSwitchController(Switch actionBarSwitch);

    /**
     * Returns the resource for the action bar's title, or 0 to keep the current title.
     */
    protected abstract int getTitleResource();

    /**
     * Checks if a preference should be enabled/disabled when the action bar switch changes.
     * Subclasses should override it if they don't want all the preferences to be dimmed
     * when the switch is off.
     */
    protected boolean shouldEnablePreference(Preference preference, boolean enabled) {
        return enabled;
    }

}
