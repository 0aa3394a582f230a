/*
 * Validates ADD_POINT intents and writes one point of interest into PoiDatabase. onCreate obtains
 * the database and a partial wake lock. onHandleIntent runs the queued intents one at a time on a
 * worker thread and checks the category index, the direction and the direction type. addPoint then
 * uses insertWithVelocity for AUTOVELOX_FIXED, AUTOVELOX_MOBILE and BOX, or insert for every other
 * type, and closes the database afterwards.
 */
package com.zenrotro.speedtrappro.externalinsert;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

public class InsertService extends IntentService {

  static final String ACTION_ADD_POINT = "com.zenrotro.speedtrappro.action.ADD_POINT";
  static final String EXTRA_CATEGORY = "com.zenrotro.speedtrappro.extra.CATEGORY";
  static final String EXTRA_LATITUDE = "com.zenrotro.speedtrappro.extra.POS_LAT";
  static final String EXTRA_LONGITUDE = "com.zenrotro.speedtrappro.extra.POS_LON";
  static final String EXTRA_SPEED = "com.zenrotro.speedtrappro.extra.SPEED";
  static final String EXTRA_DIRECTION = "com.zenrotro.speedtrappro.extra.DIRECTION";
  static final String EXTRA_DIRECTION_TYPE = "com.zenrotro.speedtrappro.extra.DIRECTION_TYPE";

  private PowerManager.WakeLock wakeLock;
  private PoiDatabase database;

  public InsertService() {
    super("InsertService");
    // If the process is killed while an intent is being handled, the system delivers that intent
    // again.
    setIntentRedelivery(true);
  }

  private void addPoint(float latitude, float longitude, int speed, TrapType trapType,
      int direction, int directionType) {
    SQLiteDatabase db = null;
    try {
      db = database.getWritableDatabase();
    } catch (SQLiteException e) {
      // When the database cannot be opened nothing is inserted, and there is no handle to close.
      return;
    }

    switch (trapType) {
      case AUTOVELOX_FIXED:
      case AUTOVELOX_MOBILE:
      case BOX:
        // Only speeds from 10 to 140 inclusive are stored for these types. A missing EXTRA_SPEED
        // defaults to 0, so such a point is silently dropped, though the database is still closed.
        if (speed < 10 || speed > 140) {
          // Speed out of range
        } else {
          database.insertWithVelocity(db, latitude, longitude, speed, trapType, true, direction,
              directionType);
        }
        break;
      default:
        database.insert(db, latitude, longitude, trapType, true, direction, directionType);
        break;
    }

    database.closeDatabase(db);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    database = SpeedTrapPro.fromContext(getApplication()).getPoiDatabase();
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeedTrapProInsertService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The service holds its own lock because completeWakefulIntent, called next, releases the
    // receiver's lock before the work starts.
    wakeLock.acquire();
    try {
      if (intent != null) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        if (ACTION_ADD_POINT.equals(intent.getAction())) {
          int category = intent.getIntExtra(EXTRA_CATEGORY, -1);
          TrapType[] values = TrapType.values();
          // category is an ordinal into TrapType.values(). The -1 used when the extra is missing,
          // or any index past the end, ends handling.
          if (category < 0 || category >= values.length) return;
          TrapType type = values[category];
          float latitude = intent.getFloatExtra(EXTRA_LATITUDE, 0);
          float longitude = intent.getFloatExtra(EXTRA_LONGITUDE, 0);
          int speed = intent.getIntExtra(EXTRA_SPEED, 0);
          int direction = intent.getIntExtra(EXTRA_DIRECTION, -1);
          // -1 means no direction was given. Any other value must lie between 0 and 360 inclusive,
          // so 361 is rejected.
          if (direction != -1 && (direction < 0 || direction > 360)) return;
          int directionType = intent.getIntExtra(EXTRA_DIRECTION_TYPE, 0);
          // Only direction types 0, 1 and 2 are accepted
          if (directionType != 0 && directionType != 2 &&
              directionType != 1) return;
          addPoint(latitude, longitude, speed, type, direction, directionType);
        }
      }
    } finally {
      // The lock is released on every path, including the early returns taken when validation
      // fails.
      wakeLock.release();
    }
  }

}
