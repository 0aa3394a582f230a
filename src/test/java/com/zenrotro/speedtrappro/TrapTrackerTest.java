/*
 * Runs TrapTracker as a Robolectric service started with an "origin" extra. It feeds simulated GPS
 * fixes heading north toward traps stored at latitude 45 and checks what the shadow speech engine
 * said. `setUp` grants the location and overlay permissions, enables GPS and sets the popup
 * duration to "0". `tearDown` destroys the tracker and forgets the cached database. In each
 * tracker test, traps are written first, then `start` runs, then `drive` sends fixes. The last
 * test runs WarningGPSService on its own with GPS off.
 */
package com.zenrotro.speedtrappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.zenrotro.speedtrappro.global.PoiDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The tracking service: GPS fixes against the traps, as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class TrapTrackerTest {

    /** Metres to degrees of latitude. */
    private static final double METRE = 1 / 111195.0;
    /**
     * For example, 460 metres is about 0.004137 degrees.
     */
    private Application app;
    private LocationManager locations;
    /**
     * Base for fix timestamps. `drive` adds 2 seconds per fix, so successive fixes carry
     * increasing elapsed-realtime times.
     */
    private long time = SystemClock.elapsedRealtimeNanos();
    /**
     * Kept in a field so `tearDown` can destroy whichever tracker a test started.
     */
    private ServiceController<TrapTracker> tracker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Stored as the string "0", and this is the same popup duration that PresentersTest passes
        // as 0 seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("popup_duration", "0").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (tracker != null) {
            tracker.destroy();
        }
        TrapRows.forgetDatabase();
    }

    private static void trap(TrapType type, double latitude) {
        PoiDatabase database = TrapRows.database();
        SQLiteDatabase db = database.getWritableDatabase();
        if (type.ordinal() <= TrapType.BOX.ordinal()) {
            // Every trap here sits on longitude 9, and categories with a velocity column get speed
            // 50.
            database.insertWithVelocity(db, (float) latitude, 9f, 50, type, false, -1, 0);
        } else {
            database.insert(db, (float) latitude, 9f, type, false, -1, 0);
        }
        database.closeDatabase(db);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the tracker as the round button does, with its speech engine ready. */
    private ServiceController<TrapTracker> start() throws InterruptedException {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        tracker = Robolectric.buildService(TrapTracker.class,
                new Intent(app, TrapTracker.class).putExtra("origin", true)).create().startCommand(0, 1);
        // About half a second of looper rounds so the tracker can finish its startup work before
        // the speech engine is set up.
        idle(50);
        // The phone's speech engine speaks US English.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech speech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Calls the tracker's own init listener with SUCCESS so it treats its engine as ready.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(5);
        return tracker;
    }

    /** A fix this many metres south of latitude 45 (north of it when negative), heading north. */
    private void drive(double metresSouth) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // For example, `drive(460)` puts the fix at 45 - 460 × METRE, about 44.99586 degrees of
        // latitude.
        fix.setLatitude(45 - metresSouth * METRE);
        fix.setLongitude(9);
        fix.setBearing(0);
        // Each fix heads due north at 20 m/s with 5 m accuracy.
        fix.setSpeed(20);
        fix.setAccuracy(5);
        time += 2_000_000_000L;
        fix.setElapsedRealtimeNanos(time);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Twenty looper rounds, about 0.2 seconds, let the tracker handle the fix before the next
        // one arrives.
        idle(20);
    }

    private static List<String> spoken() {
        ShadowTextToSpeech speech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Copies the shadow's list so later speech cannot change what the test compares.
        return new ArrayList<>(speech.getSpokenTextList());
    }

    @Test
    public void approachingATrapWarnsAtItsDistancesAndPassingItTellsSo() throws Exception {
        trap(TrapType.AUTOVELOX_FIXED, 45);
        start();
        assertTrue(TrapTracker.isRunning());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() > 0);
        // Sends 29 fixes, from 460 m south of the trap to 100 m north of it, in 20 m steps. The
        // two warnings are spoken on the way in, and the passed notice once the trap is behind.
        for (int metres = 460; metres > -120; metres -= 20) {
            drive(metres);
        }
        assertEquals(List.of("Attention, fixed speed camera in 399 metres ahead",
                "Fixed speed camera in 239 metres ahead", "Speed trap passed"), spoken());
    }

    @Test
    public void disabledCategoriesAndTrapsBehindRaiseNothing() throws Exception {
        // Turns off the mobile-camera category so the trap stored for it below raises nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autovelox_mobile_enabled", false).commit();
        trap(TrapType.AUTOVELOX_MOBILE, 45);
        // This trap lies 600 m south of latitude 45, which is behind every fix in the loop below,
        // because those run from 460 m down to 120 m south while heading north.
        trap(TrapType.OVERTAKING, 45 - 600 * METRE);
        start();
        for (int metres = 460; metres > 100; metres -= 20) {
            drive(metres);
        }
        assertEquals(List.of(), spoken());
    }

    @Test
    public void lostGpsStopsTheTrackerThroughTheAlarm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_shutdown_enabled", true).commit();
        trap(TrapType.AUTOVELOX_FIXED, 45);
        // Reports the GPS provider as disabled straight to the running tracker instance.
        start().get().onProviderDisabled(LocationManager.GPS_PROVIDER);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Integer division in minutes, so a trigger 4.5 minutes ahead reads as 4. The test accepts
        // 4 or 5.
        long minutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 4 && minutes <= 5);
        // Fires the alarm's PendingIntent as the alarm manager would.
        alarm.operation.send();
        idle(5);
        // Reads two stopped services and accepts them in either order.
        List<String> stopped = List.of(shadowOf(app).getNextStoppedService().getComponent().getClassName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(stopped.contains(TrapTracker.class.getName()));
        assertTrue(stopped.contains(WarningGPSService.class.getName()));
    }

    @Test
    public void theGpsWarningSpeaksWhileTheGpsIsOff() throws Exception {
        // GPS is switched off before the warning service starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServiceController<WarningGPSService> warning = Robolectric.buildService(WarningGPSService.class).create()
                .startCommand(0, 1);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech speech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(5);
        // The one utterance is the app's `gps_off` string.
        assertEquals(List.of(app.getString(R.string.gps_off)), spoken());
        warning.destroy();
    }
}
