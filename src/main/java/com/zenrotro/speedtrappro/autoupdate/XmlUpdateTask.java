/*
 * Replaces all stored points of one trap category with points parsed from one or more XML
 * documents, then optionally deletes those documents. execute picks a plain or a speed-aware
 * importer by category. Each importer opens one transaction, clears the category and parses every
 * URI into its own PointList with a shared SAX reader before any row is inserted. It then
 * validates and inserts each parsed entry in source order. The transaction is marked successful
 * only when at least one row was inserted and nothing threw, so a bad file or empty input leaves
 * the earlier points in place.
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
import poi.xml.parser.PointEntry;
import poi.xml.parser.PointList;
import poi.xml.parser.PointXmlHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlUpdateTask implements UpdateTask {
	private TrapType category;

    private Context context;
    private ContentResolver resolver;
    private ArrayList<Uri> uris;

    private PoiDatabase dbHelper;

	/**
	 * When true, execute deletes the source documents after an import that did not throw.
	 */
	private boolean deleteSources;

    public XmlUpdateTask(PoiDatabase dbHelper, TrapType category, Context context,
                         boolean deleteSources, ArrayList<Uri> uris) {
        this.category       = category;
        this.uris           = uris;
        // The application context is kept for DocumentFile deletion, and the resolver comes from
        // the context passed in.
        this.context        = context.getApplicationContext();
        this.resolver       = context.getContentResolver();
        this.deleteSources  = deleteSources;
        this.dbHelper       = dbHelper;
    }

    private int getUriCount() {
        return uris.size();
    }

    /**
     * Inserts every parsed point without speed and with the flag argument always false; any
     * velocity the entries carry is ignored here.
     */
    private void importXml() throws UpdateException {
		boolean changed = false;
		List<PointList> pointLists = new LinkedList<>();
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new UpdateException(e.getMessage());
		}
		// The deletion and all inserts share this transaction, so every UpdateException below
		// rolls back both in the finally block.
		db.beginTransaction();
		try {
			dbHelper.deleteEntries(db, category, false);
			// Parser creation failures are reported with the same "invalid file" message as bad
			// input.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser;
			try {
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException | SAXException e) {
				e.printStackTrace();
				throw new UpdateException("invalid file");
			}
			XMLReader xmlReader;
			try {
				xmlReader = parser.getXMLReader();
			} catch (SAXException e) {
				e.printStackTrace();
				throw new UpdateException("invalid file");
			}
			// Turning off external general and parameter entities keeps parsing confined to the
			// document itself. A parser that rejects these features is used as it is.
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// feature not supported by this parser
			}
            // One reader is reused for every source, with a fresh handler and PointList for each.
            // An open or parse failure on any source aborts before anything is inserted.
            for (int id = 0; (id < getUriCount()); id++) {
                PointList pointList = new PointList();
                pointLists.add(pointList);
                xmlReader.setContentHandler(new PointXmlHandler(pointList));
                try (InputStream in = resolver.openInputStream(uris.get(id))) {
                    xmlReader.parse(new InputSource(in));
                } catch (Exception e) {
                    throw new UpdateException("invalid file");
                }
            }
			// Insertion starts only after all sources have parsed, so a malformed later file
			// cannot leave earlier files half imported.
			for (PointList pointList : pointLists) {
				List<PointEntry> entries = pointList.getPoints();
				for (PointEntry entry : entries) {
					try {
						float latitude = entry.getLatitude();
						float longitude = entry.getLongitude();
						// Longitude must lie in [-180, 180] and latitude in [-90, 90]; one
						// out-of-range entry aborts the import and rolls back the deletion.
						if ((longitude > 180.0d) || (longitude < -180.0d)) {
                            throw new UpdateException("invalid file");
						}
						if ((latitude > 90.0d) || (latitude < -90.0d)) {
                            throw new UpdateException("invalid file");
						}
						dbHelper.insert(db, latitude, longitude, category, false, -1, 0);
						changed = true;
					} catch (NumberFormatException e) {
						throw new UpdateException("invalid file");
					}
				}
			}
			// With no entries in any source, nothing is committed and the category keeps its old
			// points and update mark.
			if (changed) {
				dbHelper.markUpdated(db, category);
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			dbHelper.closeDatabase(db);
		}
	}

    /**
     * Same flow as importXml, but each entry's velocity is stored through insertWithVelocity,
     * again with the flag argument false.
     */
    private void importXmlWithSpeed() throws UpdateException {
        boolean changed = false;
        List<PointList> pointLists = new LinkedList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new UpdateException(e.getMessage());
        }
        db.beginTransaction();
        try {
            dbHelper.deleteEntries(db, category, false);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser;
            try {
                parser = factory.newSAXParser();
            } catch (ParserConfigurationException | SAXException e) {
                e.printStackTrace();
                throw new UpdateException("invalid file");
            }
            XMLReader xmlReader;
            try {
                xmlReader = parser.getXMLReader();
            } catch (SAXException e) {
                e.printStackTrace();
                throw new UpdateException("invalid file");
            }
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }
            for (int id = 0; (id < getUriCount()); id++) {
                PointList pointList = new PointList();
                pointLists.add(pointList);
                xmlReader.setContentHandler(new PointXmlHandler(pointList));
                try (InputStream in = resolver.openInputStream(uris.get(id))) {
                    xmlReader.parse(new InputSource(in));
                } catch (Exception e) {
                    throw new UpdateException("invalid file");
                }
            }
            for (PointList pointList : pointLists) {
                List<PointEntry> entries = pointList.getPoints();
                for (PointEntry entry : entries) {
                    try {
                        float latitude = entry.getLatitude();
                        float longitude = entry.getLongitude();
                        if ((longitude > 180.0d) || (longitude < -180.0d)) {
                            throw new UpdateException("invalid file");
                        }
                        if ((latitude > 90.0d) || (latitude < -90.0d)) {
                            throw new UpdateException("invalid file");
                        }
                        // The speed is passed through exactly as the entry returns it, with no
                        // sign or range check here.
                        int speed = entry.getVelocity();
                        dbHelper.insertWithVelocity(db, latitude, longitude, speed, category, false, -1, 0);
                        changed = true;
                    } catch (NumberFormatException e) {
                        throw new UpdateException("invalid file");
                    }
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
		// Camera-like categories need speeds, so they use importXmlWithSpeed; the other four
		// listed use importXml. A category not listed imports nothing, yet its sources are still
		// deleted when requested.
		switch (category) {
		case TRAFFIC_LIGHT:
		case OVERTAKING:
		case TUTOR:
		case ZTL:
            importXml();
			break;
        case AUTOVELOX_FIXED:
        case AUTOVELOX_MOBILE:
        case BOX:
            importXmlWithSpeed();
            break;
		}
		// This is reached only after a normal return from the import. The first deletion error
		// stops the rest and is only logged.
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
