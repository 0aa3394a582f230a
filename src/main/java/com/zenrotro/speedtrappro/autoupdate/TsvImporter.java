/*
 * Imports points for one TrapType from tab-separated files that have eight columns and are reached
 * through content URIs. execute picks either a plain import or one that takes a speed from the
 * name column. Both imports delete the stored entries for that type and insert one row per
 * non-header line from every source in a single SQLite transaction. Both store direction -1 and
 * direction type 0 for every row. When deleteSources is set, the source documents are deleted
 * after a successful import.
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TsvImporter implements UpdateTask {

    private TrapType cameraType;
    private Context appContext;
    private ContentResolver resolver;
    private boolean deleteSources;
    private ArrayList<Uri> uris;
    private PoiDatabase database;

    public TsvImporter(PoiDatabase database, TrapType cameraType, Context appContext, boolean deleteSources, ArrayList<Uri> uris) {
        this.cameraType = cameraType;
        // The application context is kept for the later DocumentFile deletion, while the resolver
        // comes from the context that was passed in.
        this.appContext = appContext.getApplicationContext();
        this.resolver = appContext.getContentResolver();
        this.deleteSources = deleteSources;
        this.uris = uris;
        this.database = database;
    }

    /**
     * Returns null when the provider gives no stream or the file is not found, so the caller skips
     * that source. The platform default charset is used.
     */
    private InputStreamReader openReader(int i) {
        try {
            InputStream is = resolver.openInputStream(uris.get(i));
            if (is == null) {
                return null;
            }

            return new InputStreamReader(is);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private int getUriCount() {
        return uris.size();
    }

    /**
     * Replaces every stored entry of cameraType with the coordinates read from all sources.
     */
    private void importPoints() throws UpdateException {
        SQLiteDatabase db;

        try {
            db = database.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new UpdateException(e.getMessage());
        }

        // The delete and the inserts form one unit. Any UpdateException leaves the transaction
        // unmarked, so endTransaction undoes the delete too.
        db.beginTransaction();
        boolean changed = false;

        try {
            database.deleteEntries(db, cameraType, false);

            for (int i = 0; i < getUriCount(); i++) {
                InputStreamReader isr = openReader(i);
                // An unopenable source is skipped silently. If all sources are skipped, nothing is
                // inserted and the old entries are kept.
                if (isr == null) {
                    continue;
                }

                try (BufferedReader br = new BufferedReader(isr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() == 0) {
                            continue;
                        }
                        // Unlike the CSV header check, this match is exact and case-sensitive, and
                        // a header with any other spelling fails the column parse.
                        if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
                            continue;
                        }
                        // The pattern is a literal tab. The limit -1 keeps trailing empty fields,
                        // so a line whose last column is empty still gives 8 columns.
                        String[] cols = line.split("	", -1);
                        if (cols.length != 8) {
                            throw new UpdateException("invalid file");
                        }
                        // Quotes and surrounding spaces are stripped first, so "\" 12.5 \"" reads
                        // as 12.5. Column 5 is longitude and column 6 is latitude.
                        double dLon = Float.valueOf(cols[5].replace("\"", "").trim());
                        if (dLon > 180 || dLon < -180) {
                            throw new UpdateException("invalid file");
                        }
                        double dLat = Float.valueOf(cols[6].replace("\"", "").trim());
                        if (dLat > 90 || dLat < -90) {
                            throw new UpdateException("invalid file");
                        }
                        float lon = Float.valueOf(cols[5].replace("\"", "").trim());
                        float lat = Float.valueOf(cols[6].replace("\"", "").trim());
                        // The file has no direction data, so each row is stored with direction -1
                        // and direction type 0.
                        database.insert(db, lat, lon,  cameraType, false, -1, 0);
                        changed = true;
                    }
                } catch (NumberFormatException | IOException e) {
                    throw new UpdateException("invalid file");
                }
            }

            // When no line produced a row, the transaction is not committed and the existing
            // entries for the type stay.
            if (changed) {
                database.markUpdated(db, cameraType);
                db.setTransactionSuccessful();
            }
        } finally {
            // Runs on every path, so the transaction always ends and the database is always
            // closed.
            db.endTransaction();
            database.closeDatabase(db);
        }
    }

    /**
     * Follows the same steps as importPoints but also derives a speed from the name column and
     * stores it with each row.
     */
    private void importSpeedPoints() throws UpdateException {
        SQLiteDatabase db;

        try {
            db = database.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new UpdateException(e.getMessage());
        }

        db.beginTransaction();
        boolean changed = false;

        try {
            database.deleteEntries(db, cameraType, false);

            for (int i = 0; i < getUriCount(); i++) {
                InputStreamReader isr = openReader(i);
                if (isr == null) {
                    continue;
                }

                try (BufferedReader br = new BufferedReader(isr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() == 0) {
                            continue;
                        }
                        if (line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
                            continue;
                        }
                        String[] cols = line.split("	", -1);
                        if (cols.length != 8) {
                            throw new UpdateException("invalid file");
                        }
                        double dLon = Float.valueOf(cols[5].replace("\"", "").trim());
                        if (dLon > 180 || dLon < -180) {
                            throw new UpdateException("invalid file");
                        }
                        double dLat = Float.valueOf(cols[6].replace("\"", "").trim());
                        if (dLat > 90 || dLat < -90) {
                            throw new UpdateException("invalid file");
                        }
                        float lon = Float.valueOf(cols[5].replace("\"", "").trim());
                        float lat = Float.valueOf(cols[6].replace("\"", "").trim());
                        // the name column holds the speed as "N" or "prefix-N"; unparsable values give 0
                        String[] tmp = cols[0].replace("\"", "").split("-");
                        int velocity = 0;
                        switch (tmp.length) {
                            case 1:
                                try {
                                    velocity = Integer.parseInt(tmp[0].trim());
                                } catch (NumberFormatException ignored) {}
                                break;
                            case 2:
                                try {
                                    velocity = Integer.parseInt(tmp[1].trim());
                                } catch (NumberFormatException ignored) {}
                                break;
                        }
                        // Unlike the coordinates, a missing speed never fails the file, because
                        // any unparsable value leaves velocity at 0.
                        database.insertWithVelocity(db, lat, lon, velocity, cameraType, false, -1, 0);
                        changed = true;
                    }
                } catch (NumberFormatException | IOException e) {
                    throw new UpdateException("invalid file");
                }
            }

            if (changed) {
                database.markUpdated(db, cameraType);
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            database.closeDatabase(db);
        }
    }

    @Override
    public void execute() throws UpdateException {
        // Trap types not listed import nothing, yet source deletion still follows when requested.
        switch (this.cameraType) {
            case AUTOVELOX_FIXED:
            case AUTOVELOX_MOBILE:
            case BOX:
                importSpeedPoints();
                break;
            case OVERTAKING:
            case TRAFFIC_LIGHT:
            case TUTOR:
            case ZTL:
                importPoints();
                break;
        }
        // Reached only when the import returned without an exception. The result of delete is
        // ignored, and the first exception stops the remaining deletions and is only printed.
        if (deleteSources) {
            try {
                for(Uri uri : uris) {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(appContext, uri);
                    if (documentFile == null) {
                        continue;
                    }
                    documentFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
