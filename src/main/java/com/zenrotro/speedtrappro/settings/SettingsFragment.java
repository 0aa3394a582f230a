/*
 * Builds and maintains the app's main preference screen from the settings XML. onCreate fills each
 * summary from the stored value, ties some preferences to others (for example, sound mode to
 * auto_mute and map mode to the app picker), and attaches click handlers for dialogs,
 * import/export and info links. It then registers as a shared-preference listener until onDestroy,
 * and onSharedPreferenceChanged repeats the same summary and enable logic for whichever key
 * changed. Results come back through listener callbacks: device chooser, app picker, and
 * onActivityResult for the import/export document picker.
 */
package com.zenrotro.speedtrappro.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Toast;

import com.zenrotro.speedtrappro.AlertMode;
import com.zenrotro.speedtrappro.InfoActivity;
import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.backup.ImportExportService;
import com.zenrotro.speedtrappro.bt.DeviceChooserDialog;
import com.zenrotro.speedtrappro.dialog.AbstractValueDialogPreference;
import com.zenrotro.speedtrappro.dialog.AppPickerFragment;
import com.zenrotro.speedtrappro.dialog.BarDialogPreference;
import com.zenrotro.speedtrappro.providers.ProvidersList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for stored-value changes, for dialog callbacks (Bluetooth device,
 * picked app) and for clicks on the plain action preferences. Keyed preferences are handled by the
 * switch in onPreferenceClick.
 */
