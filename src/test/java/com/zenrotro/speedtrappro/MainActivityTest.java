/*
 * Drives MainActivity through the launcher's intent under Robolectric and checks what a user would
 * see. That covers the EULA dialog on first start, the seven category rows with their counts,
 * import from a picked document, deleting and exporting a category, the round button that starts
 * or stops tracking, its permission path, and the menu. TrapRows supplies the seeding, waiting and
 * document helpers, and tearDown has it forget its database after each test.
 */
package com.zenrotro.speedtrappro;

import static com.zenrotro.speedtrappro.TrapRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrotro.speedtrappro.dialog.EulaDialogFragment;
import com.zenrotro.speedtrappro.map.MapActivity;
import com.zenrotro.speedtrappro.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The main screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
    }


    /**
     * Passing true writes the accepted flag and version 1 into the "eula" preferences before
     * setup, so the activity goes straight to the categories. Passing false leaves them unset, and
     * the EULA dialog appears.
     */
    private static ActivityController<MainActivity> launch(boolean eulaAccepted) {
        Application app = RuntimeEnvironment.getApplication();
        if (eulaAccepted) {
            app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).putInt("eula.version", 1).commit();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launcher entry really opens MainActivity, so a manifest change that
        // moves it fails here instead of testing another screen.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The rows of the category list as "label count". */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        // Each row view is built fresh from the adapter rather than read off the screen, so rows
        // can be read before the list is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.rowlabel)).getText() + " "
                    + ((TextView) row.findViewById(R.id.rowcount)).getText());
        }
        return rows;
    }

    private static void longPressAndTap(MainActivity activity, int position, int action) {
        ListView list = activity.getListView();
        // Calls the long-click handler directly with the position as id. It idles after the long
        // press and again after the tap, so the views the long press adds are in the window when
        // the action is looked up.
        activity.onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsTheEulaThenTheCategories() throws Exception {
        MainActivity activity = launch(false).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        Button accept = eula.getButton(AlertDialog.BUTTON_POSITIVE);
        // The accept button starts disabled and only turns on once the text has been scrolled to
        // its end.
        assertFalse(accept.isEnabled());
        ScrollView text = eula.findViewById(R.id.eulaScrollableView);
        // Robolectric does not lay out the dialog, so sizes are set by hand: a 100-pixel-high
        // window over 2000 pixels of text, scrolled to 1900, puts its bottom exactly at the end.
        text.layout(0, 0, 300, 100);
        text.getChildAt(0).layout(0, 0, 300, 2000);
        text.scrollTo(0, 1900);
        waitFor(accept::isEnabled);
        accept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting leads straight to the location alert, whose message is the location_alert_text
        // string.
        assertEquals(activity.getString(R.string.location_alert_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(EulaDialogFragment.isAccepted(activity));

        // Seven rows, one per TrapType; rows 0 and 6 are the first and last categories, both empty
        // on a fresh database.
        waitFor(() -> rows(activity).size() == 7);
        assertEquals("Fixed speed cameras 0", rows(activity).get(0));
        assertEquals("Limited traffic zones 0", rows(activity).get(6));
    }

    @Test
    public void decliningTheEulaClosesTheApp() throws Exception {
        MainActivity activity = launch(false).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button of the EULA dialog ends the activity instead of showing the
        // categories.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedFileIsImportedIntoTheTappedCategory() throws Exception {
        // Registers a provider under authority "picked" and an input stream for one Uri on it, so
        // the activity can open the chosen document. The CSV holds two lines, hence "2 items
        // loaded" and a count of 2.
        Robolectric.setupContentProvider(TrapRows.Documents.class, "picked");
        Uri picked = Uri.parse("content://picked/mobile.csv");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream("9.5,45.5,50\n9.6,45.6,70\n".getBytes(StandardCharsets.UTF_8)));
        MainActivity activity = launch(true).get();
        waitFor(() -> rows(activity).size() == 7);
        ListView list = activity.getListView();
        // Rows follow TrapType order, so the ordinal is the list position; item 0 of the dialog
        // that follows is the choice that opens the document picker.
        shadowOf(list).performItemClick(TrapType.AUTOVELOX_MOBILE.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's result is delivered by hand with the content Uri, as the system would
        // return it.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> "2 items loaded".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 is the mobile category, right after the fixed one at row 0.
        waitFor(() -> rows(activity).get(1).equals("Mobile speed cameras 2"));
    }

    @Test
    public void deletingACategoryEmptiesIt() throws Exception {
        // seed gives the category two rows, which is the count the wait below expects.
        TrapRows.seed(TrapType.BOX);
        MainActivity activity = launch(true).get();
        waitFor(() -> rows(activity).get(2).equals("Speed boxes 2"));
        longPressAndTap(activity, TrapType.BOX.ordinal(), R.id.deleteContext);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity).get(2).equals("Speed boxes 0"));
        // Besides the shown count, the stored rows of the category must be gone too.
        assertEquals(List.of(), TrapRows.rows(TrapType.BOX));
    }

    @Test
    public void everyCategoryExportsItsRowsInTheTextLayout() throws Exception {
        MainActivity activity = launch(true).get();
        for (TrapType type : TrapType.values()) {
            // Seeding inside the loop gives each category its own two rows just before its export.
            TrapRows.seed(type);
            waitFor(() -> rows(activity).size() == 7);
            longPressAndTap(activity, type.ordinal(), R.id.exportContext);
            Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
            File out = new File(activity.getCacheDir(), type + ".txt");
            // Toasts are reset so that waiting for the latest one sees this export's toast, not
            // the previous category's.
            ShadowToast.reset();
            shadowOf(activity).receiveResult(create, android.app.Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(out)));
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(type.name(), activity.getString(R.string.export_completed), ShadowToast.getTextOfLatestToast());
            // Categories up to BOX in TrapType order write a speed of 90 from the seeded rows and
            // the rest write 0. Each file has the header line followed by the two seeded rows.
            String speed = type.ordinal() <= TrapType.BOX.ordinal() ? "90" : "0";
            assertEquals(type.name(), List.of("X,Y,TYPE,SPEED,DirType,Direction", "2,1,0," + speed + ",0,-1",
                    "4,3,99," + speed + ",0,-1"), Files.readAllLines(out.toPath()));
        }
    }

    @Test
    public void theRoundButtonStartsTrackingThenStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With location, background location and overlay permission granted and both gps_warning
        // and map_mode on, the press starts the map screen and both services without asking
        // anything.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("gps_warning", true).putBoolean("map_mode", true).commit();
        MainActivity activity = launch(true).get();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WarningGPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(TrapTracker.class.getName(), tracker.getComponent().getClassName());
        // The main screen finishes itself once tracking starts.
        assertTrue(activity.isFinishing());

        // While the tracker runs the button shows it, and a press stops both services.
        ServiceController<TrapTracker> running = Robolectric.buildService(TrapTracker.class, tracker).create();
        // Creating TrapTracker from the started intent makes it run, so a fresh launch shows the
        // button selected. The two stopped services may come in either order, hence the contains
        // checks.
        MainActivity again = launch(true).get();
        assertTrue(again.findViewById(R.id.fab).isSelected());
        again.findViewById(R.id.fab).performClick();
        List<String> stopped = List.of(shadowOf(app).getNextStoppedService().getComponent().getClassName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(stopped.contains(TrapTracker.class.getName()));
        assertTrue(stopped.contains(WarningGPSService.class.getName()));
        assertTrue(again.isFinishing());
        // Destroying the service controller ends TrapTracker, after which isRunning reports false.
        running.destroy();
        assertFalse(TrapTracker.isRunning());
    }

    @Test
    public void theRoundButtonAsksTheSystemAloneThenAfterARefusalForGoodOpensTheAppSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        // No permissions are granted here, so each press of the round button goes through
        // PermissionHelper's missing-permission path.
        MainActivity activity = launch(true).get();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The first press goes straight to the system request with code 3 and adds no in-app
        // dialog, because no permission is marked as asked yet and the system offers no rationale.
        assertEquals(3, asked.requestCode);
        assertNull(activity.getFragmentManager().findFragmentByTag("SystemPermissionDialog"));

        // Refused for good: the system shows no rationale and would refuse at once.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the second press, the permissions are marked as asked and the system offers no
        // rationale, so they count as refused and no new request is made. The last request is
        // therefore still the first one.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SystemPermissionDialog");
        // Earlier started activities are cleared, so the next one read is the settings screen that
        // the dialog's OK opens.
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Uri.fromParts in RationaleDialog builds the data as "package:" followed by the package
        // name.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void theMenuOpensSettingsAndTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(true).get();
        // The menu is never opened: onOptionsItemSelected is called directly with a RoboMenuItem,
        // and each call must start exactly the named screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.map));
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
