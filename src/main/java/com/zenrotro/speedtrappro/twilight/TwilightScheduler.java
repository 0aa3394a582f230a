package com.zenrotro.speedtrappro.twilight;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

/**
 * Determine whether or not it is currently "night" or "day".
 * <p/>
 * The state is either fixed by the selected mode or, in automatic mode,
 * computed from the sunrise and sunset times at the current location.
 * An alarm is scheduled at the next sunrise or sunset to force a new
 * computation.
 */
public class TwilightScheduler {
    // customizable properties
    public enum NightModeSetting {ON, OFF, AUTO}
    /**
     * Null until setMode runs. Until then, updateFromLocation returns at once because null is not
     * AUTO.
     */
    private TwilightScheduler.NightModeSetting mode;

    // static variables
    private static final long refreshIntervalMillis = TimeUnit.HOURS.toMillis(1);
    /**
     * Action shared by TwilightReceiver, which sends it, and RefreshReceiver, which listens for
     * it. Both must use this exact string.
     */
    public static final String TWILIGHT_REFRESH = "com.zenrotro.speedtrapp.REFRESH_TWILIGHT";
    /**
     * Alarm delay used when no usable sunrise or sunset is found for the next day.
     */
    private static final long fallbackDelayMillis = TimeUnit.HOURS.toMillis(6);

    // public states
    public enum TwilightState {UNDEFINED, DAY, NIGHT}
    /**
     * These are the codes stored in TwilightResult.state. They do not match TwilightState
     * ordinals, where DAY is 1, so do not convert by ordinal.
     */
    public static final int DAY = 0;
    public static final int NIGHT = 1;

    // internal objects
    private Context context;
    private RefreshReceiver refreshReceiver;
    private TwilightCalculator calculator;

    // internal variables
    private long lastUpdateMillis = 0L;
    /**
     * UNDEFINED until setMode forces a state or the first AUTO computation runs.
     */
    private TwilightState state;