public class SettingsFragment extends PreferenceFragment
                     implements SharedPreferences.OnSharedPreferenceChangeListener,
                                DeviceChooserDialog.OnDeviceSelectedListener,
                                AppPickerFragment.AppSelectionListener, Preference.OnPreferenceClickListener {

    /**
     * Opens the app chooser for the app_auto_start preference. The chosen package comes back
     * through onPackageSelected.
     */
    private class AppPickerClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The fragment can be detached when the click arrives, and getFragmentManager needs an
            // attached host. Returning false leaves the click unhandled.
            if (getActivity() == null)
                return false;

            // Launch the dialog to choose an app
            final Fragment appDialog = new AppPickerFragment();
            // Setting this fragment as target lets the picker reach it, and this fragment
            // implements AppPickerFragment.AppSelectionListener.
            appDialog.setTargetFragment(SettingsFragment.this, 0);
            // Added through a transaction rather than show(), which is why onDialogDismissed
            // removes it with a matching remove transaction.
            getFragmentManager().beginTransaction().
                    add(appDialog, "appdialog").
                    commit();
            return true;
        }
    }

    /**
     * Handles the autodetect preference. It shows a chooser of already-paired devices, or a toast
     * when Bluetooth is missing or nothing is paired.
     */
    private class BluetoothClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (getActivity() == null)
                return false;

            // If the default adapter is null, then Bluetooth is not supported
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                // Returns true even on failure, so the click counts as consumed after the user has
                // been told why nothing opened.
                Toast.makeText(getActivity(), R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                return true;
            }
            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            // If there are paired devices
            if (pairedDevices != null && pairedDevices.size() > 0) {
                // The chooser opens only when at least one bonded device exists. The selected
                // address comes back through onDeviceSelected on this target fragment.
                DialogFragment deviceChooser = new DeviceChooserDialog();
                deviceChooser.setTargetFragment(SettingsFragment.this, 0);
                deviceChooser.show(getFragmentManager(), "dialog");
            } else
                Toast.makeText(getActivity(), R.string.no_bluetooth_device, Toast.LENGTH_SHORT).show();

            return true;
        }
    }

    /**
     * Guards manual edits of mac_address. Returning false from onPreferenceChange makes the
     * preference framework drop the new value, so the previously saved address stays in place.
     */
    private class MacAddressValidator implements Preference.OnPreferenceChangeListener{
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue){
            //check address validity
            String value = (String)newValue;
            // Accepts exactly six two-digit hex pairs joined by colons, in upper or lower case.
            // Anchors ^ and $ make find() match the whole string, so dashes, spaces, single-digit
            // pairs or extra characters all fail.
            Pattern p =
                    Pattern.compile("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$");
            Matcher matcher = p.matcher(value);
            if (!matcher.find()) {
                // A rejected value is still refused when the fragment is detached; only the toast
                // is skipped.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.mac_error, Toast.LENGTH_SHORT).show();

                return false;
            }
            return true;
        }
    }

    /**
     * Resolves a package name to the label the launcher shows. It returns null when the package is
     * not installed, and callers then keep the existing summary. It uses getActivity(), so it
     * needs an attached fragment.
     */
    private String getAppLabel(String packageName) {
        final PackageManager pm = getActivity().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        return pm.getApplicationLabel(ai).toString();
    }

    /**
     * getLayoutDirection on Configuration exists only from API 17, hence the annotation. The
     * stored value is cast to Integer, so the preference must hold an int. For example, a value of
     * 80 with "%" reads "80 %" left-to-right and "% 80" right-to-left.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setBarSummary(Resources res, AbstractValueDialogPreference preference, String measure) {
        if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            preference.setSummary(measure + " " + ((Integer) (preference.getValue())).toString());
        else
            preference.setSummary(((Integer) (preference.getValue())).toString() + " " + measure);
    }

    /**
     * Only writes the preference. The write fires onSharedPreferenceChanged for app_auto_start,
     * and that case refreshes the summary with the app label.
     */
    @Override
    public void onPackageSelected(String packageName) {
        getPreferenceManager().getSharedPreferences().edit().putString("app_auto_start", packageName).apply();
    }

    /*
     * Removes the given dialog fragment from the fragment manager.
     */
    @Override
    public void onDialogDismissed(Fragment dlg) {
        // The picker was added by a transaction in AppPickerClickListener, so it is removed the
        // same way here.
        getFragmentManager().beginTransaction().remove(dlg).commit();
    }

    /**
     * Called with the address chosen in the Bluetooth device dialog. Both the preference widget
     * and the stored value are updated. The stored write fires onSharedPreferenceChanged, which
     * copies the address into the summary.
     */
    @Override
    public void onDeviceSelected(String address) {
        final EditTextPreference editTextPref = (EditTextPreference) findPreference("mac_address");
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // Captured before setText overwrites it, so the display can be reverted when the write
        // fails.
        String oldAddress = editTextPref.getText();

        editTextPref.setText(address);

        // Restore the previous address if the new one could not be saved
        if (sharedPreferences.edit().putString("mac_address", address).commit() == false){
            editTextPref.setText(oldAddress);
        }
    }

    /**
     * Asks the system document picker for a target file. The suggested name is a timestamp using
     * hyphens instead of colons, followed by _export.bck. Locale.ENGLISH keeps the digits and
     * format the same on every device locale.
     */
    public void startExport() {
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.setType("application/octet-stream");
        Date now = new Date();
        saveIntent.putExtra(Intent.EXTRA_TITLE, new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH).format(now) + "_export.bck");
        try {
            // Request code 2 marks export; onActivityResult uses it to send the chosen Uri to
            // ImportExportService.startExport. The catch turns a missing document-provider app
            // into a toast instead of a crash.
            startActivityForResult(saveIntent, 2);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system picker limited to openable files of the same MIME type the export writes.
     * Request code 1 routes the result to the import path.
     */
    public void startImport() {
        Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setType("application/octet-stream");
        try {
            startActivityForResult(openIntent, 1);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches the request codes set in startImport (1) and startExport (2). Results that are
     * cancelled or carry another code do nothing here except reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ImportExportService.startImport(getActivity(), resultData.getData());
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            ImportExportService.startExport(getActivity(), resultData.getData());
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // addPreferencesFromResource must run before any findPreference below, because every
        // lookup depends on the inflated hierarchy.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        //Summary for speed unit settings
        final ListPreference speedUnitMeasure = (ListPreference) findPreference("speed_unit");
        // Any stored value other than "kmh" is shown as Mph.
        String value = speedUnitMeasure.getValue();
        if (value.equals("kmh"))
            speedUnitMeasure.setSummary("Km/h");
        else
            speedUnitMeasure.setSummary("Mph");

        //Summary for bar threshold
        Resources res = getResources();
        final BarDialogPreference barThreshold =
                (BarDialogPreference) findPreference("bar_speed");
        // The three bar preferences share setBarSummary and differ only in unit text;
        // onSharedPreferenceChanged uses the same units for the same keys.
        setBarSummary(res, barThreshold, "%");

        //Summary for bar refresh time
        final BarDialogPreference barRefreshTime =
                (BarDialogPreference) findPreference("bar_refresh_time");
        setBarSummary(res, barRefreshTime, "s");

        //POI bar
        final BarDialogPreference barMapPOI =
                (BarDialogPreference) findPreference("bar_map_poi");
        setBarSummary(res, barMapPOI, "poi");

        //Summary for sound advice
        final ListPreference soundNotification = (ListPreference) findPreference("sound_advice");
        // sound_advice is stored as a numeric string. 0 means no sound and disables auto_mute; 1,
        // 2 and any other number enable it. Numbers other than 2 show the voice summary.
        int sound = Integer.valueOf(soundNotification.getValue());
        switch (sound) {
            case 0:
                soundNotification.setSummary(getResources().getString(R.string.nosound));
                findPreference("auto_mute").setEnabled(false);
                break;
            case 1:
                soundNotification.setSummary(getResources().getString(R.string.voice));
                findPreference("auto_mute").setEnabled(true);
                break;
            case 2:
                soundNotification.setSummary(getResources().getString(R.string.ringtone));
                findPreference("auto_mute").setEnabled(true);
                break;
            default:
                soundNotification.setSummary(getResources().getString(R.string.voice));
                findPreference("auto_mute").setEnabled(true);
        }

        //Summary for audio stream
        final ListPreference audioStreamNotification = (ListPreference) findPreference("audio_stream");
        // Stored values are AudioManager stream constants as strings. Any stream not listed, such
        // as the music stream, falls to the media summary.
        int audioStream = Integer.valueOf(audioStreamNotification.getValue());
        switch (audioStream) {
            case AudioManager.STREAM_VOICE_CALL:
                audioStreamNotification.setSummary(getResources().getString(R.string.stream_voice_call));
                break;
            case AudioManager.STREAM_SYSTEM:
                audioStreamNotification.setSummary(getResources().getString(R.string.stream_system));
                break;
            case AudioManager.STREAM_RING:
                audioStreamNotification.setSummary(getResources().getString(R.string.stream_ringer));
                break;
            case AudioManager.STREAM_ALARM:
                audioStreamNotification.setSummary(getResources().getString(R.string.stream_alarms));
                break;
            case AudioManager.STREAM_NOTIFICATION:
                audioStreamNotification.setSummary(getResources().getString(R.string.stream_notifications));
                break;
            default:
                audioStreamNotification.setSummary(getResources().getString(R.string.stream_media));
        }

        //Summary for night mode
        final ListPreference nightModePreference = (ListPreference) findPreference("night_mode");
        // 0 is auto, 1 on, 2 off, and any other number shows the system setting summary.
        int nightMode = Integer.valueOf(nightModePreference.getValue());
        switch (nightMode) {
            case 1:
                nightModePreference.setSummary(getResources().getString(R.string.on));
                break;
            case 2:
                nightModePreference.setSummary(getResources().getString(R.string.off));
                break;
            case 0:
                nightModePreference.setSummary(getResources().getString(R.string.auto));
                break;
            default:
                nightModePreference.setSummary(getResources().getString(R.string.system));
        }

        //Summary for visual advice
        final ListPreference visualNotification = (ListPreference) findPreference("visual_advice");
        // The stored number is used as an index into AlertMode.values(), so the list values follow
        // the enum declaration order. Only POPUP (and the default branch) enables hud; NONE and
        // NOTIFICATION disable it.
        AlertMode visual = AlertMode.values()[Integer.valueOf(visualNotification.getValue())];
        switch (visual) {
            case NONE:
                visualNotification.setSummary(getResources().getString(R.string.novisual));
                findPreference("hud").setEnabled(false);
                break;
            case POPUP:
                visualNotification.setSummary(getResources().getString(R.string.popup));
                findPreference("hud").setEnabled(true);
                break;
            case NOTIFICATION:
                visualNotification.setSummary(getResources().getString(R.string.notification));
                findPreference("hud").setEnabled(false);
                break;
            default:
                visualNotification.setSummary(getResources().getString(R.string.popup));
                findPreference("hud").setEnabled(true);
        }

        //Summary for visual duration
        final EditTextPreference popupDuration = (EditTextPreference) findPreference("popup_duration");
        // The stored text is shown with a seconds suffix, e.g. "5" becomes "5 s".
        popupDuration.setSummary(popupDuration.getText() + " s");

        //Bluetooth preferences
        final SwitchPreference autoBluetooth = (SwitchPreference) findPreference("auto_bluetooth");
        final Preference bluetoothMono = findPreference("bluetooth_mono");

        // If Bluetooth is not supported, then disable its preferences
        if (getActivity() != null && !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            autoBluetooth.setEnabled(false);
            bluetoothMono.setEnabled(false);
        }
        //Listener for BT devices and autodetect BT
        final EditTextPreference bluetoothAddress = (EditTextPreference) findPreference("mac_address");
        // An empty address keeps whatever summary the XML defines.
        if (bluetoothAddress.getText().equals("") == false)
            bluetoothAddress.setSummary(bluetoothAddress.getText());

        //Verify that mac is valid
        bluetoothAddress.setOnPreferenceChangeListener(new MacAddressValidator());

        // Clicking autodetect is the second way to fill mac_address, through the paired-device
        // chooser and onDeviceSelected, instead of typing it.
        final Preference bluetoothAutodetect = findPreference("autodetect");
        bluetoothAutodetect.setOnPreferenceClickListener(new BluetoothClickListener());

        //Map mode
        final SwitchPreference autoMode = (SwitchPreference) findPreference("map_mode");

        //App picker dialog
        final Preference autoStart = findPreference("app_auto_start");
        // Clicks on app_auto_start are handled by AppPickerClickListener rather than this
        // fragment's onPreferenceClick.
        autoStart.setOnPreferenceClickListener(new AppPickerClickListener());
        // Read straight from SharedPreferences because app_auto_start is a plain Preference with
        // no value of its own. An empty string means no app has been chosen.
        String savedApp = getPreferenceManager().getSharedPreferences().getString("app_auto_start", "");

        if (savedApp.equals("") == false) {
            String appLabel = getAppLabel(savedApp);
            if (appLabel != null)
                autoStart.setSummary(appLabel);
        }
        // The app picker is usable only while map_mode is off; the map_mode case in
        // onSharedPreferenceChanged keeps this in step later.
        if (autoMode.isChecked())
            autoStart.setEnabled(false);
        else
            autoStart.setEnabled(true);

        // These keys go to this fragment's onPreferenceClick, which branches on the key.
        findPreference("import").setOnPreferenceClickListener(this);
        findPreference("export").setOnPreferenceClickListener(this);

        // providers is the only key looked up with a null check, so the settings XML may leave it
        // out.
        Preference providers = findPreference("providers");
        if (providers != null)
            providers.setOnPreferenceClickListener(this);

        findPreference("info_manual").setOnPreferenceClickListener(this);
        findPreference("info_website").setOnPreferenceClickListener(this);
        findPreference("info_plug").setOnPreferenceClickListener(this);
        findPreference("info_lic").setOnPreferenceClickListener(this);
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);

        final ListPreference focusTypePreference = (ListPreference) findPreference("focus_type");
        String focusTypePref = focusTypePreference.getValue();
        // "0" selects the transient focus summary; any other value shows the ducking one.
        if (focusTypePref.equals("0")) {
            focusTypePreference.setSummary(getResources().getString(R.string.focus_transient_summary));
        }  else {
            focusTypePreference.setSummary(getResources().getString(R.string.focus_transient_ducking_summary));
        }
        // Registered last, after every summary has been set. From here until onDestroy each stored
        // change is routed to onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate, so no change callback reaches a
        // destroyed fragment.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Branches on the preference key. Returning true marks the click as handled; keys without
        // a case return false.
        String key = pref.getKey();
        switch (key) {
            case "import":
                startImport();
                return true;
            case "export":
                startExport();
                return true;
            case "info_manual":
                Intent manual = new Intent(Intent.ACTION_VIEW);
                // The manual language follows the R.string.lang resource: "ita" opens the Italian
                // PDF and anything else the English one, both through an online document viewer.
                if (getResources().getString(R.string.lang).equals("ita"))
                    manual.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=http://appsite.example/ManualeIta.pdf"), "text/html");
                else
                    manual.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=http://appsite.example/ManualeEn.pdf"), "text/html");

                // NO_HISTORY keeps the launched viewer off the back stack once the user leaves it.
                manual.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                // Checking for a handler first avoids the exception startActivity throws when no
                // app can take the intent; the user gets a toast instead.
                if (getActivity().getPackageManager().queryIntentActivities(manual, 0).size() > 0) {
                    startActivity(manual);
                } else
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                return true;
            case "info_website":
                Intent website = new Intent(Intent.ACTION_VIEW);
                website.setData(Uri.parse("http://appsite.example/"));
                website.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                if (getActivity().getPackageManager().queryIntentActivities(website, 0).size() > 0) {
                    startActivity(website);
                } else
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                return true;
            case "info_plug":
                Intent plug = new Intent(Intent.ACTION_VIEW);
                // Opens a store search through the market scheme. Like the other links, it is
                // guarded by the handler check.
                plug.setData(Uri.parse("market://search?q=SpeedTrap Alex Example&c=apps"));
                plug.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                if (getActivity().getPackageManager().queryIntentActivities(plug, 0).size() > 0) {
                    startActivity(plug);
                } else
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                return true;
            case "info_lic":
                // Opens the in-app InfoActivity by explicit class, so no handler check is needed.
                Intent license = new Intent(getActivity(), InfoActivity.class);
                startActivity(license);
                return true;
            case "share":
                // Shares a plain-text store link. The subject joins the share title with the app
                // name, separated by a space.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                String subjectTitle = getActivity().getResources().getString(R.string.app_name);
                intent.putExtra(Intent.EXTRA_SUBJECT, title + " " + subjectTitle);
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.speedtrappro");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    // The chooser lets the user pick the sharing app. The catch covers the case
                    // where the chooser itself cannot start.
                    startActivity(Intent.createChooser(intent, title));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "contact":
                // SENDTO with a mailto Uri limits handlers to mail apps. The subject is the app
                // name and the chooser title comes from R.string.send_with.
                Intent mailTo = new Intent(Intent.ACTION_SENDTO,
                                                    Uri.fromParts("mailto", "support@appsite.example", null));
                mailTo.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                mailTo.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(mailTo,
                            getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "providers":
                // Opens ProvidersList by explicit class; after the switch, control reaches the
                // final return.
                Intent providersListIntent = new Intent(getActivity(), ProvidersList.class);
                startActivity(providersListIntent);
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Called for every changed key while registered, including writes made by this fragment, such
     * as onPackageSelected and onDeviceSelected. Each case repeats the onCreate summary and enable
     * rules for its key; keys with no case are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPref, String key) {
        switch (key) {
            case "speed_unit":
                final ListPreference speedUnitMeasure = (ListPreference) findPreference("speed_unit");
                // Unlike the other cases, this reads the new value from the SharedPreferences
                // argument with "kmh" as default, not from the preference widget.
                String value = sharedPref.getString(key, "kmh");
                if (value.equals("kmh"))
                    speedUnitMeasure.setSummary("Km/h");
                else
                    speedUnitMeasure.setSummary("Mph");
                break;
            case "audio_stream":
                ListPreference audioStreamNotification = (ListPreference) findPreference(key);
                // Same stream-to-summary mapping as in onCreate; unmatched streams show media.
                int audioStream = Integer.valueOf(audioStreamNotification.getValue());
                switch (audioStream) {
                    case AudioManager.STREAM_VOICE_CALL:
                        audioStreamNotification.setSummary(getResources().getString(R.string.stream_voice_call));
                        break;
                    case AudioManager.STREAM_SYSTEM:
                        audioStreamNotification.setSummary(getResources().getString(R.string.stream_system));
                        break;
                    case AudioManager.STREAM_RING:
                        audioStreamNotification.setSummary(getResources().getString(R.string.stream_ringer));
                        break;
                    case AudioManager.STREAM_ALARM:
                        audioStreamNotification.setSummary(getResources().getString(R.string.stream_alarms));
                        break;
                    case AudioManager.STREAM_NOTIFICATION:
                        audioStreamNotification.setSummary(getResources().getString(R.string.stream_notifications));
                        break;
                    default:
                        audioStreamNotification.setSummary(getResources().getString(R.string.stream_media));
                }
                break;
            case "focus_type":
                ListPreference focusTypePreference = (ListPreference) findPreference(key);
                String focusTypePref = focusTypePreference.getValue();
                if (focusTypePref.equals("0")) {
                    focusTypePreference.setSummary(getResources().getString(R.string.focus_transient_summary));
                }  else {
                    focusTypePreference.setSummary(getResources().getString(R.string.focus_transient_ducking_summary));
                }
                break;
            case "sound_advice":
                ListPreference soundNotification = (ListPreference) findPreference(key);
                // 0 disables auto_mute; every other value enables it, matching onCreate.
                int sound = Integer.valueOf(soundNotification.getValue());
                switch (sound) {
                    case 0:
                        soundNotification.setSummary(getResources().getString(R.string.nosound));
                        findPreference("auto_mute").setEnabled(false);
                        break;
                    case 1:
                        soundNotification.setSummary(getResources().getString(R.string.voice));
                        findPreference("auto_mute").setEnabled(true);
                        break;
                    case 2:
                        soundNotification.setSummary(getResources().getString(R.string.ringtone));
                        findPreference("auto_mute").setEnabled(true);
                        break;
                    default:
                        soundNotification.setSummary(getResources().getString(R.string.voice));
                        findPreference("auto_mute").setEnabled(true);
                }
                break;
            case "night_mode":
                ListPreference nightModePreference = (ListPreference) findPreference("night_mode");
                // Same mapping as onCreate: 1 on, 2 off, 0 auto, and any other value shows system.
                int nightMode = Integer.valueOf(nightModePreference.getValue());
                switch (nightMode) {
                    case 1:
                        nightModePreference.setSummary(getResources().getString(R.string.on));
                        break;
                    case 2:
                        nightModePreference.setSummary(getResources().getString(R.string.off));
                        break;
                    case 0:
                        nightModePreference.setSummary(getResources().getString(R.string.auto));
                        break;
                    default:
                        nightModePreference.setSummary(getResources().getString(R.string.system));

                }
                break;
            case "visual_advice":
                final ListPreference visualNotification = (ListPreference) findPreference(key);
                // Index into AlertMode.values() as in onCreate, so hud stays enabled only for
                // POPUP and the default branch.
                AlertMode visual = AlertMode.values()[Integer.valueOf(visualNotification.getValue())];
                switch (visual) {
                    case NONE:
                        visualNotification.setSummary(getResources().getString(R.string.novisual));
                        findPreference("hud").setEnabled(false);
                        break;
                    case POPUP:
                        visualNotification.setSummary(getResources().getString(R.string.popup));
                        findPreference("hud").setEnabled(true);
                        break;
                    case NOTIFICATION:
                        visualNotification.setSummary(getResources().getString(R.string.notification));
                        findPreference("hud").setEnabled(false);
                        break;
                    default:
                        visualNotification.setSummary(getResources().getString(R.string.popup));
                        findPreference("hud").setEnabled(true);
                }
                break;
            case "popup_duration":
                EditTextPreference popupDuration = (EditTextPreference) findPreference(key);
                // The summary is rebuilt from the widget's text with the seconds suffix.
                popupDuration.setSummary(popupDuration.getText() + " s");
                break;
            case "mac_address":
                EditTextPreference bluetoothAddress = (EditTextPreference) findPreference(key);

                // Covers both manual edits accepted by MacAddressValidator and addresses set by
                // onDeviceSelected. An empty text leaves the old summary showing.
                if (bluetoothAddress.getText().equals("") == false)
                    bluetoothAddress.setSummary(bluetoothAddress.getText());

                break;
            case "bar_refresh_time":
                BarDialogPreference barRefreshTime = (BarDialogPreference) findPreference(key);
                // Bar summaries are rebuilt with the same units used in onCreate: s, % and poi.
                setBarSummary(getResources(), barRefreshTime, "s");
                break;
            case "bar_speed":
                BarDialogPreference barThreshold = (BarDialogPreference) findPreference(key);
                setBarSummary(getResources(), barThreshold, "%");
                break;
            case "map_mode":
                final SwitchPreference autoMode = (SwitchPreference) findPreference("map_mode");
                final Preference autoStart = findPreference("app_auto_start");

                // Keeps the app picker disabled while map_mode is checked, as onCreate does at
                // startup.
                if (autoMode.isChecked())
                    autoStart.setEnabled(false);
                else
                    autoStart.setEnabled(true);
                break;
            case "bar_map_poi":
                BarDialogPreference barMapPOI = (BarDialogPreference) findPreference(key);
                setBarSummary(getResources(), barMapPOI, "poi");
                break;
            case "app_auto_start":
                // Set summary
                Preference appPicker = findPreference(key);
                // Triggered by onPackageSelected's write. An empty value clears the summary; an
                // uninstalled package makes getAppLabel return null, and the previous summary is
                // kept.
                String savedApp = getPreferenceManager().getSharedPreferences().getString("app_auto_start", "");
                if (savedApp.equals("") == false) {
                    String appLabel = getAppLabel(savedApp);
                    if (appLabel != null)
                        appPicker.setSummary(appLabel);
                } else
                    appPicker.setSummary("");
                break;

        }
    }
}
