package com.zenrotro.speedtrappro.twilight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcast receiver that is setup to be triggered around sunset and sunrise times to trigger
 * new calculation of the twilight times.
 */
public class TwilightReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Relays the alarm to TwilightScheduler in this process. Its receiver clears the last
        // update time, so the next location update recomputes.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TwilightScheduler.TWILIGHT_REFRESH));
    }
}
