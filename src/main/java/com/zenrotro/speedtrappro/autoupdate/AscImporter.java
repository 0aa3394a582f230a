/*
 * Replaces all database entries of one trap category with points read from comma-separated text
 * files, which are opened in order through the content resolver. execute picks the parser by
 * category: speed-camera categories go through importSpeedLimits, which also reads a speed field,
 * while the other listed categories go through importCoordinates, which stores positions only.
 * Both parsers delete the category's entries and insert the new ones inside a single transaction.
 * That transaction is committed only when at least one row was inserted, so a bad line or an empty
 * input leaves the old entries in place. Source files are deleted afterwards when requested.
 */
package com.zenrotro.speedtrappro.autoupdate;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

/**
 * Import ASC files.
 * The existing PoiDatabase entries of the category specified are deleted first.
 */
public class AscImporter implements UpdateTask {
  private TrapType category;
  private boolean deleteSources;
  /**
   * Sources in the order they are imported; each index is opened by openReader.
   */
  private ArrayList<Uri> uris;
  private ContentResolver resolver;
  private Context context;
  private PoiDatabase database;

  public AscImporter(PoiDatabase database, TrapType category,
                     Context context, boolean deleteSources, ArrayList<Uri> uris) {
    this.category = category;
    this.deleteSources = deleteSources;
    this.uris = uris;
    this.context = context.getApplicationContext();
    this.resolver = context.getContentResolver();
    this.database = database;
  }

  /**
   * Opens the URI at the given index and returns null instead of throwing when it cannot be
   * opened, so the caller skips that source without failing the import.
   */
  private InputStreamReader openReader(int index) {
    try {
      InputStream inputStream = resolver.openInputStream(uris.get(index));
      if (inputStream == null) return null;
      return new InputStreamReader(inputStream);
    } catch (Exception ignored) {
      return null;
    }
  }

  private int getUriCount() {
    return uris.size();
  }

  /**
   * Reads each line as longitude, latitude and one or two more fields that are not stored; every
   * point is inserted under the same category with the same fixed trailing arguments.
   */
  private void importCoordinates() throws UpdateException {
    SQLiteDatabase db;
    try {
      db = database.getWritableDatabase();
    } catch (SQLiteException e) {
      throw new UpdateException(e.getMessage());
    }
    // Everything up to endTransaction runs in one transaction, so the delete below is undone
    // whenever the import throws or inserts nothing.
    db.beginTransaction();
    boolean changed = false;
    int count = 0;
    try {
      // Old entries of the category are cleared first; an empty or unreadable input still rolls
      // this back because changed stays false.
      database.deleteEntries(db, category, false);
      String line;
      while (count < getUriCount()) {
        InputStreamReader inputStreamReader = openReader(count);
        if (inputStreamReader != null) {
          try (BufferedReader bufferedReader =
                   new BufferedReader(inputStreamReader)) {
            while ((line = bufferedReader.readLine()) != null) {
              // Blank or whitespace-only lines are skipped rather than treated as errors.
              if (line.trim().length() != 0) {
                String[] items = line.split(",");
                // A line must split into exactly three or four fields: for example "12.5,41.9,50"
                // passes, while "12.5,41.9" throws.
                if (items.length == 4 || items.length == 3) {
                  // The first field is the longitude and must lie within -180..180; a non-numeric
                  // value throws NumberFormatException, which is turned into the same error below.
                  if (Float.valueOf(items[0].trim()) > 180 ||
                      Float.valueOf(items[0].trim()) < -180) {
                    throw new UpdateException("invalid file");
                  }
                  if (Float.valueOf(items[1].trim()) > 90 ||
                      Float.valueOf(items[1].trim()) < -90) {
                    throw new UpdateException("invalid file");
                  }
                  float longitude = Float.valueOf(items[0].trim());
                  float latitude = Float.valueOf(items[1].trim());
                  database.insert(db, latitude, longitude, category,
                      false, -1, 0);
                  changed = true;
                } else throw new UpdateException("invalid file");
              }
            }
          } catch (NumberFormatException | IOException e) {
            // Parse and read errors surface as the same generic invalid-file failure;
            // try-with-resources has already closed the reader by then.
            throw new UpdateException("invalid file");
          }
        }
        count++;
      }
      // Commits only when something was inserted; otherwise endTransaction rolls back the delete,
      // and the category keeps its old entries without being marked updated.
      if (changed) {
        database.markUpdated(db, category);
        db.setTransactionSuccessful();
      }
    } finally {
      // Runs on every path, including thrown exceptions, so the transaction always ends and the
      // database handle is released.
      db.endTransaction();
      database.closeDatabase(db);
    }
  }