    public TwilightScheduler(Context context) {
        calculator = new TwilightCalculator();
        state = TwilightState.UNDEFINED;
        this.context = context;
        refreshReceiver = new RefreshReceiver();
        // Stays registered until stop() is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter(TWILIGHT_REFRESH));
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TWILIGHT_REFRESH.equals(action)) {
                // Zero makes the next updateFromLocation recompute, whatever the hourly interval
                // says.
                lastUpdateMillis = 0;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void scheduleAlarm(Location location, TwilightCalculator.TwilightResult twilight) {
        final int sdkInt = Build.VERSION.SDK_INT;
        // Null means the time was before the calculator's reference date. No alarm is set.
        if (twilight == null) {
            return;
        }
        // schedule next update
        Intent intent  = new Intent(context, TwilightReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent. Each
        // schedule therefore replaces the previous alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) {
            return;
        }
        try {
            // Exceptions from cancel are swallowed, so a new alarm is still set.
            alarm.cancel(pending);
        } catch (Exception e) {
            // ignored
        }
        final long nowMillis = System.currentTimeMillis();
        if (twilight.state == NIGHT) {
            // Status NIGHT: next change is at sunrise
            if (twilight.sunrise < nowMillis) {
                // Sunrise already passed, use tomorrow's
                twilight = calculator.computeTimes(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24), location.getLatitude(), location.getLongitude());
                // A −1 sunrise (polar night) or one still before now uses the fallback. The alarm
                // then fires 6 h from now.
                if (twilight == null || twilight.sunrise < nowMillis) {
                    // No usable sunrise, refresh after a fixed delay
                    twilight = new TwilightCalculator.TwilightResult();
                    // Only the time fields of the fallback are read below. This state value is not
                    // used.
                    twilight.state = TwilightScheduler.DAY;
                    twilight.sunset = nowMillis + fallbackDelayMillis;
                    twilight.sunrise = nowMillis + fallbackDelayMillis;
                }
            }
            final long dayStart = twilight.sunrise;
            // From KitKat, set() may be deferred and batched, so setExact is needed to fire at the
            // twilight time itself.
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, dayStart, pending);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, dayStart, pending);
            }
        }
        else {
            // Status DAY: next change is at sunset
            if (twilight.sunset < nowMillis) {
                // Sunset already passed, use tomorrow's
                twilight = calculator.computeTimes(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24), location.getLatitude(), location.getLongitude());
                // A −1 sunset (midnight sun) or one still before now uses the fallback. The alarm
                // then fires 6 h from now.
                if (twilight == null || twilight.sunset < nowMillis) {
                    // No usable sunset, refresh after a fixed delay
                    twilight = new TwilightCalculator.TwilightResult();
                    twilight.state = TwilightScheduler.DAY;
                    twilight.sunset = nowMillis + fallbackDelayMillis;
                    twilight.sunrise = nowMillis + fallbackDelayMillis;
                }
            }
            // In DAY state the alarm targets the sunset time.
            final long nightStart = twilight.sunset;
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, nightStart, pending);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, nightStart, pending);
            }
        }
    }

    public TwilightState getState() {
        return this.state;
    }


    // Call when mode changes
    public void setMode(int mode) {
        UiModeManager uiModeManager;
        // Mode codes: 0 is automatic, 1 forces night, 2 forces day, and 3 follows the system night
        // mode. Any other value leaves the mode unchanged.
        if (mode == 0) {
            this.mode = NightModeSetting.AUTO;
            // A state forced meanwhile is recomputed on the next location, not an hour later.
            lastUpdateMillis = 0;
        }
        else if (mode == 1) {
            this.mode = NightModeSetting.ON;
            // Forced modes set the state at once. AUTO leaves it until the next location
            // computation.
            this.state = TwilightState.NIGHT;
        }
        else if (mode == 2) {
            this.mode = NightModeSetting.OFF;
            this.state = TwilightState.DAY;
        }
        else if (mode == 3) {
            uiModeManager = (UiModeManager) this.context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager == null) {
                // Without a UiModeManager the previous mode stays.
                return;
            }
            // The system's forced modes set the state as modes 1 and 2 do. An unlisted system
            // value leaves the mode unchanged.
            switch (uiModeManager.getNightMode()) {
                case UiModeManager.MODE_NIGHT_AUTO:
                    this.mode = NightModeSetting.AUTO;
                    lastUpdateMillis = 0;
                    break;
                case UiModeManager.MODE_NIGHT_NO:
                    this.mode = NightModeSetting.OFF;
                    this.state = TwilightState.DAY;
                    break;
                case UiModeManager.MODE_NIGHT_YES:
                    this.mode = NightModeSetting.ON;
                    this.state = TwilightState.NIGHT;
                    break;
            }
        }
    }

    public void stop() {
        try {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    // Call when location changes
    @SuppressLint("MissingPermission")
    public void updateFromLocation(Location location) {
        // - Check mode
        if (this.mode != NightModeSetting.AUTO) {
            // Forced modes already fixed the state in setMode, so there is nothing to compute.
            return;
        }

        // - Get current time
        final long nowMillis = System.currentTimeMillis();

        // - Update TwilightTimes if needed
        if ((lastUpdateMillis == 0) || (nowMillis - lastUpdateMillis > refreshIntervalMillis)) {
            // Recomputes at most once an hour, or on the first call or after a refresh broadcast
            // (both leave lastUpdateMillis at 0). The timestamp is taken before computing.
            lastUpdateMillis = nowMillis;

            // location must not be null. Its coordinates feed the sunrise and sunset computation.
            TwilightCalculator.TwilightResult twilight = this.calculator.computeTimes(nowMillis, location.getLatitude(), location.getLongitude());
            if (twilight.state == DAY) {
                state = TwilightState.DAY;
            } else {
                state = TwilightState.NIGHT;
            }
            // The location is passed on so the alarm code can compute the next day's times when
            // today's change has passed.
            scheduleAlarm(location, twilight);
        }
    }
}
