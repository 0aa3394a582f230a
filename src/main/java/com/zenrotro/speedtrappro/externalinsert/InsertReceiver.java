/*
 * Forwards ADD_POINT broadcasts that carry a latitude, longitude and category to InsertService.
 * startWakefulService holds a wake lock until the service calls completeWakefulIntent. All other
 * broadcasts are ignored.
 */
package com.zenrotro.speedtrappro.externalinsert;

import androidx.legacy.content.WakefulBroadcastReceiver;

import android.content.Context;
import android.content.Intent;

public class InsertReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction() != null && intent.getAction().equals(InsertService.ACTION_ADD_POINT) &&
        intent.hasExtra(InsertService.EXTRA_LATITUDE) &&
        intent.hasExtra(InsertService.EXTRA_CATEGORY) &&
        intent.hasExtra(InsertService.EXTRA_LONGITUDE)) {
      Intent service = new Intent(context, InsertService.class);
      service.setAction(InsertService.ACTION_ADD_POINT);
      // Every extra is copied across, including the optional speed and direction fields.
      service.putExtras(intent);

      WakefulBroadcastReceiver.startWakefulService(context, service);
    }
  }
}