  /**
   * Same flow as importCoordinates, but the third field is read as a speed and stored with the
   * point.
   */
  private void importSpeedLimits() throws UpdateException {
    SQLiteDatabase db;
    try {
      db = database.getWritableDatabase();
    } catch (SQLiteException e) {
      throw new UpdateException(e.getMessage());
    }
    db.beginTransaction();
    boolean changed = false;
    int count = 0;
    try {
      database.deleteEntries(db, category, false);
      String line;
      while (count < getUriCount()) {
        InputStreamReader inputStreamReader = openReader(count);
        if (inputStreamReader != null) {
          try (BufferedReader bufferedReader =
                   new BufferedReader(inputStreamReader)) {
            while ((line = bufferedReader.readLine()) != null) {
              if (line.trim().length() == 0) continue;
              String[] items = line.split(",");
              if (items.length != 4 && items.length != 3) {
                throw new UpdateException("invalid file");
              }
              if (Float.valueOf(items[0].trim()) > 180 ||
                  Float.valueOf(items[0].trim()) < -180) {
                throw new UpdateException("invalid file");
              }
              if (Float.valueOf(items[1].trim()) > 90 ||
                  Float.valueOf(items[1].trim()) < -90) {
                throw new UpdateException("invalid file");
              }
              float longitude = Float.valueOf(items[0].trim());
              float latitude = Float.valueOf(items[1].trim());
              // The speed field may be a single number or a range split on '-': "70" gives 70 and
              // "50-70" gives 70. A shape with three or more parts, or a non-numeric part, leaves
              // the speed at 0 instead of failing the line.
              String[] speedStrings = items[2].trim().split("-");
              int speed = 0;
              if (speedStrings.length == 1) {
                try {
                  speed = Integer.parseInt(speedStrings[0]);
                } catch (NumberFormatException ignored) {
                }
              } else if (speedStrings.length == 2) {
                try {
                  // range: use the second value
                  speed = Integer.parseInt(speedStrings[1]);
                } catch (NumberFormatException ignored) {
                }
              }
              database.insertWithVelocity(db, latitude, longitude, speed,
                  category, false, -1, 0);
              changed = true;
            }
          } catch (NumberFormatException | IOException e) {
            throw new UpdateException("invalid file");
          }
        }
        count++;
      }
      if (changed) {
        database.markUpdated(db, category);
        db.setTransactionSuccessful();
      }
    } finally {
      db.endTransaction();
      database.closeDatabase(db);
    }
  }

  /**
   * Parse the input files, replacing the entries of the category with each parsed entry.
   * If at least one entry was imported, the category is marked as updated.
   *
   * @throws UpdateException if any error in the file is found, or database access failed
   */
  @Override
  public void execute() throws UpdateException {
    // Categories outside both groups import nothing, and the source deletion below still runs for
    // them.
    switch (category) {
      case AUTOVELOX_FIXED:
      case AUTOVELOX_MOBILE:
      case BOX:
        importSpeedLimits();
        break;
      case OVERTAKING:
      case TRAFFIC_LIGHT:
      case TUTOR:
      case ZTL:
        importCoordinates();
      default:
        break;
    }
    // Reached only when the import did not throw, so the sources of a failed import are kept. A
    // failure while deleting stops the loop, leaving later files in place, and is only printed.
    if (deleteSources) {
      try {
        for (Uri uri : uris) {
          DocumentFile file =
              DocumentFile.fromSingleUri(context, uri);
          if (file == null) continue;
          file.delete();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
