/*
 * Wakes the screen and asks to dismiss the keyguard, then finishes as soon as the screen is on and
 * the keyguard is unlocked, or after 2.5 seconds at the latest. onCreate checks both states; if
 * both already hold it finishes at once, otherwise it posts DelayedFinisher and listens for the
 * missing events. On API 27 and later it uses setShowWhenLocked, setTurnScreenOn and
 * requestDismissKeyguard, whose callback finishes on every outcome; earlier versions use window
 * flags. onDestroy removes the pending finisher and unregisters the receiver.
 */
package com.zenrotro.speedtrappro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

public class UnlockActivity extends Activity {
    private ScreenReceiver screenReceiver;
    private Handler handler;
    private DelayedFinisher finisher;
    /**
     * Set once the timeout has run, so onDestroy skips removing a callback that has already fired.
     */
    private boolean timedOut = false;

    private boolean screenOn;
    private boolean userPresent;

    /**
     * The receiver is registered only when the activity is not finished at once, and unregistering
     * one that was never registered throws, so onDestroy checks this flag.
     */
    private boolean receiverRegistered = false;

    @SuppressWarnings("deprecation")
    private boolean isScreenOn() {
        // Display.getState exists from API 20; older versions ask PowerManager, and a missing
        // PowerManager counts as screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Display display = getWindowManager().getDefaultDisplay();
            return display.getState() == Display.STATE_ON;
        } else {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) {
                return true;
            }
            return pm.isScreenOn();
        }
    }

    private boolean isKeyguardUnlocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as locked.
        return km != null && !km.isKeyguardLocked();
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();
        IntentFilter intFilter = new IntentFilter();
        // SCREEN_ON is watched only below API 27 while the screen is off, because setTurnScreenOn
        // takes over from 27 on. There, screenOn stays false, so only the dismiss callback or the
        // timeout can finish.
        if (!screenOn && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            intFilter.addAction(Intent.ACTION_SCREEN_ON);
        }
        if (!userPresent) {
            intFilter.addAction(Intent.ACTION_USER_PRESENT);
        }
        registerReceiver(screenReceiver, intFilter);
        receiverRegistered = true;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPresent = isKeyguardUnlocked();
        screenOn = isScreenOn();

        if (screenOn && userPresent) {
            finish();
        } else {
            handler = new Handler();
            // 2500 ms caps how long the activity stays up if the expected broadcasts never come.
            handler.postDelayed(finisher = new DelayedFinisher(), 2500);
            registerScreenReceiver();
        }

        // API 27 added the activity methods that replace the keyguard and screen window flags used
        // in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) {
                km.requestDismissKeyguard(this, new DismissCallback());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!timedOut && handler != null) {
            handler.removeCallbacks(finisher);
        }
        if (receiverRegistered) {
            unregisterReceiver(screenReceiver);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private class DismissCallback extends KeyguardManager.KeyguardDismissCallback {
        @Override
        public void onDismissCancelled() {
            finish();
        }

        @Override
        public void onDismissError() {
            finish();
        }

        @Override
        public void onDismissSucceeded() {
            finish();
        }
    }

    private class DelayedFinisher implements Runnable {
        @Override
        public void run() {
            timedOut = true;
            finish();
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // USER_PRESENT only sets the flag, while SCREEN_ON reads the real state again.
                userPresent = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = isScreenOn();
                // SCREEN_ON is registered only below API 27, so this branch runs only on API 26,
                // where the dismiss request is repeated once the screen is on.
                if (screenOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    if (km != null) {
                        km.requestDismissKeyguard(UnlockActivity.this, new DismissCallback());
                    }
                }
            }
            // Finishes only once both conditions hold, whichever broadcast arrives last.
            if (screenOn && userPresent) {
                finish();
            }
        }
    }
}
