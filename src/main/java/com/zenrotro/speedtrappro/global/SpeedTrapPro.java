/*
 * Application subclass that creates one PoiDatabase in onCreate and shares it through
 * getPoiDatabase; fromContext casts a Context to this class.
 */
package com.zenrotro.speedtrappro.global;

import android.app.Application;
import android.content.Context;
import android.os.Process;

public class SpeedTrapPro extends Application {
	private static PoiDatabase poiDatabase = null;

	public static SpeedTrapPro fromContext(Context context) {
		SpeedTrapPro self = null;
		try {
			// A Context that is not this Application kills the process instead of being used.
			self = (SpeedTrapPro) context;
		} catch (ClassCastException exc) {
			Process.killProcess(Process.myPid());
		}
		return self;
	}

	public PoiDatabase getPoiDatabase() {
		return SpeedTrapPro.poiDatabase;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static field keeps a single helper, and so a single lock, for the whole process.
		if (SpeedTrapPro.poiDatabase == null) {
			SpeedTrapPro.poiDatabase = new PoiDatabase(this.getApplicationContext());
		}
	}
}
