package com.zenrotro.speedtrappro;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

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

/** Test helper: files to import and the rows of the app's own database. */
public final class TrapRows {

    private TrapRows() {
    }

    public static PoiDatabase database() {
        Application app = RuntimeEnvironment.getApplication();
        return SpeedTrapPro.fromContext(app).getPoiDatabase();
    }

    /** The app keeps one database a process; each test's application gets its own. */
    public static void forgetDatabase() throws ReflectiveOperationException {
        Field field = SpeedTrapPro.class.getDeclaredField("poiDatabase");
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Uri file(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    public static ArrayList<Uri> files(Uri... uris) {
        ArrayList<Uri> list = new ArrayList<>();
        Collections.addAll(list, uris);
        return list;
    }

    /** One imported and one custom row, each at speed 90 where the table has speeds. */
    public static void seed(TrapType type) {
        PoiDatabase database = database();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            if (type.ordinal() <= TrapType.BOX.ordinal()) {
                database.insertWithVelocity(db, 1f, 2f, 90, type, false, -1, 0);
                database.insertWithVelocity(db, 3f, 4f, 90, type, true, -1, 0);
            } else {
                database.insert(db, 1f, 2f, type, false, -1, 0);
                database.insert(db, 3f, 4f, type, true, -1, 0);
            }
        } finally {
            database.closeDatabase(db);
        }
    }

    /** The rows of a category as "lat lon [speed] custom dirtype direction", sorted. */
    public static List<String> rows(TrapType type) {
        PoiDatabase database = database();
        SQLiteDatabase db = database.getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = database.queryEntries(db, type)) {
            int velocity = cursor.getColumnIndex("velocity");
            while (cursor.moveToNext()) {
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
        Collections.sort(rows);
        return rows;
    }
}
