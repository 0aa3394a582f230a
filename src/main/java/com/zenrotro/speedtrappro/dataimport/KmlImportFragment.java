/*
 * Imports point files, given as content Uris, into the POI database under one trap type, using a
 * retained fragment that runs an AsyncTask. newInstance packs the arguments, and onCreate unpacks
 * them and starts ImportTask. Its doInBackground parses every file once to count and range-check
 * the points, then hands off to importDetailedPoints or importSimplePoints, which parse again,
 * replace the type's stored entries and insert each point. Progress reaches the shared
 * progressDialog through publishProgress; onDetach dismisses the dialog, and the onAttach
 * overloads rebuild it from progressShown, messageRes and savedProgress. onImportResult reports
 * the count or the failure and, when asked, deletes the source files.
 */
package com.zenrotro.speedtrappro.dataimport;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.dialog.ProgressDialog;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import androidx.documentfile.provider.DocumentFile;
import poi.xml.parser.PointEntry;
import poi.xml.parser.PointList;
import poi.xml.parser.PointXmlHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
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

/**
 * Imports points from one or more KML files into the POI database for a single trap type, with a
 * progress dialog that survives detaching and reattaching. It can also act on the source files
 * after a successful import.
 */
public class KmlImportFragment extends Fragment {
	
	/**
	 * Application context taken in onCreate, so the background parse can reach a ContentResolver
	 * without holding the activity.
	 */
	private Context appContext = null;
	private ProgressDialog progressDialog;
	/**
	 * messageRes is the string shown in the dialog, kept so that a rebuilt dialog shows the same
	 * text; savedProgress is the percentage captured in onDetach and restored by createDialog.
	 */
	private int messageRes, savedProgress = 0;
            

	/**
	 * Index into TrapType.values() that selects the trap type whose entries the import replaces.
	 */
	private int position = - 1;		
	/**
	 * attached gates any UI work after the task ends; progressShown records that an import is
	 * running, so a reattach rebuilds the dialog.
	 */
	private boolean attached = false, progressShown;
	private boolean deleteAfter = false;
	private ArrayList<Uri> paths = new ArrayList<>();

	private PoiDatabase database = null;
	private CloseStreamTask closeStreamTask = new CloseStreamTask();
	private Handler handler = new Handler();
	/**
	 * Shared between the parse loops and CloseStreamTask, so the timeout can close whichever
	 * stream is currently being parsed.
	 */
	private InputStream inputStream;
	
	/**
	 * The keys "position", "delete" and "paths" must match the ones read back in onCreate; a null
	 * list is rejected here rather than failing later in the task.
	 */
	public static KmlImportFragment newInstance(int position, boolean deleteAfter, ArrayList<Uri> paths) {
		
		if (paths == null) {
			throw new RuntimeException("local and remote paths null");
		}
		
		KmlImportFragment importFragment = new KmlImportFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putBoolean("delete", deleteAfter);
		
		args.putParcelableArrayList("paths", paths);		
		importFragment.setArguments(args);
		
		return importFragment;
	}
	
