/*
 * Hosts the settings screens in the main_menu container. The root SettingsFragment is placed there
 * under the tag "settingsFrag". onPreferenceStartFragment swaps in a sub-screen for each
 * recognised preference key and pushes a back-stack entry. The back button and the action-bar Up
 * button both go through navigateBack, which pops one entry and reports whether it did. Permission
 * results are routed to that tagged root fragment to start an import or export, and fragments
 * reach the shared PermissionHelper through the HelperHost interface.
 */
package com.zenrotro.speedtrappro.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.permission.HelperHost;
import com.zenrotro.speedtrappro.permission.PermissionHelper;

public class SettingsActivity extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback, HelperHost {

	/**
	 * Built with this activity at construction and handed out unchanged by getPermissionManager.
	 */
	private PermissionHelper settingsHelper = new PermissionHelper(this);
	
	/**
	 * Resets the bar to title-only with Up and the Settings title, because the sub-screens supply
	 * their own title resource.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Hide the icon.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
			// Allow the user to select "home" to go back to the contents list
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.settings));
		}
	}

	/**
	 * popBackStackImmediate runs the pop synchronously. It returns true only when an entry
	 * existed, so callers can fall back to default handling at the root list.
	 */
	private boolean navigateBack() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			setupActionBar();
			getFragmentManager().popBackStackImmediate();
			return true;
		}
		
		return false;
	}
	
	@Override
	public PermissionHelper getPermissionManager() {
		return settingsHelper;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// At the root there is nothing to pop, so the default back behaviour runs.
		if (!navigateBack())
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main_settings_layout);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Allow the user to select "home" to go back to the contents list
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.settings));
		}

		// On recreation the fragment manager restores the existing fragments, so adding the root
		// again here would stack a second copy. The "settingsFrag" tag is what
		// onRequestPermissionsResult looks up.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new SettingsFragment(), "settingsFrag").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button goes back to the previous settings page
			return navigateBack();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		// The key feeds a string switch, so it must be non-null.
		final String key = pref.getKey();
		
		switch (key)
		{
		case "vibrate_preferences":
			// Each case replaces the whole container and adds a back-stack entry named like its
			// tag, so one pop returns to the root list.
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new VibrateFragment(), "vibrateFrag").addToBackStack("vibrateFrag").commit();
			return true;
		case "shutdown_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new AutoShutdownFragment(), "shutdownFrag").addToBackStack("shutdownFrag").commit();
			return true;
		case "tutor_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new TutorFragment(), "tutorFrag").addToBackStack("tutorFrag").commit();
			return true;
		case "ztl_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new ZtlFragment(), "ztlFrag").addToBackStack("ztlFrag").commit();
			return true;
		case "traffic_light_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new TrafficLightFragment(), "trafficLightFrag").addToBackStack("trafficLightFrag").commit();
			return true;
		case "overtaking_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new OvertakingFragment(), "overtakingFrag").addToBackStack("overtakingFrag").commit();
			return true;
		case "ceased_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new CeasedFragment(), "ceasedFrag").addToBackStack("ceasedFrag").commit();
			return true;
		case "fixed_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new FixedFragment(), "fixedFrag").addToBackStack("fixedFrag").commit();
			return true;
		case "box_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new BoxFragment(), "boxFrag").addToBackStack("boxFrag").commit();
			return true;
		case "mobile_preferences":
			getFragmentManager().beginTransaction().replace(R.id.main_menu, new MobileFragment(), "mobileFrag").addToBackStack("mobileFrag").commit();
			return true;
		}
		
		// Unrecognised keys return false, which leaves the request to the framework's default
		// handling.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0)
        	return;

		// Proceeds only when every requested permission was granted; a single denial abandons the
		// action.
		for (int res : grantResults) {
			if (res == PackageManager.PERMISSION_DENIED)
				return;
		}


		SettingsFragment frag = (SettingsFragment)getFragmentManager().findFragmentByTag("settingsFrag");
		// If the root fragment is not attached under its tag, the granted result is dropped.
		if (frag == null)
			return;
		
		// Request code 1 resumes an import and 2 an export; these must match the codes used when
		// the permissions were requested. Any other code does nothing.
		switch (requestCode){
		case 1:
			frag.startImport();
			break;
		case 2:
			frag.startExport();
			break;
		}
	}
	
	

}
