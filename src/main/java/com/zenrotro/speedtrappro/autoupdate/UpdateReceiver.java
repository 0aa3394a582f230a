/*
 * Routes update broadcasts to two background services: the app's own update action goes to
 * UpdateService only when the category, file type and paths extras are all present, and the
 * provider update action goes to ProviderService; anything else is ignored.
 */
package com.zenrotro.speedtrappro.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives update broadcasts and enqueues them to the matching service.
 */
public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if ("com.zenrotro.speedtrappro.action.UPDATE".equals(intent.getAction()) &&
        intent.hasExtra("com.zenrotro.speedtrappro.CATEGORY") &&
        intent.hasExtra("com.zenrotro.speedtrappro.FILE_TYPE") &&
        intent.hasExtra("com.zenrotro.speedtrappro.PATHS")) {
      UpdateService.startWork(context, intent);
    } else if ("com.zenrotro.provider.UPDATE".equals(intent.getAction())) {
      ProviderService.startWork(context, intent);
    }
  }
}
