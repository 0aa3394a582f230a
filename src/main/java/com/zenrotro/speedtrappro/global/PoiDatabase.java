/*
 * Keeps speed-trap points in an SQLite database named "poi", with one table per TrapType plus an
 * updates table that holds one timestamp per type. Callers open the database with
 * getReadableDatabase or getWritableDatabase, which take a lock that stays held until
 * closeDatabase. They then pass that SQLiteDatabase into the insert, delete, query and count
 * methods. Each write method then notifies the single registered ChangeListener. onCreate builds
 * the version 5 schema, and onUpgrade either adds the missing columns or drops and rebuilds every
 * table.
 */
package com.zenrotro.speedtrappro.global;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrotro.speedtrappro.TrapType;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class PoiDatabase extends SQLiteOpenHelper {
	/**
	 * Called after each insert, delete, deleteEntries or markUpdated, on the thread that did the
	 * write.
	 */
	public static interface ChangeListener {
		public void onChanged();
	}

	/**
	 * Table names are the lowercased TrapType names. Locale.ENGLISH keeps the lowercasing the same
	 * under any device locale, so they match the names the methods build from type.toString().
	 */
	private static final String fixedTableName = TrapType.AUTOVELOX_FIXED.toString().toLowerCase(Locale.ENGLISH);
	private static final String mobileTableName = TrapType.AUTOVELOX_MOBILE.toString().toLowerCase(Locale.ENGLISH);
	private static final String boxTableName = TrapType.BOX.toString().toLowerCase(Locale.ENGLISH);
	private static final String tutorTableName = TrapType.TUTOR.toString().toLowerCase(Locale.ENGLISH);
	private static final String overtakingTableName = TrapType.OVERTAKING.toString().toLowerCase(Locale.ENGLISH);
	private static final String trafficLightTableName = TrapType.TRAFFIC_LIGHT.toString().toLowerCase(Locale.ENGLISH);
	private static final String ztlTableName = TrapType.ZTL.toString().toLowerCase(Locale.ENGLISH);

	/**
	 * Held from getReadableDatabase or getWritableDatabase until closeDatabase. Because the lock
	 * is reentrant, one thread may open several times but must close as many times, and only the
	 * thread that took it can release it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * At most one listener at a time, read and written only under this object's monitor.
	 */
	private PoiDatabase.ChangeListener listener;

	PoiDatabase(Context context) {
		// Version 5 is the schema onCreate builds; a file on disk with an older version goes
		// through onUpgrade first.
		super(context, "poi", null, 5);
	}

	/**
	 * Only the fixed, mobile and box tables get a velocity column in onCreate, so type must be one
	 * of those. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertWithVelocity(SQLiteDatabase db, float latitude, float longitude, float speedLimit, TrapType type, boolean custom, int direction, int dirtype) {
		ContentValues values = new ContentValues();
		long rowId;

		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("velocity", speedLimit);
		values.put("direction", direction);
		values.put("dirtype", dirtype);
		// SQLite has no boolean, so the flag is stored as 1 or 0, and queryEntries sorts on these
		// two values.
		if (custom) {
			values.put("custom", 1);
		} else {
			values.put("custom", 0);
		}

		rowId = db.insert(type.toString().toLowerCase(Locale.ENGLISH), null, values);
		// The listener is checked and called under the monitor, so clearListener cannot null it
		// between the check and the call.
		synchronized (this) {
			if (listener != null) {
				listener.onChanged();
			}
		}
		return rowId;
	}

	/**
	 * Same as insertWithVelocity without the velocity column, so it suits every table.
	 */
	public long insert(SQLiteDatabase db, float latitude, float longitude, TrapType type, boolean custom, int direction, int dirtype) {
		ContentValues values = new ContentValues();
		long rowId;

		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("direction", direction);
		values.put("dirtype", dirtype);
		if (custom) {
			values.put("custom", 1);
		} else {
			values.put("custom", 0);
		}

		rowId = db.insert(type.toString().toLowerCase(Locale.ENGLISH), null, values);
		synchronized (this) {
			if (listener != null) {
				listener.onChanged();
			}
		}
		return rowId;
	}

	@Override
	public void close() {
		// Calling close on the helper always throws; each opened database is released through
		// closeDatabase instead, which also frees the lock.
		throw new SQLiteException();
	}

	/**
	 * Close errors are ignored, but the unlock always runs so the lock taken on open is released. A
	 * transaction still open on this thread is ended first, and so rolled back unless it was marked
	 * successful.
	 */
	public void closeDatabase(SQLiteDatabase db) {
		try {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
		} catch (Exception e) {
			/* do nothing */
		} finally {
			lock.unlock();
		}
	}

	public void deleteById(SQLiteDatabase db, long id, TrapType type) {
		// The id is placed into the where clause as a number. An id with no row deletes nothing,
		// but the listener still fires.
		db.delete(type.toString().toLowerCase(Locale.ENGLISH), "id=" + id, null);
		synchronized (this) {
			if (listener != null) {
				listener.onChanged();
			}
		}
	}

	public void deleteEntries(SQLiteDatabase db, TrapType type, boolean includeCustom) {
		// When includeCustom is true every row goes; otherwise the user-added rows (custom=1) are kept.
		if (includeCustom) {
			db.delete(type.toString().toLowerCase(Locale.ENGLISH), null, null);
		} else {
			db.delete(type.toString().toLowerCase(Locale.ENGLISH), "custom=0", null);
		}
		// Removing the updates row makes getLastUpdate return null for this type and lets a later
		// markUpdated store a fresh timestamp.
		db.delete("updates", "id=" + type.ordinal(), null);
		synchronized (this) {
			if (listener != null) {
				listener.onChanged();
			}
		}
	}

	public Cursor queryEntries(SQLiteDatabase db, TrapType type) {
		// Rows with custom=0 come before rows with custom=1. The caller owns the cursor and must
		// read it before calling closeDatabase.
		return db.rawQuery("SELECT * FROM " + type.toString().toLowerCase(Locale.ENGLISH) + " ORDER BY custom ASC", new String[0]);
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// The lock is taken before opening. If opening throws, the lock is released before
		// rethrowing, so a failed open leaves no lock held; a successful call must be paired with
		// closeDatabase.
		lock.lock();
		try {
			return super.getReadableDatabase();
		} catch (SQLiteException e) {
			lock.unlock();
			throw e;
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Same locking rule as getReadableDatabase.
		lock.lock();
		try {
			return super.getWritableDatabase();
		} catch (SQLiteException e) {
			lock.unlock();
			throw e;
		}
	}

	public int countEntries(SQLiteDatabase db, TrapType type) {
		Cursor cursor;
		int index, items;

		// COUNT(*) yields one row, so -1 is returned only when the items column or that row is
		// missing.
		cursor = db.rawQuery("SELECT COUNT(*) AS items FROM " + type.toString().toLowerCase(Locale.ENGLISH), new String[0]);
		index = cursor.getColumnIndex("items");
		if (index == -1) {
			return -1;
		}
		if (!cursor.moveToPosition(0)) {
			return -1;
		}
		items = cursor.getInt(index);
		cursor.close();
		return items;
	}

	public Date getLastUpdate(SQLiteDatabase db, TrapType type) {
		Cursor cursor;
		int index;
		long date;

		// strftime('%s') turns the stored timestamp into seconds since the epoch, and multiplying
		// by 1000 gives the milliseconds Date expects; a timestamp 90 seconds after the epoch
		// yields 90000.
		cursor = db.rawQuery(
			"SELECT (strftime('%s', date) * 1000) AS lastUpdate FROM updates WHERE id="
			+ type.ordinal(), new String[0]);
		index = cursor.getColumnIndex("lastUpdate");
		if (index == -1) {
			cursor.close();
			return null;
		}
		// No updates row for this type means it was never marked, which is returned as null.
		if (cursor.moveToPosition(0) == false) {
			cursor.close();
			return null;
		}
		date = cursor.getLong(index);
		cursor.close();
		return new Date(date);
	}

	public float[] getCoordinates(SQLiteDatabase db, long id, TrapType type) {
		Cursor cursor;
		// Stays {0, 0} when no row has this id; id is the primary key, so the loop reads at most
		// one row.
		float[] result = new float[2];

		cursor = db.rawQuery("SELECT * FROM " + type.toString().toLowerCase(Locale.ENGLISH) + " WHERE id=" + id, new String[0]);
		while (cursor.moveToNext()) {
			result[0] = cursor.getFloat(cursor.getColumnIndex("latitude"));
			result[1] = cursor.getFloat(cursor.getColumnIndex("longitude"));
		}
		cursor.close();
		return result;
	}

	public void setListener(ChangeListener listener) {
		synchronized (this) {
			// A null listener is ignored, and a new one is dropped while another is registered, so
			// clearListener must run before a replacement can be set.
			if (listener != null) {
				if (this.listener == null) {
					this.listener = listener;
				}
			}
		}
	}

	public void clearListener() {
		synchronized (this) {
			listener = null;
		}
	}

	public void markUpdated(SQLiteDatabase db, TrapType type) {
		ContentValues values = new ContentValues();

		// The date comes from the column default, current_timestamp. If this id already has a row,
		// the primary key rejects the insert, which returns -1 and leaves the old date, so
		// deleteEntries must run first to refresh it.
		values.put("id", type.ordinal());
		db.insert("updates", null, values);

		synchronized (this) {
			if (listener != null) {
				listener.onChanged();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the first three tables get a velocity column; the tutor, overtaking, traffic light
		// and ztl tables do not.
		db.execSQL("CREATE TABLE " + fixedTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " velocity INTEGER, custom INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + mobileTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " velocity INTEGER, custom INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + boxTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " velocity INTEGER, custom INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + tutorTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " custom INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + overtakingTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " custom INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + trafficLightTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " custom INTEGER, direction INTEGER, dirtype INTEGER)");
		db.execSQL("CREATE TABLE " + ztlTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT,"
			+ " custom INTEGER, direction INTEGER, dirtype INTEGER)");
		// Rows here are keyed by TrapType ordinal, so reordering that enum would attach stored
		// timestamps to different types.
		db.execSQL("CREATE TABLE updates ( id INTEGER PRIMARY KEY, date TIMESTAMP NOT NULL DEFAULT current_timestamp)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// These steps run in order and add up: from 1 to 5 the ztl table is created and then
		// custom, direction and dirtype are added; from 3 to 5 only direction and dirtype are
		// added; from 4 to 5 only dirtype.
		if (oldVersion == 1 && newVersion >= 4) {
			db.execSQL("CREATE TABLE " + ztlTableName + " ( id INTEGER PRIMARY KEY, latitude FLOAT, longitude FLOAT)");
		}
		if ((oldVersion == 2 || oldVersion == 1) && newVersion >= 4) {
			//Add custom column to all tables.
			db.execSQL("ALTER TABLE " + fixedTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + mobileTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + tutorTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + overtakingTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + trafficLightTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + ztlTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + boxTableName + " ADD COLUMN custom INTEGER DEFAULT 0");
		}
		if (oldVersion < 4 && newVersion == 5) {
			//Add direction columns to all tables.
			db.execSQL("ALTER TABLE " + fixedTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + mobileTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + tutorTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + overtakingTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + trafficLightTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + ztlTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
			db.execSQL("ALTER TABLE " + boxTableName + " ADD COLUMN direction INTEGER DEFAULT -1");
		}
		// Any other pair, such as a newVersion other than 5 or an oldVersion of 5 or more, goes to
		// the else branch.
		if (oldVersion < 5 && newVersion == 5) {
			//Add direction type columns to all tables.
			db.execSQL("ALTER TABLE " + fixedTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + mobileTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + tutorTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + overtakingTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + trafficLightTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + ztlTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + boxTableName + " ADD COLUMN dirtype INTEGER DEFAULT 0");
		} else {
			// Every table is dropped, including its custom rows and the update timestamps, and
			// then rebuilt by onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + fixedTableName);
			db.execSQL("DROP TABLE IF EXISTS " + mobileTableName);
			db.execSQL("DROP TABLE IF EXISTS " + boxTableName);
			db.execSQL("DROP TABLE IF EXISTS " + tutorTableName);
			db.execSQL("DROP TABLE IF EXISTS " + overtakingTableName);
			db.execSQL("DROP TABLE IF EXISTS " + trafficLightTableName);
			db.execSQL("DROP TABLE IF EXISTS " + ztlTableName);
			db.execSQL("DROP TABLE IF EXISTS updates");
			onCreate(db);
		}
	}
}