	/**
	 * A result of -1 means failure, and any other value is the number of points inserted. Progress
	 * state is reset first, so a later attach does not bring back a dialog for a finished import.
	 * When the fragment is detached, no toast is shown and no files are deleted.
	 */
	private void onImportResult(Integer result){
		
		progressShown = false;
		savedProgress = 0;
		
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
					
		if (!attached) {		
			return;
		}

		if (result == -1) {	
			Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
		} else {
			
			Toast.makeText(getActivity(), result.toString() + " " + getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
			
			// Source files are handled only after a successful import, and the loop stops at the
			// first file whose delete() returns false.
			if (deleteAfter && paths != null) {
				try {
					for (int i = 0;i < paths.size(); i++) {
											
						// fromSingleUri can return null; such entries are skipped, neither deleted
						// nor treated as failures.
						DocumentFile file = DocumentFile.fromSingleUri(getActivity(), paths.get(i));
						if (file != null) {
							if (file.delete() == false) {
								Toast.makeText(getActivity(), getResources().getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
								return;
							}
						}						
						
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
				} 				
			} 
		} 	
	}
	
	/**
	 * Older platform callback. A dialog is rebuilt here only while an import is running, because
	 * onDetach dismissed the previous one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
	
		super.onAttach(activity);
		attached = true;
		if (progressShown) {
			this.progressDialog = createDialog();
			this.progressDialog.setMessage(getResources().getString(messageRes));
			this.progressDialog.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps this fragment, its running ImportTask and its fields alive
		// across activity recreation, so the import is started only once.
		setRetainInstance(true);
		
		// Without an activity there is no context or database to use, so nothing is imported.
		if (getActivity() == null){
			return;
		}
		
		appContext  = getActivity().getApplicationContext();
		
		database = SpeedTrapPro.fromContext(getActivity().getApplication()).getPoiDatabase();
				
		Bundle arguments = getArguments();
		
		position = arguments.getInt("position");
		paths = arguments.getParcelableArrayList("paths");
		deleteAfter = arguments.getBoolean("delete");
		messageRes = R.string.retraiving_data;
		
		// The dialog is built before the task starts, because onPreExecute shows it straight away.
		progressDialog = createDialog();
				
		new ImportTask(position).execute(paths);
		
	}
	
	/**
	 * The dialog belongs to the departing activity, so its progress is saved and it is dropped;
	 * onAttach creates a new one from savedProgress.
	 */
	@Override
	public void onDetach() {
		
		super.onDetach();
		if (progressDialog != null && progressDialog.isShowing()){
			savedProgress = progressDialog.getProgress();
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		attached = false;	
	}
		
	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);
		attached = true;
		// super calls the Activity overload too, which may have built the dialog already.
		if (progressShown && progressDialog == null) {
			progressDialog = createDialog();
			progressDialog.setMessage(getResources().getString(messageRes));
			progressDialog.show();
		}		
	}
	
	/**
	 * Assigns the field as well as returning it. The maximum is 100, so setProgress values are
	 * percentages, as computed in updateProgress.
	 */
	private ProgressDialog createDialog() {
			
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getResources().getString(R.string.please_wait));

		progressDialog.setIndeterminate(false);
		progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(savedProgress);
		progressDialog.setMax(100);
		
		return progressDialog;
	}
	
	// Keeps the parser from resolving external entities of the imported files.
	private static void disableExternalEntities(XMLReader xmlReader) {
		
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	// Closes the current input stream so that a parse taking too long is aborted.
	private class CloseStreamTask implements Runnable {

		@Override
		public void run() {
			
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * typeIndex selects the TrapType; totalItems is the point count from the first pass and is the
	 * denominator for the percentage.
	 */
	private class ImportTask extends AsyncTask<ArrayList<Uri>, Integer, Integer> {

		private int totalItems = 0, typeIndex;
		
		public ImportTask(int typeIndex) {			
			
			this.typeIndex = typeIndex;
		}
		
		@Override
		protected void onPreExecute() {
			
			showProgressDialog();
		}
		

		/**
		 * Expects exactly one list of Uris and returns -1 if more are passed. Every failure path
		 * returns -1.
		 */
		@Override
		@SafeVarargs
		protected final Integer doInBackground(ArrayList<Uri>... paths) {
			
			ArrayList<Uri> localPaths = paths[0];
			int loaded = 0;
			ContentResolver contentResolver = appContext.getContentResolver();
			List<PointList> pointLists = new LinkedList<>();
			
			if (paths.length > 1) {
				return -1;
			}
			
			final TrapType poiType = TrapType.values()[typeIndex];
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser;
			try {
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return -1;
			} catch (SAXException e) {
				e.printStackTrace();
				return -1;
			} 

			XMLReader xmlReader;
			try {
				xmlReader = parser.getXMLReader();
				
			} catch (SAXException e) {
				e.printStackTrace();
				return -1;
			}
			disableExternalEntities(xmlReader);

			// Two values mark the counting phase, and onProgressUpdate switches the dialog to the
			// retrieving message at zero.
			publishProgress(0, -1);
			
			// First pass: count the points and check their coordinates before touching the database
			for (int i = 0; i < localPaths.size(); i++) {
				try {
				
					PointList list = new PointList();				
					pointLists.add(list);
					PointXmlHandler handler = new PointXmlHandler(list);
										
					xmlReader.setContentHandler(handler);
										
					inputStream = contentResolver.openInputStream(localPaths.get(i));
					// The close is scheduled 60000 ms (60 s) ahead and cancelled once the parse
					// returns. If it fires first, the parse sees a closed stream and the
					// IOException branch returns -1.
					KmlImportFragment.this.handler.postDelayed(closeStreamTask, 60000);
					
					xmlReader.parse(new InputSource(inputStream));
					
					KmlImportFragment.this.handler.removeCallbacks(closeStreamTask);
					
					loaded += list.getCount();

				} catch (FileNotFoundException e) {
					System.out.println(e.toString());
					return -1;
				} catch (IOException e) {
					System.out.println(e.toString());
					return -1;
				} catch (SAXException e) {
					e.printStackTrace();
					return  -1;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}						
				
			for (PointList pList: pointLists) {
				
				for (PointEntry p : pList.getPoints()) {
					
					try {								
						float lat = p.getLatitude();
						float lon  = p.getLongitude();	
						
						// Latitude must lie in [-90, 90] and longitude in [-180, 180]; one point
						// outside these ranges fails the whole import before the database is
						// touched.
						if (lon > 180.0 || lon < -180.0 || 
							lat > 90.0 || lat < -90.0) {
							return -1;
						}								
						
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return -1;
					}	
				}
			}
			
			// Files that parse but hold no points count as a failure. This also keeps totalItems
			// above zero for the percentage.
			if (loaded == 0) {
				return -1;
			}
			
			totalItems = loaded;
			
			// The three camera types carry a speed value and use importDetailedPoints. TUTOR,
			// OVERTAKING and ZTL fall through to TRAFFIC_LIGHT and use importSimplePoints.
			switch (poiType) {
			case BOX:
			case AUTOVELOX_FIXED:
			case AUTOVELOX_MOBILE:
				loaded = importDetailedPoints(localPaths, poiType);
				break;
			case TUTOR:
				
			case OVERTAKING:
				
			case ZTL:
				
			case TRAFFIC_LIGHT:
				loaded = importSimplePoints(localPaths, poiType);
				break;
			default:
				break;
			}
			
			return loaded;
		}

		/**
		 * Parses every file a second time, because the first-pass lists are local to
		 * doInBackground. It then inserts each point with its velocity. The database is closed on
		 * every return path, success or failure.
		 */
		private Integer importDetailedPoints(ArrayList<Uri> localPaths, TrapType poiType) {
			
			int loaded = 0;
			List<PointList> pointLists = new LinkedList<>();
			
			ContentResolver contentResolver = appContext.getContentResolver();

			SQLiteDatabase db;
			try {
				db = database.getWritableDatabase();
			} catch (SQLiteException e) {
				return -1;
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser;
			try {
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				database.closeDatabase(db);
				return -1;
			} catch (SAXException e) {
				database.closeDatabase(db);
				return -1;
			} 

			XMLReader xmlReader;
			try {
				xmlReader = parser.getXMLReader();				
			} catch (SAXException e) {
				database.closeDatabase(db);
				return -1;
			} 
			disableExternalEntities(xmlReader);

			for (int i = 0; i < localPaths.size(); i++) {
				try {
				
					PointList list = new PointList();				
					pointLists.add(list);
					PointXmlHandler handler = new PointXmlHandler(list);
										
					xmlReader.setContentHandler(handler);
										
					inputStream = contentResolver.openInputStream(localPaths.get(i));
					KmlImportFragment.this.handler.postDelayed(closeStreamTask, 60000);
					
					xmlReader.parse(new InputSource(inputStream));
					
					KmlImportFragment.this.handler.removeCallbacks(closeStreamTask);
					inputStream.close();
										
				} catch (FileNotFoundException e) {	
					database.closeDatabase(db);
					return -1;
				} catch (IOException e) {
					database.closeDatabase(db);
					return -1;
				} catch (SAXException e) {
					database.closeDatabase(db);
					return  -1;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}						

			// Existing entries of this type are removed once the second parse of every file has
			// succeeded, so the import replaces them rather than adding to them, and a failed
			// parse leaves them in place.
			database.deleteEntries(db, poiType, false);
			database.markUpdated(db, poiType);

			for (PointList pList: pointLists) {
				
				for (PointEntry p : pList.getPoints()) {
					
					try {								
						float lat = p.getLatitude();
						float lon  = p.getLongitude();	
						int velocity = p.getVelocity();
						
						database.insertWithVelocity(db, lat, lon, velocity, poiType, false, -1, 0);
						
						loaded++;
						// A single value means an inserted-point count, which onProgressUpdate
						// turns into a percentage of totalItems.
						publishProgress(loaded);
						
					} catch (NumberFormatException e) {
						database.closeDatabase(db);
						return -1;
					}	
				}
			}
			
			database.closeDatabase(db);
			return loaded;
		}

		/**
		 * Same flow as importDetailedPoints, but points are stored with insert and no velocity.
		 */
		private Integer importSimplePoints(ArrayList<Uri> localPaths, TrapType poiType) {
			
			int loaded = 0;
			List<PointList> pointLists = new LinkedList<>();
			
			ContentResolver contentResolver = appContext.getContentResolver();

			
			SQLiteDatabase db;
			try {
				db = database.getWritableDatabase();
			} catch (SQLiteException e) {
				return -1;
			}
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser;
			try {
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				database.closeDatabase(db);
				return -1;
			} catch (SAXException e) {
				database.closeDatabase(db);
				return -1;
			} 

			XMLReader xmlReader;
			try {
				xmlReader = parser.getXMLReader();				
			} catch (SAXException e) {
				database.closeDatabase(db);
				return -1;
			} 
			disableExternalEntities(xmlReader);

			for (int i = 0; i < localPaths.size(); i++) {
				try {
				
					PointList list = new PointList();				
					pointLists.add(list);
					PointXmlHandler handler = new PointXmlHandler(list);
										
					xmlReader.setContentHandler(handler);
										
					inputStream = contentResolver.openInputStream(localPaths.get(i));
					KmlImportFragment.this.handler.postDelayed(closeStreamTask, 60000);
					
					xmlReader.parse(new InputSource(inputStream));
					
					KmlImportFragment.this.handler.removeCallbacks(closeStreamTask);
					inputStream.close();
										
				} catch (FileNotFoundException e) {	
					database.closeDatabase(db);
					return -1;
				} catch (IOException e) {
					database.closeDatabase(db);
					return -1;
				} catch (SAXException e) {
					database.closeDatabase(db);
					return  -1;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}						

			// Replacement happens only after every file has parsed again, so a failed parse leaves
			// the stored entries of this type untouched.
			database.deleteEntries(db, poiType, false);
			database.markUpdated(db, poiType);

			for (PointList pList: pointLists) {
				
				for (PointEntry p : pList.getPoints()) {
					
					try {								
						float lat = p.getLatitude();
						float lon  = p.getLongitude();	
						
						database.insert(db, lat, lon, poiType, false, -1, 0);
						
						loaded++;
						publishProgress(loaded);
						
					} catch (NumberFormatException e) {
						database.closeDatabase(db);
						return -1;
					}	
				}
			}
			
			database.closeDatabase(db);
			return loaded;
		}

		/**
		 * Tells the two phases apart by argument count: two values from the counting pass, one
		 * value from an insert loop.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
						
			if (progress.length == 2) {
				
				KmlImportFragment.this.showRetrievingProgress();
			} else {
				KmlImportFragment.this.updateProgress(progress[0].longValue(), (long)totalItems);
				
			}
		}
		
		@Override
        protected void onPostExecute (Integer result) {	
            
			KmlImportFragment.this.onImportResult(result);			
        }
		
		/**
		 * A cancelled task is reported as a failure, so the dialog is still dismissed and
		 * progressShown is cleared.
		 */
		@Override
		protected void onCancelled(Integer result) {
			
			KmlImportFragment.this.onImportResult(-1);		
		}		
	}
	
	/**
	 * Sets progressShown even when there is no dialog, so an attach that happens later still shows
	 * one.
	 */
	private void showProgressDialog(){
		
		progressShown = true;
		
		if (progressDialog != null) {
		
			progressDialog.setMessage(getResources().getString(messageRes));
			progressDialog.show();
		}	
	}
	
	/**
	 * Stores the message in messageRes as well as showing it, so a dialog rebuilt after reattach
	 * carries the same text.
	 */
	private void showRetrievingProgress() {
		
		if (progressDialog != null) {
			
			progressDialog.setProgress(0);
			
			messageRes = R.string.retraiving_data;
			progressDialog.setMessage(getResources().getString(messageRes));
		}
	}
		
	/**
	 * Converts a count to a percentage of the 100 maximum; for example, 30 of 120 gives 30 × 100 /
	 * 120 = 25. Callers pass totalItems only after it has been checked to be above zero.
	 */
	private void updateProgress(Long imported, Long total) {
		
		if (progressDialog != null) {
			
			double proportion = ((double) imported) * 100.;
			proportion /= ((double) total);
						
			progressDialog.setProgress((int) proportion);
		}		
	}
}
