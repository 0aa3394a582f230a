/*
 * Checks how DatabaseLoader reads the app's PoiDatabase on its own thread into a TrapDatabase, and
 * how that in-memory set answers lookups and edits. `load` writes four traps along longitude 9 at
 * rising latitudes, runs the loader, and returns whatever its callback received. The last test
 * hand-builds a version-1 database file and reads it back through TrapRows, which opens it at the
 * current version. `tearDown` clears the app's cached PoiDatabase so the next test's application
 * opens its own.
 */
package com.zenrotro.speedtrappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.zenrotro.speedtrappro.global.PoiDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The traps in memory: DatabaseLoader reads PoiDatabase into a TrapDatabase. */
@RunWith(RobolectricTestRunner.class)
public class TrapDatabaseTest {

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
    }

    private static TrapDatabase load() throws InterruptedException {
        PoiDatabase database = TrapRows.database();
        SQLiteDatabase db = database.getWritableDatabase();
        // About 111 m a step of 0.001 degrees of latitude.
        database.insertWithVelocity(db, 45.000f, 9f, 50, TrapType.AUTOVELOX_FIXED, false, 90, 1);
        // A custom BOX trap with speed 70, 0.004 degrees (about 444 m) north of the first.
        database.insertWithVelocity(db, 45.004f, 9f, 70, TrapType.BOX, true, -1, 0);
        // `insert` takes no velocity, so this ZTL trap reads back with speed limit 0.
        database.insert(db, 45.008f, 9f, TrapType.ZTL, false, -1, 0);
        // TUTOR sits 0.019 degrees (about 2.1 km) north of the query point 45.001, and
        // `findTrapsNear` leaves it out. ZTL, about 0.007 degrees (about 780 m) away, is included.
        database.insert(db, 45.020f, 9f, TrapType.TUTOR, false, -1, 0);
        database.closeDatabase(db);
        AtomicReference<TrapDatabase> loaded = new AtomicReference<>();
        DatabaseLoader loader = new DatabaseLoader(database, loaded::set);
        loader.start();
        // Waits at most 10 seconds. If the callback has not run by then, `load` returns null.
        loader.join(10000);
        return loaded.get();
    }

    private static List<String> describe(List<SpeedTrap> traps) {
        List<String> names = new ArrayList<>();
        for (SpeedTrap trap : traps) {
            names.add(trap.getCategory() + " " + trap.getLatitude() + " " + trap.getSpeedLimit() + " "
                    + trap.isCustom() + " " + trap.getDirection() + " " + trap.getDirType());
        }
        return names;
    }

    @Test
    public void loadedTrapsAreFoundNearAPosition() throws Exception {
        TrapDatabase traps = load();
        assertEquals(4, traps.count());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.001);
        here.setLongitude(9);
        List<String> near = describe(traps.findTrapsNear(here));
        // Sorted because the test does not rely on the order `findTrapsNear` returns.
        Collections.sort(near);
        assertEquals(List.of("AUTOVELOX_FIXED 45.0 50 false 90 1", "BOX 45.004 70 true -1 0", "ZTL 45.008 0 false -1 0"),
                near);
        // With a count of 2, the result is the two closest traps, nearest first. From 45.001, the
        // fixed trap is 0.001 degrees away and the BOX trap 0.003; ZTL at 0.007 is dropped.
        assertEquals(List.of("AUTOVELOX_FIXED 45.0 50 false 90 1", "BOX 45.004 70 true -1 0"),
                describe(traps.queryNearby(45.001f, 9f, 2)));
    }

    @Test
    public void addedAndDeletedPointsFollowTheMap() throws Exception {
        TrapDatabase traps = load();
        traps.addTrap(45.002f, 9f, 0, TrapType.OVERTAKING, 9, true, -1, 0);
        // Removes the fixed trap at 45.000. The new OVERTAKING trap, 0.001 degrees from the query
        // point, then comes first, ahead of BOX.
        traps.removeTrapsAt(45.000f, 9f);
        assertEquals(List.of("OVERTAKING 45.002 0 true -1 0", "BOX 45.004 70 true -1 0"),
                describe(traps.queryNearby(45.001f, 9f, 2)));
    }

    @Test
    public void aCancelledLoaderCallsNoOne() throws Exception {
        AtomicReference<TrapDatabase> loaded = new AtomicReference<>();
        DatabaseLoader loader = new DatabaseLoader(TrapRows.database(), loaded::set);
        // Cancelled before the thread starts, so the loader must finish without calling back.
        loader.cancel();
        loader.start();
        loader.join(10000);
        assertNull(loaded.get());
        // The database was closed on the loader's thread, so it opens again here.
        TrapRows.rows(TrapType.ZTL);
    }

    @Test
    public void aDatabaseOfTheFirstVersionIsUpgradedWithItsRows() throws Exception {
        // The first version had no ZTL table and no custom, direction or dirtype column.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("poi");
        // The databases directory may not exist yet in a fresh application.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (TrapType type : TrapType.values()) {
            if (type != TrapType.ZTL) {
                // Each category's table is named by its lowercased type name. Only types whose
                // ordinal is up to BOX get a velocity column, the same split that TrapRows.seed
                // uses.
                old.execSQL("CREATE TABLE " + type.toString().toLowerCase(Locale.ENGLISH) + " ( id INTEGER PRIMARY KEY,"
                        + " latitude FLOAT, longitude FLOAT" + (type.ordinal() <= TrapType.BOX.ordinal() ? ", velocity INTEGER)" : ")"));
            }
        }
        old.execSQL("CREATE TABLE updates ( id INTEGER PRIMARY KEY, date TIMESTAMP NOT NULL DEFAULT current_timestamp)");
        old.execSQL("INSERT INTO box (latitude, longitude, velocity) VALUES (45.5, 9.5, 50)");
        // Marking the file as version 1 makes opening it through PoiDatabase run the upgrade.
        old.setVersion(1);
        old.close();
        // After the upgrade, the row keeps its position and speed 50 and reads custom 0, dirtype 0
        // and direction -1.
        assertEquals(List.of("45.5 9.5 v50 c0 t0 d-1"), TrapRows.rows(TrapType.BOX));
        // The ZTL query succeeds on the upgraded file and returns no rows.
        assertEquals(List.of(), TrapRows.rows(TrapType.ZTL));
    }
}
