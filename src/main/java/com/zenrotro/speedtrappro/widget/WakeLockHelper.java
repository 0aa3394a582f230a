/*
 * Keeps the CPU awake briefly while tracking starts, using one static partial wake lock shared by
 * every caller.
 */
package com.zenrotro.speedtrappro.widget;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockHelper {

    public static void acquireWakeLock(Context context) {
        if(wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeedTrap");
            // Not reference counted, so repeated acquires don't stack and a single release frees
            // the lock.
            wakeLock.setReferenceCounted(false);
        }
        // Each call re-arms a 60-second timeout, after which the system releases the lock by
        // itself.
        wakeLock.acquire(60 * 1000L /*1 minuto*/);
    }

    public static void releaseWakeLock() {
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private static PowerManager.WakeLock wakeLock;
}
