/*
 * Replaces all stored points of one trap category with the contents of one or more CSV documents
 * read through a content resolver, then optionally deletes those documents. execute picks one of
 * two importers by category. Each importer opens one writable transaction, clears the category,
 * reads every URI line by line and inserts one point per non-blank line. The transaction is marked
 * successful only when at least one row was inserted and nothing threw, so a failed or empty
 * import leaves the earlier points in place.
 */
package com.zenrotro.speedtrappro.autoupdate;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CsvUpdateTask implements UpdateTask {
	/**
	 * Category whose existing points are deleted and replaced; it also chooses the importer in
	 * execute.
	 */
	private TrapType category;

    private Context context;
    /**
     * Sources are read in list order, and the same list is walked again for deletion after a
     * successful import.
     */
    private ArrayList<Uri> uris;
    private PoiDatabase dbHelper;
    private ContentResolver resolver;
    /**
     * When true, execute deletes every source document once the import has returned without
     * throwing.
     */
    private boolean deleteSources;

    public CsvUpdateTask(PoiDatabase dbHelper, TrapType category, Context context,
                         boolean deleteSources, ArrayList<Uri> uris) {
        this.category       = category;
        this.deleteSources  = deleteSources;
        this.uris	        = uris;
        // The application context is kept for DocumentFile deletion, while the resolver comes from
        // the context passed in.
        this.context	    = context.getApplicationContext();
        this.resolver	    = context.getContentResolver();
        this.dbHelper       = dbHelper;
    }

    /**
     * Wraps the stream with the platform default charset. It returns null when the resolver yields
     * no stream or throws, and both importers then skip that source without error.
     */
    private InputStreamReader openReader(int id) {
        try {
            InputStream in = resolver.openInputStream(uris.get(id));
            if (in == null) {
                return null;
            } else {
                return new InputStreamReader(in);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    private int getUriCount() {
        return uris.size();
    }

    /**
     * Expects lines of the form longitude,latitude,flag with an optional fourth field that is
     * ignored. For example, "12.5,45.3,99" inserts latitude 45.3 and longitude 12.5 with the flag
     * argument true, while "12.5,45.3,7" passes false.
     */
    private void importCsv() throws UpdateException {
		boolean changed = false;
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new UpdateException(e.getMessage());
		}
		// The deletion and every insert share this transaction, so any UpdateException thrown
		// below rolls all of them back in the finally block.
		db.beginTransaction();
		try {
			// Old entries are removed before reading; if nothing is inserted later, this deletion
			// is not committed.
			dbHelper.deleteEntries(db, category, false);
            for (int id = 0; (id < getUriCount()); id++) {
                final InputStreamReader file = openReader(id);
                if (file == null) {
                    continue;
                }
                try (BufferedReader br = new BufferedReader(file)) {
                    String strLine;
                    while ((strLine = br.readLine()) != null) {
                        // Whitespace-only lines are skipped, so blank lines or a trailing newline
                        // do not count as data.
                        if (strLine.trim().length() == 0) {
                            continue;
                        }
                        // split drops trailing empty strings, so "1,2,3,," has three fields. A
                        // line with two or five fields aborts the whole import.
                        String[] spl = strLine.split(",");
                        if ((spl.length != 3) && (spl.length != 4)) {
                            throw new UpdateException("data len error");
                        }

                        // Longitude must lie in [-180, 180] and latitude in [-90, 90]; a value
                        // such as 181 aborts everything read so far.
                        double dLon = Float.valueOf(spl[0].trim()).floatValue();
                        if ((dLon > 180.0d) || (dLon < -180.0d)) {
                            throw new UpdateException("invalid coordinates longitude");
                        }
                        double dLat = Float.valueOf(spl[1].trim()).floatValue();
                        if ((dLat > 90.0d) || (dLat < -90.0d)) {
                            throw new UpdateException("invalid coordinates latitude");
                        }

                        float longitude = Float.valueOf(spl[0].trim()).floatValue();
                        float latitude = Float.valueOf(spl[1].trim()).floatValue();
                        // The flag argument is true only when the trimmed third field is exactly
                        // "99".
                        if (spl[2].trim().equals("99")) {
                            dbHelper.insert(db, latitude, longitude, category, true, -1, 0);
                        } else {
                            dbHelper.insert(db, latitude, longitude, category, false, -1, 0);
                        }
                        changed = true;
                    }
                } catch (NumberFormatException | IOException e) {
                    throw new UpdateException(e.getMessage());
                }
            }
			// With no inserted rows across all sources, the category is not marked updated and the
			// rollback restores the old points.
			if (changed) {
				dbHelper.markUpdated(db, category);
				db.setTransactionSuccessful();
			}
		} finally {
			// This runs on every path: it commits only if setTransactionSuccessful was reached,
			// and then the database is closed.
			db.endTransaction();
			dbHelper.closeDatabase(db);
		}
	}

    /**
     * Like importCsv, but the third field may carry a speed and a tag joined by "@", with double
     * quotes stripped. The speed is stored through insertWithVelocity.
     */
    private void importCsvWithTags() throws UpdateException {
        boolean changed = false;
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new UpdateException(e.getMessage());
        }
        db.beginTransaction();
        try {
            dbHelper.deleteEntries(db, category, false);
            for (int id = 0; (id < getUriCount()); id++) {
                final InputStreamReader file = openReader(id);
                if (file == null) {
                    continue;
                }
                try (BufferedReader br = new BufferedReader(file)) {
                    String strLine;
                    while ((strLine = br.readLine()) != null) {
                        if (strLine.trim().length() == 0) {
                            continue;
                        }
                        String[] spl = strLine.split(",");
                        if ((spl.length != 3) && (spl.length != 4)) {
                            throw new UpdateException("data len error");
                        }

                        double dLon = Float.valueOf(spl[0].trim()).floatValue();
                        if ((dLon > 180.0d) || (dLon < -180.0d)) {
                            throw new UpdateException("invalid coordinates longitude");
                        }
                        double dLat = Float.valueOf(spl[1].trim()).floatValue();
                        if ((dLat > 90.0d) || (dLat < -90.0d)) {
                            throw new UpdateException("invalid coordinates latitude");
                        }

                        float longitude = Float.valueOf(spl[0].trim()).floatValue();
                        float latitude = Float.valueOf(spl[1].trim()).floatValue();
                        // Example: "\"99@50\"" becomes ["99","50"], giving tag "99" and speed 50.
                        // A single part "-70" gives speed 70 and no tag, and a single part "abc"
                        // gives tag "abc" and speed 0.
                        String[] spl2 = spl[2].replace("\"", "").split("@");
                        String tag = null;
                        int speed = 0;
                        // Three or more "@" parts match neither case, so the tag stays null and
                        // the speed stays 0.
                        switch (spl2.length) {
                            case 1:
                                try {
                                    speed = Math.abs(Integer.parseInt(spl2[0].trim()));
                                } catch (NumberFormatException e) {
                                    tag = spl2[0];
                                }
                                break;
                            case 2:
                                try {
                                    speed = Math.abs(Integer.parseInt(spl2[1].trim()));
                                } catch (NumberFormatException e) {
                                    // not a number: speed stays 0
                                }
                                tag = spl2[0];
                                break;
                        } // switch
                        // As in importCsv, only the tag "99" sets the flag argument to true. An
                        // unparsable speed in the two-part case still inserts the row with speed
                        // 0.
                        if ((tag != null) && (tag.trim().equals("99"))) {
                            dbHelper.insertWithVelocity(db, latitude, longitude, speed, category, true, -1, 0);
                        } else {
                            dbHelper.insertWithVelocity(db, latitude, longitude, speed, category, false, -1, 0);
                        }
                        changed = true;
                    }
                } catch (NumberFormatException | IOException e) {
                    throw new UpdateException(e.getMessage());
                }
            }
            if (changed) {
                dbHelper.markUpdated(db, category);
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            dbHelper.closeDatabase(db);
        }
    }

    @Override
	public void execute() throws UpdateException {
		// Camera-like categories use the speed-aware importer, and the other four listed use the
		// plain one. Any category not listed imports nothing, but its sources are still deleted
		// when requested.
		switch (category) {
		case TRAFFIC_LIGHT:
		case OVERTAKING:
		case TUTOR:
		case ZTL:
            importCsv();
			break;
        case AUTOVELOX_FIXED:
        case AUTOVELOX_MOBILE:
        case BOX:
            importCsvWithTags();
            break;
		}
		// This is reached only when the import did not throw. An exception while deleting stops
		// the remaining deletions and is only logged, so execute still returns normally.
		if (deleteSources) {
			try {
                for (Uri uri : uris) {
                    DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                    if (file == null) {
                        continue;
                    }
                    file.delete();
                }
            } catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
