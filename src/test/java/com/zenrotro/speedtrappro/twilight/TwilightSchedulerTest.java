/*
 * Checks how TwilightScheduler picks day or night: in mode 0 from the sun at the last fix, with an
 * alarm set for the next change, and in modes 1 to 3 from a forced value or the system's night
 * mode. place builds an equator fix whose local solar time is noon or midnight right now, so each
 * assertion has a known answer whatever the clock says. In mode 0 the tests expect a later fix not
 * to change the state until TwilightReceiver has run, but expect the first fix after a switch back
 * to mode 0 to decide at once.
 */
package com.zenrotro.speedtrappro.twilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

/** Day and night from the sun at the position, as the tracker asks on each fix. */
@RunWith(RobolectricTestRunner.class)
public class TwilightSchedulerTest {

    /** A place on the equator where it is now noon, or midnight with night set. */
    private static Location place(boolean night) {
        // Hours since midnight UTC today, taken from the epoch milliseconds modulo one day; at
        // 15:30 UTC this is 55,800,000 / 3,600,000 = 15.5.
        double utcHours = (System.currentTimeMillis() % TimeUnit.DAYS.toMillis(1)) / 3600000.0;
        // The sun moves 15 degrees an hour, so noon is (12 - 15.5) * 15 = -52.5 degrees at 15:30
        // UTC; night adds half a turn, giving 127.5.
        double longitude = (12 - utcHours) * 15 + (night ? 180 : 0);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // On the equator day and night last about twelve hours each all year, which is why the
        // first test can expect sunset about six hours after noon.
        location.setLatitude(0);
        // Wraps into -180 to 180: 127.5 + 540 = 667.5, modulo 360 is 307.5, minus 180 gives 127.5
        // again, while 360 at midnight UTC becomes 0. The smallest input, -180, still gives a
        // non-negative sum, so Java's % never sees a negative number here.
        location.setLongitude(((longitude + 540) % 360) - 180);
        return location;
    }

    @Test
    public void theStateFollowsTheSunAndTheAlarmWaitsForTheNextChange() {
        Application app = RuntimeEnvironment.getApplication();
        TwilightScheduler scheduler = new TwilightScheduler(app);
        scheduler.setMode(0);
        scheduler.updateFromLocation(place(false));
        assertEquals(TwilightScheduler.TwilightState.DAY, scheduler.getState());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Time from now to the scheduled alarm; from a noon fix it should be the coming sunset,
        // and the 5 to 7 hour window leaves room for how the sun's position is computed.
        long untilSunset = alarms.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(untilSunset > TimeUnit.HOURS.toMillis(5) && untilSunset < TimeUnit.HOURS.toMillis(7));

        // Within the hour the state is kept, until the alarm's receiver asks for a new one.
        scheduler.updateFromLocation(place(true));
        assertEquals(TwilightScheduler.TwilightState.DAY, scheduler.getState());
        // The receiver is called directly as the alarm would call it, and idling the main looper
        // lets any work it posts finish before the next fix.
        new TwilightReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        scheduler.updateFromLocation(place(true));
        assertEquals(TwilightScheduler.TwilightState.NIGHT, scheduler.getState());
        // The mode 0 tests end with stop; the forced-mode test does not call it.
        scheduler.stop();
    }

    @Test
    public void forcedModesIgnoreTheSun() {
        TwilightScheduler scheduler = new TwilightScheduler(RuntimeEnvironment.getApplication());
        scheduler.setMode(1);
        scheduler.updateFromLocation(place(false));
        // Mode 1 gives night from a noon fix, and mode 2 below gives day from a midnight fix.
        assertEquals(TwilightScheduler.TwilightState.NIGHT, scheduler.getState());
        scheduler.setMode(2);
        scheduler.updateFromLocation(place(true));
        assertEquals(TwilightScheduler.TwilightState.DAY, scheduler.getState());
        // Mode 3 follows the system's own night mode.
        UiModeManager system = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        system.setNightMode(UiModeManager.MODE_NIGHT_YES);
        scheduler.setMode(3);
        scheduler.updateFromLocation(place(false));
        assertEquals(TwilightScheduler.TwilightState.NIGHT, scheduler.getState());
        system.setNightMode(UiModeManager.MODE_NIGHT_NO);
        // No fix follows this second setMode(3), so the test expects setting the mode alone to
        // read the system's night mode again.
        scheduler.setMode(3);
        assertEquals(TwilightScheduler.TwilightState.DAY, scheduler.getState());
    }

    @Test
    public void backToAutomaticTheSunDecidesAtOnce() {
        TwilightScheduler scheduler = new TwilightScheduler(RuntimeEnvironment.getApplication());
        scheduler.setMode(0);
        scheduler.updateFromLocation(place(false));
        // A detour through forced night; the assertion below expects the noon fix after returning
        // to mode 0 to give day rather than keep a previous state.
        scheduler.setMode(1);
        scheduler.setMode(0);
        scheduler.updateFromLocation(place(false));
        assertEquals(TwilightScheduler.TwilightState.DAY, scheduler.getState());
        scheduler.stop();
    }
}
