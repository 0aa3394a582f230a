/*
 * Tests SettingsActivity reached as a user reaches it. setUp accepts the EULA, builds
 * MainActivity, picks the settings menu item and launches SettingsActivity with the intent that
 * MainActivity started. page() returns the PreferenceFragment now in the main_menu container.
 * click() taps an entry on that page by key, so sub-pages and dialogs open as they do in use. The
 * tests cover summaries, stored values, the page switches, the enabled state of entries, vibration
 * patterns, Bluetooth and auto-start pickers, backup export and import, and the info entries,
 * reading results straight from the default SharedPreferences.
 */
package com.zenrotro.speedtrappro.settings;

import static org.junit.Assert.assertArrayEquals;
import static com.zenrotro.speedtrappro.TrapRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.zenrotro.speedtrappro.InfoActivity;
import com.zenrotro.speedtrappro.MainActivity;
import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.backup.ImportExportService;
import com.zenrotro.speedtrappro.providers.ProvidersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

/** The settings, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * These fields are rebuilt in setUp for every test.
     */
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stores the acceptance flag in the eula preferences before MainActivity is built, so
        // every test starts from an accepted licence.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the settings item makes MainActivity start an intent; that intent is reused so
        // SettingsActivity gets exactly what MainActivity sends.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the import test can pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        activity = controller.get();
    }


    /**
     * Fragment changes commit through the main looper, so pending work runs first; after click
     * opens a sub-page, this returns that sub-page.
     */
    private PreferenceFragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_menu);
    }

    /** Taps the entry as the user does on the page's list. */
    private void click(String key) {
        PreferenceScreen screen = page().getPreferenceScreen();
        // The root adapter lays out the whole screen as list rows, so the index found here is the
        // position a user's tap would report.
        ListAdapter entries = screen.getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i) instanceof Preference && key.equals(((Preference) entries.getItem(i)).getKey())) {
                // Calls the screen's item handler with that position as both position and id, the
                // path a real list tap takes, then runs the looper so any dialog or page appears.
                screen.onItemClick(null, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the key is not on the page shown, rather than silently doing
        // nothing.
        throw new AssertionError("no entry " + key);
    }

    /**
     * Reads from the current page, so the entry's page must be the one shown.
     */
    private CharSequence summary(String key) {
        return page().findPreference(key).getSummary();
    }

    @Test
    public void theSummariesShowTheStoredValues() {
        // A fresh install shows the default values with their units and labels.
        assertEquals("Km/h", summary("speed_unit"));
        assertEquals("5 %", summary("bar_speed"));
        assertEquals("5 s", summary("bar_refresh_time"));
        assertEquals("200 poi", summary("bar_map_poi"));
        assertEquals("Voice", summary("sound_advice"));
        assertEquals("Popup", summary("visual_advice"));
        assertEquals("Media", summary("audio_stream"));
        assertEquals("Pause other audio", summary("focus_type"));
        assertEquals("Automatic", summary("night_mode"));
        assertEquals("5 s", summary("popup_duration"));
    }

    @Test
    public void changedEntriesAreStoredAndShown() {
        ((ListPreference) page().findPreference("speed_unit")).setValue("mph");
        assertEquals("mph", prefs.getString("speed_unit", null));
        assertEquals("Mph", summary("speed_unit"));

        click("bar_speed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // SeekBar clamps progress to its maximum, so 1000 picks the top of the range, stored as 30
        // and shown as 30 %.
        bar.setProgress(1000);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, prefs.getInt("bar_speed", 0));
        assertEquals("30 %", summary("bar_speed"));
    }

    @Test
    public void eachPageSwitchStoresItsKeyAndDimsItsEntries() {
        // Each pair holds a page's key and the boolean its switch stores.
        String[][] pages = {{"fixed_preferences", "autovelox_fixed_enabled"}, {"mobile_preferences", "autovelox_mobile_enabled"},
                {"box_preferences", "box_enabled"}, {"overtaking_preferences", "overtaking_enabled"},
                {"tutor_preferences", "tutor_enabled"}, {"traffic_light_preferences", "traffic_light_enabled"},
                {"ztl_preferences", "ztl_enabled"}, {"ceased_preferences", "ceased_alarm"},
                {"vibrate_preferences", "vibrate"}, {"shutdown_preferences", "auto_shutdown_enabled"}};
        for (String[] entry : pages) {
            click(entry[0]);
            PreferenceFragment page = page();
            // Each page's switch sits in the action bar as its custom view.
            Switch toggle = (Switch) activity.getActionBar().getCustomView();
            toggle.setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entry[1], prefs.getBoolean(entry[1], false));
            Preference first = page.getPreferenceScreen().getPreference(0);
            // An entry whose key starts with sound_ may stay disabled because of other settings,
            // as the next test shows for sound_tutor, so only the other first entries must be
            // enabled when the switch is on.
            assertTrue(entry[0], first.isEnabled() || first.getKey().startsWith("sound_"));
            toggle.setChecked(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(entry[1], prefs.getBoolean(entry[1], true));
            assertFalse(entry[0], first.isEnabled());
            // Going back returns to the main page, where click can find the next page's key.
            activity.onBackPressed();
        }
    }

    @Test
    public void soundAndTutorSpeedEntriesFollowTheirSettings() {
        // With these values both tutor entries come out disabled; with sound_advice 2 and
        // speed_enabled true below, both are enabled.
        prefs.edit().putString("sound_advice", "1").putBoolean("speed_enabled", false).commit();
        click("tutor_preferences");
        assertFalse(page().findPreference("sound_tutor").isEnabled());
        assertFalse(page().findPreference("max_tutor_speed").isEnabled());
        // Leaving and reopening the page rebuilds it, so it reads the values just stored.
        activity.onBackPressed();
        prefs.edit().putString("sound_advice", "2").putBoolean("speed_enabled", true).commit();
        click("tutor_preferences");
        assertTrue(page().findPreference("sound_tutor").isEnabled());
        assertTrue(page().findPreference("max_tutor_speed").isEnabled());
    }

    @Test
    public void theTryButtonsVibrateThePagesPatterns() {
        // With repeat 2, period 400 and silence 100, the alert pattern is a 0 ms start followed by
        // two 400 on / 100 off pairs: {0, 400, 100, 400, 100}. A ceased repeat of 1 at 250 ms
        // gives a single 250 ms vibration.
        prefs.edit().putInt("np_alert_vib_repeat", 2).putInt("bar_alert_vib_period", 400)
                .putInt("bar_alert_vib_silence_period", 100).putInt("np_ceased_vib_repeat", 1)
                .putInt("bar_ceased_vib_period", 250).putBoolean("vibrate", true).commit();
        click("vibrate_preferences");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        click("try_alert_vibration");
        assertArrayEquals(new long[] {0, 400, 100, 400, 100}, shadowOf(vibrator).getPattern());
        click("try_ceased_vibration");
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void autodetectStoresTheChosenDeviceAndABadAddressIsRefused() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // The bonded set holds only this device, so the chooser's row 0 is the car.
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        click("autodetect");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11:22:33:44:55", prefs.getString("mac_address", null));

        EditTextPreference address = (EditTextPreference) page().findPreference("mac_address");
        // The change listener is called directly with a dash-separated address; false means the
        // value is refused and not stored, and a mac_error toast explains why.
        assertFalse(address.getOnPreferenceChangeListener().onPreferenceChange(address, "00-11-22-33-44-55"));
        assertEquals(app.getString(R.string.mac_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoStartPickerStoresAnAppAndResetClearsIt() throws Exception {
        ComponentName navigator = new ComponentName("com.example.navigator", "com.example.navigator.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher filter on one activity gives the picker exactly one app to list.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigator, launcher);
        click("app_auto_start");
        // The picker fills its list off the main thread, so waitFor polls until the dialog exists
        // and holds the one row.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 1);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen app is stored by its package name.
        assertEquals("com.example.navigator", prefs.getString("app_auto_start", null));

        click("app_auto_start");
        // The second click opens a new dialog; waiting until it differs from the first picker
        // avoids pressing a button on the old one.
        waitFor(() -> ShadowDialog.getLatestDialog() != picker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button resets the entry, which stores an empty string.
        assertEquals("", prefs.getString("app_auto_start", null));
    }

    /** Runs the backup service that the page started, as the system does. */
    private void runBackup() throws InterruptedException {
        // The page hands the work to ImportExportService, and the shadow application records the
        // intent instead of running it.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(ImportExportService.class.getName(), work.getComponent().getClassName());
        // Clearing toasts makes the wait below stop at this run's toast, not an earlier one.
        ShadowToast.reset();
        // Creates the service and delivers the command with flags 0 and start id 1, as the system
        // would; the work finishes later, so the test waits for its toast.
        Robolectric.buildService(ImportExportService.class, work).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private void pick(String key, Uri file) {
        click(key);
        // The page asks for a file with a request for a result; receiveResult answers it with the
        // given file URI as the user's pick.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    @Test
    public void theBackupRestoresTheSettings() throws Exception {
        prefs.edit().putString("speed_unit", "mph").putInt("bar_speed", 12).commit();
        Uri backup = Uri.fromFile(new File(app.getCacheDir(), "settings_export.bck"));
        pick("export", backup);
        runBackup();
        assertEquals(app.getString(R.string.export_completed), ShadowToast.getTextOfLatestToast());

        // The values are changed after export, so a successful import shows up as the old values
        // coming back.
        prefs.edit().putString("speed_unit", "kmh").putInt("bar_speed", 3).commit();
        pick("import", backup);
        // Robolectric tells listeners of clear() with a null key whatever the target SDK; the
        // platform does so only for apps that target 30 or later, and this one targets 29.
        controller.pause().stop().destroy();
        runBackup();
        assertEquals(app.getString(R.string.import_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("mph", prefs.getString("speed_unit", null));
        assertEquals(12, prefs.getInt("bar_speed", 0));
        // A successful import starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A new activity is built because the earlier one was destroyed, and pick needs a live
        // page.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A file that does not exist makes the import fail.
        pick("import", Uri.fromFile(new File(app.getCacheDir(), "missing.bck")));
        runBackup();
        assertEquals(app.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupHoldingAnotherObjectFailsAndKeepsTheSettings() throws Exception {
        prefs.edit().putString("speed_unit", "mph").commit();
        File file = new File(app.getCacheDir(), "string.bck");
        // Writes a plain serialized String in place of an export's contents; the import must fail
        // and leave speed_unit at mph.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject("speed_unit=kmh");
        }
        pick("import", Uri.fromFile(file));
        runBackup();
        assertEquals(app.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("mph", prefs.getString("speed_unit", null));
    }

    @Test
    public void theInfoEntriesStartTheirScreens() {
        // Nothing in the test environment answers these entries' intents, so each shows the
        // no_app_found toast; the key is the failure message.
        for (String key : new String[] {"info_manual", "info_website", "info_plug"}) {
            ShadowToast.reset();
            click(key);
            assertEquals(key, app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        }
        click("share");
        // Share and contact both go through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click("contact");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click("info_lic");
        // The licence entry and the providers entry each open an activity of the app by class.
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click("providers");
        assertEquals(ProvidersList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
