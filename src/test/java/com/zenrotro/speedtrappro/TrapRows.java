/*
 * Static helpers shared by the tests. They reach the app's PoiDatabase through SpeedTrapPro and
 * clear its static cache by reflection. They also write import files and Uri lists, seed and list
 * the rows of one category, simulate GPS fixes, and poll the main looper until a condition holds.
 * `seed` and `rows` each open the database and close it with PoiDatabase's own `closeDatabase`, so
 * no connection stays open between calls. The nested Documents provider answers only display-name
 * queries.
 */
package com.zenrotro.speedtrappro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Test helper: files to import, the rows of the app's own database, and waiting for the app. */
public final class TrapRows {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TrapRows() {
    }

    public static PoiDatabase database() {
        Application app = RuntimeEnvironment.getApplication();
        // Goes through the application object, so it returns the instance the app itself uses.
        return SpeedTrapPro.fromContext(app).getPoiDatabase();
    }

    /** The app keeps one database a process; each test's application gets its own. */
    public static void forgetDatabase() throws ReflectiveOperationException {
        Field field = SpeedTrapPro.class.getDeclaredField("poiDatabase");
        field.setAccessible(true);
        // Passing a null target works because `poiDatabase` is a static field. Nulling it makes
        // the next `database()` call use a fresh instance for the current test's application.
        field.set(null, null);
    }

    public static Uri file(String name, String content) throws IOException {
        // The file goes in the application's cache directory, and an earlier file with the same
        // name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Returns a file: Uri that points at the written file.
        return Uri.fromFile(file);
    }

    public static ArrayList<Uri> files(Uri... uris) {
        // Collects the given Uris, in argument order, into a mutable ArrayList.
        ArrayList<Uri> list = new ArrayList<>();
        Collections.addAll(list, uris);
        return list;
    }

    /** One imported and one custom row, each at speed 90 where the table has speeds. */
    public static void seed(TrapType type) {
        PoiDatabase database = database();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // Categories whose ordinal is up to BOX have a velocity column, so they take
            // `insertWithVelocity`. Later ones take `insert` without a speed.
            if (type.ordinal() <= TrapType.BOX.ordinal()) {
                database.insertWithVelocity(db, 1f, 2f, 90, type, false, -1, 0);
                database.insertWithVelocity(db, 3f, 4f, 90, type, true, -1, 0);
            } else {
                database.insert(db, 1f, 2f, type, false, -1, 0);
                database.insert(db, 3f, 4f, type, true, -1, 0);
            }
        } finally {
            // Closes the database even when an insert throws.
            database.closeDatabase(db);
        }
    }

    /** The rows of a category as "lat lon [speed] custom dirtype direction", sorted. */
    public static List<String> rows(TrapType type) {
        PoiDatabase database = database();
        SQLiteDatabase db = database.getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = database.queryEntries(db, type)) {
            // `getColumnIndex` gives -1 for a missing column, which is how the speed part is left
            // out for tables without velocity.
            int velocity = cursor.getColumnIndex("velocity");
            while (cursor.moveToNext()) {
                // A BOX row at 45.5, 9.5 with speed 50, not custom, dirtype 0 and direction -1
                // prints as "45.5 9.5 v50 c0 t0 d-1". Floats go through %s, so they print in their
                // shortest form.
                rows.add(String.format(Locale.US, "%s %s%s c%d t%d d%d",
                        cursor.getFloat(cursor.getColumnIndex("latitude")),
                        cursor.getFloat(cursor.getColumnIndex("longitude")),
                        velocity < 0 ? "" : " v" + cursor.getInt(velocity),
                        cursor.getInt(cursor.getColumnIndex("custom")),
                        cursor.getInt(cursor.getColumnIndex("dirtype")),
                        cursor.getInt(cursor.getColumnIndex("direction"))));
            }
        } finally {
            database.closeDatabase(db);
        }
        // Sorting makes the result independent of the cursor's row order.
        Collections.sort(rows);
        return rows;
    }

    /** A GPS fix at this place, as the phone's GPS reports it. */
    public static void gpsFix(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Enables the GPS provider and then hands the fix to the location manager shadow, which
        // delivers it to registered listeners.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
    }

    /** Runs the main looper, while the app's other threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about 5 seconds, idling the main looper each
        // round so posted work runs while other threads proceed.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more and fails the test if it still does not hold.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * The documents that a picker hands back: content Uris named by their last segment, whose
     * content a test registers with the content resolver; the provider itself opens none.
     */
    public static class Documents extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a single row whose display name is the Uri's last path segment. Projection,
            // selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Opens nothing. Tests supply the content of these Uris through the content resolver,
            // as the class comment says.
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
