/*
 * Robolectric tests of the map screen. Each test starts MapActivity with a MarkerService instance
 * bound through the shadow application and waits until the map fragment holds the expected
 * markers. It then drives the activity through menus, long presses, the NewPointActivity form and
 * GPS fixes set through TrapRows. MapProbe and MarkerIcons read the fragment's markers, camera,
 * traffic flag and icons. setUp saves a last camera at 45, 9, zoom 15, and stores three traps just
 * north of it. Results are checked both as markers and as the rows TrapRows reads from the
 * database. Several tests rebuild or restart the activity to show that filters, traffic, camera
 * and a half-filled form survive.
 */
package com.zenrotro.speedtrappro.map;

import static com.zenrotro.speedtrappro.TrapRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerIcons;
import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.SpeedTrap;
import com.zenrotro.speedtrappro.TrapRows;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The map screen, started directly, with the Google Maps stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted before any activity starts, so its permission checks find them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The camera of the last visit, over the seeded traps.
        prefs.edit().putFloat("lastLat", 45f).putFloat("lastLong", 9f).putFloat("lastZoom", 15f).commit();
        // Three traps at longitude 9, at latitudes 45.001 to 45.003: a fixed camera with speed 50,
        // a mobile camera with speed 0, and an OVERTAKING point. The OVERTAKING point is stored
        // with the flag true, direction 90 and type 1, and the filter test hides it with the
        // own-points item.
        PoiDatabase database = TrapRows.database();
        SQLiteDatabase db = database.getWritableDatabase();
        database.insertWithVelocity(db, 45.001f, 9f, 50, TrapType.AUTOVELOX_FIXED, false, -1, 0);
        database.insertWithVelocity(db, 45.002f, 9f, 0, TrapType.AUTOVELOX_MOBILE, false, -1, 0);
        database.insert(db, 45.003f, 9f, TrapType.OVERTAKING, true, 90, 1);
        database.closeDatabase(db);
    }

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
    }


    /** Starts the map as the app does, with MarkerService bound, and waits for its markers. */
    private ActivityController<MapActivity> open(int markers) throws InterruptedException {
        // The service is created by hand and its binder is registered for its ComponentName, so
        // the activity's bindService connects to this instance.
        MarkerService service = Robolectric.buildService(MarkerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MarkerService.class),
                service.onBind(new Intent(app, MarkerService.class)));
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        // Markers appear only after the service answers, so the test polls for them instead of
        // idling once.
        waitFor(() -> markers(controller.get()).size() == markers);
        return controller;
    }

    private static Fragment mapFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.map);
    }

    private static List<Marker> markers(Activity activity) {
        return MapProbe.markers(mapFragment(activity));
    }

    private static List<String> categories(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Marker marker : markers(activity)) {
            names.add(((SpeedTrap) marker.getTag()).getCategory().name());
        }
        // Sorted, so comparisons do not depend on the order in which markers were added.
        Collections.sort(names);
        return names;
    }

    private static MenuItem option(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Long-presses the map and taps the action of the selection's bar. */
    private static void selectAndTap(MapActivity activity, LatLng place, int action) {
        activity.onMapLongClick(place);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills NewPointActivity's form as started by the map; the pickers report as a user's turn. */
    private static ActivityController<NewPointActivity> fillForm(MapActivity activity, int category, int speed, int direction, int angle) {
        // The map starts the form for a result. The intent is taken from the shadow and checked to
        // target NewPointActivity.
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewPointActivity.class.getName(), form.getComponent().getClassName());
        ActivityController<NewPointActivity> controller = Robolectric.buildActivity(NewPointActivity.class, form).setup();
        NewPointActivity point = controller.get();
        ((Spinner) point.findViewById(R.id.spinnerCategory)).setSelection(category);
        ((Spinner) point.findViewById(R.id.spinnerDirection)).setSelection(direction);
        // Drains the looper so the spinners' selection listeners run before the pickers are set.
        shadowOf(Looper.getMainLooper()).idle();
        for (int[] pick : new int[][] {{R.id.numberPickerSpeed, speed}, {R.id.numberPickerDirection, angle}}) {
            NumberPicker picker = point.findViewById(pick[0]);
            // NumberPicker.setValue does not call the value-change listener. onValueChange is
            // therefore called first with the old and new value, as a user's scroll would report
            // them.
            point.onValueChange(picker, picker.getValue(), pick[1]);
            picker.setValue(pick[1]);
        }
        return controller;
    }

    /** Taps the form's OK and hands its result back to the map. */
    private static void confirm(MapActivity activity, NewPointActivity point) {
        // The floating button is the form's OK, and it must finish the form with a result.
        point.findViewById(R.id.fab).performClick();
        assertTrue(point.isFinishing());
        // The form's own starting intent lets the shadow match the result to the map's request. A
        // pause and resume then follow, as when the map comes back to the front.
        shadowOf(activity).receiveResult(point.getIntent(), shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
        activity.onPause();
        activity.onResume();
    }

    private static void addPoint(MapActivity activity, int category, int speed, int direction, int angle) {
        confirm(activity, fillForm(activity, category, speed, direction, angle).get());
    }

    @Test
    public void theTrapsNearTheCameraAreMarkersWithTheirIcons() throws Exception {
        MapActivity activity = open(3).get();
        for (Marker marker : markers(activity)) {
            SpeedTrap trap = (SpeedTrap) marker.getTag();
            // Each marker must sit at its trap's latitude within 1e-6.
            assertEquals(trap.getLatitude(), MarkerIcons.position(marker).latitude, 1e-6);
            if (trap.getCategory() == TrapType.AUTOVELOX_FIXED) {
                // A fixed camera with a speed gets an icon with its number drawn.
                assertNotNull(MarkerIcons.bitmap(marker));
            } else {
                assertEquals(trap.getMarkerIcon(), MarkerIcons.resource(marker));
            }
        }
        assertEquals(app.getString(R.string.map_snippet), markers(activity).get(0).getSnippet());
    }

    @Test
    public void camerasOfEachKindWithOneSpeedShowOnceWithTheirOwnIcons() throws Exception {
        prefs.edit().putInt("bar_refresh_time", 0).commit();
        PoiDatabase database = TrapRows.database();
        SQLiteDatabase db = database.getWritableDatabase();
        // With these two added, three camera kinds share speed 50 between latitudes 45.001 and
        // 45.0025. Each must still be its own marker, five in all.
        database.insertWithVelocity(db, 45.0015f, 9f, 50, TrapType.AUTOVELOX_MOBILE, false, -1, 0);
        database.insertWithVelocity(db, 45.0025f, 9f, 50, TrapType.BOX, false, -1, 0);
        database.closeDatabase(db);
        ActivityController<MapActivity> controller = open(5);
        for (int move = 0; move < 2; move++) {
            List<Marker> shown = markers(controller.get());
            // Both rounds expect the same five categories, so no camera is merged or dropped.
            assertEquals(List.of("AUTOVELOX_FIXED", "AUTOVELOX_MOBILE", "AUTOVELOX_MOBILE", "BOX", "OVERTAKING"), categories(controller.get()));
            for (Marker marker : shown) {
                SpeedTrap trap = (SpeedTrap) marker.getTag();
                if (trap.getSpeedLimit() > 0) {
                    // The icon's rim, above the drawn number, has the colour of the kind's marker.
                    Bitmap kind = BitmapFactory.decodeResource(app.getResources(), trap.getMarkerIcon());
                    // Pixel (width/2, 4) lies in the icon's top rim, above the number. The drawn
                    // icon must match the plain kind icon there, which tells the three kinds apart
                    // even though they show the same number.
                    assertEquals(kind.getPixel(kind.getWidth() / 2, 4), MarkerIcons.bitmap(marker).getPixel(kind.getWidth() / 2, 4));
                }
            }
            // A small move of 0.0001 degrees must reload the markers. The wait needs five markers
            // and the first old Marker object gone, so the second round checks the reloaded set.
            MapProbe.moveCamera(mapFragment(controller.get()), new LatLng(45.0001, 9), 15);
            waitFor(() -> markers(controller.get()).size() == 5 && !markers(controller.get()).contains(shown.get(0)));
        }
    }

    @Test
    public void theFilterHidesCategoriesAndOwnPointsAndIsKept() throws Exception {
        ActivityController<MapActivity> controller = open(3);
        MapActivity activity = controller.get();
        // The first pass hides fixed cameras and the second own points. Each pass checks that the
        // popup items follow TrapType ordinal order.
        for (int id : new int[] {R.id.fixed_autovelox_popup, R.id.custom_popup}) {
            activity.onOptionsItemSelected(option(activity, R.id.filter_menu));
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            Menu menu = popup.getMenu();
            assertEquals(R.id.fixed_autovelox_popup, menu.getItem(TrapType.AUTOVELOX_FIXED.ordinal()).getItemId());
            assertEquals(R.id.ztl_popup, menu.getItem(TrapType.ZTL.ordinal()).getItemId());
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(id));
        }
        // Only the mobile camera is left: the fixed one is hidden by its category, the OVERTAKING
        // point by the own-points item.
        waitFor(() -> categories(activity).equals(List.of("AUTOVELOX_MOBILE")));
        controller.pause().stop().destroy();

        // After a full destroy, a new start must show the same filter.
        MapActivity again = open(1).get();
        assertEquals(List.of("AUTOVELOX_MOBILE"), categories(again));
    }

    @Test
    public void trafficAndCameraAreKeptAcrossStarts() throws Exception {
        prefs.edit().putBoolean("map_mode", true).commit();
        ActivityController<MapActivity> controller = open(3);
        MapActivity activity = controller.get();
        // Traffic starts off, and the menu item turns it on.
        assertFalse(MapProbe.traffic(mapFragment(activity)));
        activity.onOptionsItemSelected(option(activity, R.id.traffic_menu));
        assertTrue(MapProbe.traffic(mapFragment(activity)));
        // The camera moves to 45.5, 9.5 at zoom 12. After a destroy and a new start, both traffic
        // and this camera come back.
        MapProbe.moveCamera(mapFragment(activity), new LatLng(45.5, 9.5), 12);
        controller.pause().stop().destroy();

        MapActivity again = open(3).get();
        assertTrue(MapProbe.traffic(mapFragment(again)));
        assertEquals(45.5, MapProbe.camera(mapFragment(again)).target.latitude, 1e-4);
        assertEquals(12, MapProbe.camera(mapFragment(again)).zoom, 0);
    }

    @Test
    public void aTurnKeepsTheCameraAndClosingTheMapEndsItsGpsUse() throws Exception {
        prefs.edit().putBoolean("map_mode", true).commit();
        ActivityController<MapActivity> controller = open(3);
        MapProbe.moveCamera(mapFragment(controller.get()), new LatLng(45.5, 9.5), 12);
        // A recreate, as on a turn, must keep the camera to within 1e-9.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.5, MapProbe.camera(mapFragment(controller.get())).target.latitude, 1e-9);
        assertEquals(12, MapProbe.camera(mapFragment(controller.get())).zoom, 0);
        controller.pause().stop().destroy();
        // After destroy, no listener is left on the GPS provider.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(Collections.emptyList(), shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void streetViewOpensAtTheLongPressedPlace() throws Exception {
        MapActivity activity = open(3).get();
        // The long press at 45.01, 9.02 opens the selection bar, whose Street View action starts
        // Streetview for that place.
        selectAndTap(activity, new LatLng(45.01, 9.02), R.id.viewMapContext);
        Intent street = shadowOf(activity).getNextStartedActivity();
        // The started intent builds a new Streetview activity, whose panorama must sit at the
        // pressed place to within 1e-9.
        Streetview view = Robolectric.buildActivity(Streetview.class, street).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LatLng position = MapProbe.panoramaPosition(view.getFragmentManager().findFragmentById(R.id.street));
        assertEquals(45.01, position.latitude, 1e-9);
        assertEquals(9.02, position.longitude, 1e-9);
    }

    @Test
    public void aPointAddedAtTheLongPressedPlaceIsStoredAndShown() throws Exception {
        MapActivity activity = open(3).get();
        // Direction spinner index 1 and angle 45 give t1 d45. The new row at 45.004 shows up as a
        // fourth marker.
        selectAndTap(activity, new LatLng(45.004, 9), R.id.addPointContext);
        addPoint(activity, TrapType.AUTOVELOX_MOBILE.ordinal(), 70, 1, 45);
        waitFor(() -> markers(activity).size() == 4);
        assertTrue(TrapRows.rows(TrapType.AUTOVELOX_MOBILE).contains("45.004 9.0 v70 c1 t1 d45"));
    }

    @Test
    public void aPointAddedWhileThePhoneTurnsInsideTheFormIsStoredWithItsAngle() throws Exception {
        ActivityController<MapActivity> map = open(3);
        selectAndTap(map.get(), new LatLng(45.004, 9), R.id.addPointContext);
        ActivityController<NewPointActivity> form = fillForm(map.get(), TrapType.AUTOVELOX_MOBILE.ordinal(), 70, 1, 45);
        // Both activities are rebuilt while the form is open. The new map first reloads its three
        // markers, then gets the form's result.
        map.recreate();
        form.recreate();
        waitFor(() -> markers(map.get()).size() == 3);
        confirm(map.get(), form.get());
        waitFor(() -> markers(map.get()).size() == 4);
        // The picked speed 70 and angle 45 must survive the form's rebuild.
        assertTrue(TrapRows.rows(TrapType.AUTOVELOX_MOBILE).contains("45.004 9.0 v70 c1 t1 d45"));
    }

    @Test
    public void aPointAddedAtTheLastFixOrTheToastWithoutOne() throws Exception {
        MapActivity activity = open(3).get();
        // With no fix yet, the GPS item only shows the position-not-available toast.
        activity.onOptionsItemSelected(option(activity, R.id.gps_menu));
        assertEquals(app.getString(R.string.position_not_available), ShadowToast.getTextOfLatestToast());

        // After a fix at 45.005, 9, the same item opens the form at that place. ZTL rows carry no
        // speed, so the 50 does not show and the row is c1 t0 d0.
        TrapRows.gpsFix(45.005, 9);
        activity.onOptionsItemSelected(option(activity, R.id.gps_menu));
        addPoint(activity, TrapType.ZTL.ordinal(), 50, 0, 0);
        waitFor(() -> TrapRows.rows(TrapType.ZTL).contains("45.005 9.0 c1 t0 d0"));
    }

    @Test
    public void aPointAddedAtTypedCoordinatesAndTheUsageToast() throws Exception {
        MapActivity activity = open(3).get();
        EditText field = option(activity, R.id.mypoints_menu).getActionView().findViewById(R.id.my_point);
        // A semicolon is not accepted, and the field shows the usage toast.
        field.setText("9.5;45.5");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.usage), ShadowToast.getTextOfLatestToast());
        // Longitude comes first: "9.5,45.5" opens the form at latitude 45.5. The BOX row shows it
        // as 45.5 9.5 with v90 t2 d180.
        field.setText("9.5,45.5");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        addPoint(activity, TrapType.BOX.ordinal(), 90, 2, 180);
        waitFor(() -> TrapRows.rows(TrapType.BOX).contains("45.5 9.5 v90 c1 t2 d180"));
    }

    @Test
    public void aPointAddedBeforeTheTrapsAreLoadedIsStored() throws Exception {
        // The service is used on its own, with no map bound and before any traps have been loaded.
        MarkerService service = Robolectric.buildService(MarkerService.class).create().get();
        // These arguments give the row 45.5 9.5 with direction 90 and type 1; TUTOR rows carry no
        // speed.
        service.sendAddPoint(45.5f, 9.5f, 0, TrapType.TUTOR, 90, 1);
        // Read off the main thread: the database must be free again once the point is in.
        Future<List<String>> rows = Executors.newSingleThreadExecutor().submit(() -> {
            List<String> found;
            // Polls every 10 ms until the TUTOR row appears. The 10 second limit on get turns a
            // database still held by the service into a TimeoutException.
            while ((found = TrapRows.rows(TrapType.TUTOR)).isEmpty()) {
                Thread.sleep(10);
            }
            return found;
        });
        assertEquals(Collections.singletonList("45.5 9.5 c1 t1 d90"), rows.get(10, TimeUnit.SECONDS));
        service.onDestroy();
    }

    @Test
    public void tappingTheInfoWindowDeletesThePoint() throws Exception {
        MapActivity activity = open(3).get();
        Marker own = null;
        Marker fixed = null;
        for (Marker marker : markers(activity)) {
            if (((SpeedTrap) marker.getTag()).getCategory() == TrapType.OVERTAKING) {
                own = marker;
            } else if (((SpeedTrap) marker.getTag()).getCategory() == TrapType.AUTOVELOX_FIXED) {
                fixed = marker;
            }
        }
        // Two taps before the service answers the first.
        activity.onInfoWindowClick(own);
        activity.onInfoWindowClick(fixed);
        // Both taps must delete their point. The OVERTAKING point and the fixed camera leave the
        // map and the database, and only the mobile camera remains.
        waitFor(() -> markers(activity).size() == 1);
        assertEquals(Collections.singletonList("AUTOVELOX_MOBILE"), categories(activity));
        assertEquals(Collections.emptyList(), TrapRows.rows(TrapType.OVERTAKING));
        assertEquals(Collections.emptyList(), TrapRows.rows(TrapType.AUTOVELOX_FIXED));
    }

    @Test
    public void mapModeFollowsTheFixesAndKeepsTheScreenOn() throws Exception {
        prefs.edit().putBoolean("map_mode", true).commit();
        MapActivity activity = open(3).get();
        // With map_mode on, the window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A fix at 45.2, 9.3 moves the camera exactly there once the main looper drains.
        TrapRows.gpsFix(45.2, 9.3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.2, MapProbe.camera(mapFragment(activity)).target.latitude, 1e-9);
        assertEquals(9.3, MapProbe.camera(mapFragment(activity)).target.longitude, 1e-9);
    }
}
