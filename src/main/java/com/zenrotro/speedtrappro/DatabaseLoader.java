package com.zenrotro.speedtrappro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrotro.speedtrappro.global.PoiDatabase;

/**
 * Reads every table of PoiDatabase into a new TrapDatabase on its own thread, then hands it to the
 * listener unless cancel() came first.
 */
public class DatabaseLoader extends Thread {
	private final PoiDatabase poiDatabase;
	private final TrapListener listener;
	private volatile boolean cancelled;

	public DatabaseLoader(PoiDatabase poiDatabase, TrapListener listener) {
		super("DatabaseLoader");
		this.poiDatabase = poiDatabase;
		this.listener = listener;
	}

	public void cancel() {
		cancelled = true;
		interrupt();
	}

	@Override
	public void run() {
		TrapDatabase traps = new TrapDatabase();
		SQLiteDatabase db;
		try {
			db = poiDatabase.getReadableDatabase();
		} catch (SQLiteException e) {
			return;
		}
		try {
			for (TrapType type : TrapType.values()) {
				if (cancelled) {
					return;
				}
				// Only the fixed, mobile and box tables have a velocity column.
				try (Cursor cursor = poiDatabase.queryEntries(db, type)) {
					int velocity = cursor.getColumnIndex("velocity");
					while (cursor.moveToNext()) {
						traps.addTrap(cursor.getFloat(cursor.getColumnIndexOrThrow("latitude")),
								cursor.getFloat(cursor.getColumnIndexOrThrow("longitude")),
								velocity < 0 ? 0 : cursor.getInt(velocity), type,
								cursor.getLong(cursor.getColumnIndexOrThrow("id")),
								cursor.getInt(cursor.getColumnIndexOrThrow("custom")) == 1,
								cursor.getInt(cursor.getColumnIndexOrThrow("direction")),
								cursor.getInt(cursor.getColumnIndexOrThrow("dirtype")));
					}
				}
			}
		} finally {
			// The lock taken by getReadableDatabase belongs to this thread.
			poiDatabase.closeDatabase(db);
		}
		if (!cancelled) {
			listener.onTrapDatabaseLoaded(traps);
		}
	}
}
