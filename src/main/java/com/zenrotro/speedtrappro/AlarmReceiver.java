package com.zenrotro.speedtrappro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The auto-shutdown alarm that TrapTracker sets when the GPS is lost: it stops the tracker and
 * the GPS warning.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.stopService(new Intent(context, WarningGPSService.class));
		context.stopService(new Intent(context, TrapTracker.class));
	}
}
