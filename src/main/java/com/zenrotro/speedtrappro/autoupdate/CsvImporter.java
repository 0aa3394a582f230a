/*
 * Imports speed-trap points for one TrapType from comma-separated text files that are reached
 * through content URIs. execute picks a plain or a speed-carrying import based on the type. Both
 * imports delete the stored entries for that type and insert one row per accepted line from every
 * source, all inside one SQLite transaction. When deleteSources is set, the source documents are
 * deleted after the import returns.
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

public class CsvImporter implements UpdateTask {

    private TrapType cameraType;
    /**
     * Sources are read in list order, and the same list is used for deletion in execute.
     */
    private ArrayList<Uri> uris;
    private Context appContext;
    private ContentResolver resolver;
    private boolean deleteSources;
    private PoiDatabase database;

    public CsvImporter(PoiDatabase database, TrapType cameraType, Context appContext, boolean deleteSources, ArrayList<Uri> uris) {
        this.cameraType = cameraType;
        this.uris = uris;
        this.appContext = appContext;
        this.resolver = appContext.getContentResolver();
        this.deleteSources = deleteSources;
        this.database = database;
    }

    /**
     * Returns null when the provider gives no stream or the file is not found, and callers then
     * skip that source. The reader decodes with the platform default charset.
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
     * Replaces every stored entry of cameraType with the rows parsed from all sources, without a
     * velocity.
     */
    private void importPoints() throws UpdateException {
        SQLiteDatabase db;

        try {
            db = database.getWritableDatabase();
        } catch (Exception e) {
            throw new UpdateException(e.getMessage());
        }

        // The delete and all the inserts commit together. If an UpdateException escapes,
        // setTransactionSuccessful is never called, so endTransaction rolls back the delete as
        // well.
        db.beginTransaction();
        boolean changed = false;

        try {
            database.deleteEntries(db, cameraType, false);

            for (int i = 0; i < getUriCount(); i++) {
                InputStreamReader isr = openReader(i);

                // An unopenable source is skipped without an error. If every source is skipped,
                // changed stays false and the delete is rolled back.
                if (isr == null) {
                    continue;
                }

                try (BufferedReader br = new BufferedReader(isr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() == 0) {
                            continue;
                        }
                        // The header is skipped wherever it appears and in any letter case, so
                        // files that each carry their own header still import.
                        if (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION")) {
                            continue;
                        }
                        // The limit -1 keeps trailing empty fields, so "12.5,45.1,1,50,0," with
                        // its unused DIRECTION left empty still gives 6 columns.
                        String[] cols = line.split(",", -1);
                        if (cols.length != 6) {
                            throw new UpdateException("invalid file");
                        }
                        // X is checked as longitude and Y as latitude, so "200,45,…" fails with
                        // invalid file.
                        double dLon = Float.valueOf(cols[0]);
                        if (dLon > 180 || dLon < -180) {
                            throw new UpdateException("invalid file");
                        }
                        double dLat = Float.valueOf(cols[1]);
                        if (dLat > 90 || dLat < -90) {
                            throw new UpdateException("invalid file");
                        }
                        float lon = Float.valueOf(cols[0]);
                        float lat = Float.valueOf(cols[1]);
                        // A DIRTYPE outside 0..2, such as 3, drops the row silently instead of
                        // failing the file.
                        int dirType = Integer.valueOf(cols[4]);
                        if (dirType >= 0 && dirType <= 2) {
                            // With DIRTYPE 0 the direction stays -1 and column 5 is never parsed,
                            // so it may be empty.
                            int direction = -1;
                            if (dirType == 1 || dirType == 2) {
                                direction = Integer.valueOf(cols[5]);
                            }
                            database.insert(db, lat, lon, cameraType, false, direction, dirType);
                            changed = true;
                        }
                    }
                } catch (NumberFormatException | IOException e) {
                    throw new UpdateException("invalid file");
                }
            }

            // When no row was inserted, the transaction is not marked successful, so the entries
            // already stored for the type survive.
            if (changed) {
                database.markUpdated(db, cameraType);
                db.setTransactionSuccessful();
            }
        } finally {
            // Runs on success and failure alike, so the transaction is always ended and the
            // database is always closed.
            db.endTransaction();
            database.closeDatabase(db);
        }
    }

    /**
     * Follows the same steps as importPoints but also reads SPEED from column 3 and stores it with
     * each row.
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
                        if (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION")) {
                            continue;
                        }
                        String[] cols = line.split(",", -1);
                        if (cols.length != 6) {
                            throw new UpdateException("invalid file");
                        }
                        double dLon = Float.valueOf(cols[0]);
                        if (dLon > 180 || dLon < -180) {
                            throw new UpdateException("invalid file");
                        }
                        double dLat = Float.valueOf(cols[1]);
                        if (dLat > 90 || dLat < -90) {
                            throw new UpdateException("invalid file");
                        }
                        float lon = Float.valueOf(cols[0]);
                        float lat = Float.valueOf(cols[1]);
                        int velocity = 0;
                        try {
                            // Signs are dropped, so "-50" gives 50. An empty or non-numeric SPEED
                            // gives 0 and does not fail the file.
                            velocity = Math.abs(Integer.parseInt(cols[3]));
                        } catch (NumberFormatException ignored) {}
                        int dirType = Integer.valueOf(cols[4]);
                        if (dirType >= 0 && dirType <= 2) {
                            int direction = -1;
                            if (dirType == 1 || dirType == 2) {
                                direction = Integer.valueOf(cols[5]);
                            }
                            database.insertWithVelocity(db, lat, lon, velocity, cameraType, false, direction, dirType);
                            changed = true;
                        }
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
        // Trap types not listed here import nothing, but the source files are still deleted when
        // deleteSources is set.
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
        // Reached only when the import returned normally. The boolean result of delete is ignored,
        // and any exception stops the remaining deletions and is only printed.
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
