/*
 * Imports a list of comma-separated trap files in the background and reports how many records were
 * stored. The task first reads every file to check it and count its records, then hands the files
 * to one of two database writers, picked by the trap type. Progress moves from the worker to the
 * dialog through publishProgress, and all results end in onImportFinished. The retained fragment
 * keeps the task, the progress and the message across activity recreation, and the attach and
 * detach callbacks rebuild or drop the dialog for each new activity.
 */
package com.zenrotro.speedtrappro.dataimport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.dialog.ProgressDialog;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Retained fragment that runs one .txt import in the background and keeps its progress dialog
 * across activity recreation. The dialog is rebuilt on each attach while dialogPending is true.
 */
public class DataImportFragment extends Fragment 
{ 
	/**
	 * Exists only while an activity is attached: onDetach drops it, and onAttach rebuilds it if
	 * the import is still running.
	 */
	private ProgressDialog progressDialog;
	private Context appContext;
	private PoiDatabase database;
	/**
	 * Used as an index into TrapType.values(), so it must be a valid ordinal or the worker throws.
	 */
	private int position;
	/**
	 * Percent value carried over from a dismissed dialog to the next one that createDialog builds.
	 */
	private int savedProgress;
	/**
	 * Set in onPreExecute and cleared in onImportFinished; while it is true, each attach shows a
	 * new dialog.
	 */
	private boolean dialogPending;
	/**
	 * Tells onImportFinished whether there is an activity to show toasts on and to resolve files
	 * against.
	 */
	private boolean attached;
	private boolean deleteAfter;
	/**
	 * String resource for the dialog text, kept so that a rebuilt dialog shows the same stage.
	 */
	private int messageRes;
	private ArrayList<Uri> paths;
	
	/**
	 * dialogPending and messageRes keep their default false and 0 until onPreExecute and onCreate
	 * set them.
	 */
	public DataImportFragment() {
		super();
		this.appContext = null;
		this.database = null;
		this.position = -1;
		this.savedProgress = 0;
		this.attached = false;
		this.deleteAfter = false;
		this.paths = new ArrayList<Uri>();
	}
	/**
	 * Builds a non-cancelable horizontal dialog on the current activity, with a range of 0 to 100,
	 * starting at savedProgress so a rebuilt dialog resumes where the old one stopped.
	 */
	private ProgressDialog createDialog ()
	{
		progressDialog = new ProgressDialog(this.getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setTitle(this.getResources().getString(R.string.please_wait));	
		progressDialog.setIndeterminate(false);
		progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(savedProgress);
		progressDialog.setMax(100);

		return progressDialog;
	}
	/**
	 * Packs the arguments into a Bundle so onCreate can read them; a null list is rejected at once
	 * instead of failing later in the worker.
	 */
	public static DataImportFragment newInstance(int position, boolean delete, ArrayList<Uri> paths)
	{
		if (paths == null)
			throw new RuntimeException ("paths null");
		
		DataImportFragment thisFragment = new DataImportFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putBoolean("delete", delete);
		args.putParcelableArrayList("paths", paths);
		thisFragment.setArguments(args);
		return thisFragment;
	}
	/**
	 * Receives -1 for any failure or cancel, otherwise the record count. The dialog state is
	 * cleared first, so it is never shown again even if no activity is attached.
	 */
	private void onImportFinished(Integer result)
	{				
		dialogPending = false;
		savedProgress = 0;
		
		if ((progressDialog != null) && (progressDialog.isShowing()))
			progressDialog.dismiss();
		
		// Without an activity, the result toast and the file deletion are both skipped, and the
		// result is dropped.
		if (attached == false)
			return;
		
		if (result == -1)
			Toast.makeText(this.getActivity(), this.getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
		else
		{
			Toast.makeText(this.getActivity(), result.toString() + " " + this.getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
			if ((deleteAfter == true) && (paths != null))
			{
				try
				{	
					// Deletes the source files in order and stops at the first one that cannot be
					// deleted, so files after it remain.
					for (int i = 0; i < paths.size(); i++)
					{
						DocumentFile file = DocumentFile.fromSingleUri(this.getActivity(), paths.get(i));
						if (file != null)
						{
							if (file.delete() == false) 
							{
								Toast.makeText(this.getActivity(), this.getResources().getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this.getActivity(), this.getResources().getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
				}
			}
				
		}
			
	}
	/**
	 * Marks the import as running before showing the dialog, so an activity that attaches later
	 * can rebuild it.
	 */
	private void showDialog()
	{
		dialogPending = true;
		if (progressDialog != null) 
		{
			progressDialog.setMessage(this.getResources().getString(this.messageRes));
			progressDialog.show();
		}

	}
	/**
	 * Switches the dialog to the retrieving stage; storing messageRes here lets a rebuilt dialog
	 * show the same text.
	 */
	private void showRetrieving()
	{
		if (progressDialog != null)
		{
			progressDialog.setProgress(0);
			messageRes = R.string.retraiving_data;
			progressDialog.setMessage(this.getResources().getString(this.messageRes));
		}
	}
	/**
	 * Works in double precision, then truncates: 25 of 200 records gives 100 * 25.0 / 200 = 12.5,
	 * shown as 12.
	 */
	private void updateProgress(Long current, Long total)
	{
		if (progressDialog != null)
			progressDialog.setProgress((int)(100 * current.doubleValue() / total.longValue()));
	}
	/**
	 * Inner class, so it reads the fragment's fields and calls its dialog methods from the
	 * UI-thread callbacks.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ImportTask extends AsyncTask<ArrayList<Uri>, Integer, Integer> 
	{
		/**
		 * Ordinal of the TrapType being imported.
		 */
		private int typeIndex;
		/**
		 * Record count from the validation pass, used as the denominator for progress percentages.
		 */
		private int savedTotal;

		public ImportTask(int index)
		{
			super();
			savedTotal = 0;
			this.typeIndex = index;
		}	
		/**
		 * Returns -1 on any failure before the writers run, so nothing has been deleted or written
		 * at that point.
		 */
		@SafeVarargs 
		@Override
		protected final Integer doInBackground(ArrayList<Uri>... params) 
		{ 
			ArrayList<Uri> list = params[0];
			
			ContentResolver resolver = appContext.getContentResolver();
			LineReadTask reader = new LineReadTask();
			InputStream inputStream; 
			BufferedReader buffReader = null;
			int importedRecords = 0;

			// Only a single list argument is accepted.
			if (params.length > 1)
				return -1;
			
			TrapType type = TrapType.values()[typeIndex];
			
			// The two-value form is the signal that onProgressUpdate turns into the retrieving
			// stage.
			publishProgress(0, -1);
			
			// One worker thread runs each line read, so every read can be bounded by a timeout.
			ExecutorService service = Executors.newSingleThreadExecutor();
			
			// First pass: validate every file and count the records to import
			for (int c = 0; c < list.size(); c++)
			{
				try
				{
					inputStream = resolver.openInputStream(list.get(c));
                    if (inputStream == null) {
                       service.shutdownNow();
                       return -1;
                    }

					buffReader = new BufferedReader(new InputStreamReader(inputStream));
					reader.setReader(buffReader);
					String line;
					// The next read is submitted before the current line is handled, so reading
					// the next line overlaps with parsing this one; the loop ends when the read
					// returns null.
					Future<String> fut = service.submit(reader);
					// A read that takes longer than 10 units of LineReadTask.TIMEOUT_UNIT raises
					// TimeoutException, and the import fails.
					while ((line = fut.get(10, LineReadTask.TIMEOUT_UNIT)) != null) 
					{
						fut = service.submit(reader);
						if (line.trim().length() == 0)
							continue;
						// The header row is matched without regard to case and may appear in any
						// file.
						if (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION"))
							continue;
					
						// The limit -1 keeps trailing empty fields, such as an unused DIRECTION.
						String[] tokens = line.split(",", -1);
				
						// A line such as "12.5,41.9,1,50,0," splits into six fields here because
						// of the -1 limit; any other count rejects the whole import.
						if (tokens.length != 6)
						{
							service.shutdownNow();
							return -1;
						}
				
						float lon = Float.valueOf(tokens[0]);
					
						if (lon > 180.0f || lon < -180.0f)
						{
							service.shutdownNow();
							return -1;
						}
					
						float lat = Float.valueOf(tokens[1]);
						if (lat > 90.0f || lat < -90.0f)
						{
							service.shutdownNow();
							return -1;
						}
				
						importedRecords++;
					
					}
				   
				} catch (NumberFormatException exc) {
			    	   service.shutdownNow();
			    	   System.out.println(exc.toString());
	                   return -1;
			    } catch (FileNotFoundException exc) {
			    	   service.shutdownNow();
			    	   System.out.println(exc.toString());
			    	   return -1;
			    } catch (InterruptedException exc) {
			    	   service.shutdownNow();
			    	   System.out.println(exc.toString());
			    	   return -1;
			    } catch (ExecutionException exc) {
			    	   service.shutdownNow();
			    	   System.out.println(exc.toString());
			    	   return -1;
			    } catch (TimeoutException e) {
			    	   service.shutdownNow();
			    	   System.out.println(e.toString());
			    	   return -1;
			    } finally {
			    	if (buffReader != null) {
		              try {
	                     buffReader.close();
	                  } catch (IOException exc) {
	                     System.out.println(exc.toString());
	                  }
	               }
			   }
			}
			service.shutdownNow();
			// Files that hold only blank or header lines count as a failure.
			if (importedRecords == 0)
				return -1;
			
			// Counts every valid line, while the writers publish progress only for lines they
			// insert.
			savedTotal = importedRecords;
			
			// The types in the first group store a speed field; the second group ignores it. Any
			// other type falls to default, so the validated count is returned and no rows are
			// written.
			switch (type)
		    {
		    	case AUTOVELOX_FIXED:
		    	case AUTOVELOX_MOBILE:
		    	case BOX:
		    		importedRecords = importRecordsWithSpeed(list, type);
		    		break;
		    	
		    	case OVERTAKING:
		    	case TRAFFIC_LIGHT:
		    	case ZTL:
		    	case TUTOR:
		    		importedRecords = importRecordsSimple(list, type);
		    		break;
		    		
		    	default:
		    		break;
		    }
			
			return importedRecords;
		}
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Only the two-value call from doInBackground has length 2; the writers publish one
			// value, the running count.
			if (values.length == 2)
			   showRetrieving(); 
			else
			   updateProgress((long) values[0], (long) savedTotal);
		}	
		/**
		 * A cancelled task is reported to the user as a failed load.
		 */
		@Override
		protected void onCancelled(Integer result)
		{
			onImportFinished(-1);
		}
		@Override
		protected void onPostExecute(Integer result) 
		{
			onImportFinished(result);
		}
		@Override
		protected void onPreExecute()
		{
			showDialog();
		}
		/**
		 * Replaces every stored entry of the given type with the rows from the files, inside one
		 * transaction.
		 */
		private Integer importRecordsSimple (ArrayList<Uri> list, TrapType type)
		{
			ContentResolver resolver = appContext.getContentResolver();
			
			SQLiteDatabase writableDb;
			LineReadTask reader = new LineReadTask();
			InputStream inputStream; 
			BufferedReader buffReader = null;
			int importedRecords = 0;
			try 
			{
				// If the database cannot be opened, the method returns before the transaction
				// starts, so the existing entries remain.
				writableDb = database.getWritableDatabase();
		    } catch (SQLiteException e) {
			    return -1;
	    	}
			
			// Existing entries of this type are removed before inserting, in one transaction with
			// the inserts: a failure after this point returns -1, and closeDatabase rolls it back.
			writableDb.beginTransaction();
			database.deleteEntries(writableDb, type, false); 
			database.markUpdated(writableDb, type);
			ExecutorService service = Executors.newSingleThreadExecutor();
			
			for (int c = 0; c < list.size(); c++)
			{
				try
				{
					inputStream = resolver.openInputStream(list.get(c));
                    if (inputStream == null) {
                       service.shutdownNow();
                       database.closeDatabase(writableDb);
                       return -1;
                    }

					buffReader = new BufferedReader(new InputStreamReader(inputStream));
					reader.setReader(buffReader);
					String line;
					Future<String> fut = service.submit(reader);
					while ((line = fut.get(10, LineReadTask.TIMEOUT_UNIT)) != null) 
					{
						fut = service.submit(reader);
						if (line.trim().length() == 0)
							continue;
						if (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION"))
							continue;
					
						// Without a limit, trailing empty fields are dropped, which is harmless
						// because field 5 is read only for direction types 1 and 2.
						String[] tokens = line.split(",");
				
						float lon = Float.valueOf(tokens[0]);
						float lat = Float.valueOf(tokens[1]);
					
						int dirType = Integer.valueOf(tokens[4]);
					
						// Lines whose direction type is outside 0 to 2 are skipped silently and
						// are not counted.
						if (dirType >= 0 && dirType <= 2)
						{
							// Only direction types 1 and 2 carry a bearing
							int bearing = -1;
							if (dirType == 1 || dirType == 2)
								bearing = Integer.valueOf(tokens[5]);
								
							// The flag given to insert depends on whether field 2 is exactly the
							// string "99".
							if (tokens[2].equals("99"))	
								database.insert(writableDb, lat, lon, type, true, bearing, dirType);
							else
								database.insert(writableDb, lat, lon, type, false, bearing, dirType);
							importedRecords++;
					
						  // Published after each insert; with savedTotal at 200, the 50th insert
						  // shows 25.
						  publishProgress(importedRecords);
						}
				   }
				   
				} catch (NumberFormatException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
	                return -1;
			    } catch (FileNotFoundException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			    	return -1;
			    } catch (InterruptedException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			       return -1;
		        } catch (ExecutionException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			       return -1;
		        } catch (TimeoutException e) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			       return -1;
		        } finally {
				   if (buffReader != null) {
					   try {
				           buffReader.close();
			           } catch (IOException ignore) {
			           }
		           }
		        }
			}
			
			// The transaction is committed only after all files have been read without error.
			service.shutdownNow();
			writableDb.setTransactionSuccessful();
			database.closeDatabase(writableDb);
			return importedRecords;
		}
		/**
		 * Works like importRecordsSimple, but also stores field 3 as the speed for each row.
		 */
		private Integer importRecordsWithSpeed (ArrayList<Uri> list, TrapType type)
		{
			ContentResolver resolver = appContext.getContentResolver();
			
			SQLiteDatabase writableDb;
			LineReadTask reader = new LineReadTask();
			InputStream inputStream; 
			BufferedReader buffReader = null;
			int importedRecords = 0;
			try 
			{
			   writableDb = database.getWritableDatabase();
			} catch (SQLiteException e) {
			   return -1;
			}
			
			writableDb.beginTransaction();
			database.deleteEntries(writableDb, type, false); 
			database.markUpdated(writableDb, type);
			ExecutorService service = Executors.newSingleThreadExecutor();
			
			for (int c = 0; c < list.size(); c++)
			{
				try
				{
					inputStream = resolver.openInputStream(list.get(c));
                    if (inputStream == null) {
                       service.shutdownNow();
                       database.closeDatabase(writableDb);
                       return -1;
                    }
				
					buffReader = new BufferedReader(new InputStreamReader(inputStream));
					reader.setReader(buffReader);
					String line;
					Future<String> fut = service.submit(reader);
					while ((line = fut.get(10, LineReadTask.TIMEOUT_UNIT)) != null) 
					{
						fut = service.submit(reader);
						if (line.trim().length() == 0)
							continue;
						if (line.equalsIgnoreCase("X,Y,TYPE,SPEED,DIRTYPE,DIRECTION"))
							continue;
					
						String[] tokens = line.split(",");
				
						float lon = Float.valueOf(tokens[0]);
						float lat = Float.valueOf(tokens[1]);
					
						// An unparsable speed is stored as 0
						int vel = 0;
						try {
							// Signs are dropped, so "-50" is stored as 50, and a value such as
							// "50.5" fails to parse and is stored as 0.
							vel = Math.abs(Integer.parseInt(tokens[3]));
						} catch (NumberFormatException exc) {
	                        vel = 0;
						}
						int dirType = Integer.valueOf(tokens[4]);
					
						if (dirType >= 0 && dirType <= 2)
						{
							// Only direction types 1 and 2 carry a bearing
							int bearing = -1;
							if (dirType == 1 || dirType == 2)
								bearing = Integer.valueOf(tokens[5]);
								
							if (tokens[2].equals("99"))	
								database.insertWithVelocity(writableDb, lat, lon, vel, type, true, bearing, dirType);
							else
								database.insertWithVelocity(writableDb, lat, lon, vel, type, false, bearing, dirType);
							importedRecords++;
					
							publishProgress(importedRecords);
						}
				   }
				   
				} catch (NumberFormatException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
	                return -1;
			    } catch (FileNotFoundException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			    	return -1;
			    } catch (InterruptedException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			       return -1;
		        } catch (ExecutionException exc) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			       return -1;
		        } catch (TimeoutException e) {
			       service.shutdownNow();
			       database.closeDatabase(writableDb);
			       return -1;
		        } finally {
			       if (buffReader != null) {
			    	   try {
				          buffReader.close();
			           } catch (IOException ignore) {
			           }
		           }
		        }
			}
			
			service.shutdownNow();
			writableDb.setTransactionSuccessful();
			database.closeDatabase(writableDb);
			return importedRecords;
		}
	}
	/**
	 * Runs again for each new activity of the retained fragment; if the import is still running,
	 * it builds a fresh dialog for that activity.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		attached = true;
		if (dialogPending) 
		{
			progressDialog = createDialog();
			progressDialog.setMessage(this.getResources().getString(this.messageRes));
			progressDialog.show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps this instance and its running task alive across configuration changes, so onCreate
		// runs only once per import.
		this.setRetainInstance(true);
       	// With no activity, setup stops here and the import never starts.
       	if (this.getActivity() == null)
       		return;
       	
        appContext = this.getActivity().getApplicationContext();
	   
        database = SpeedTrapPro.fromContext(this.getActivity().getApplication()).getPoiDatabase();
	   
        position = this.getArguments().getInt("position");
        paths = this.getArguments().getParcelableArrayList("paths");	    
        deleteAfter = this.getArguments().getBoolean("delete");
	 
        messageRes = R.string.retraiving_data;
	   
        // The dialog is built here, but it is shown only when onPreExecute calls showDialog.
        progressDialog = createDialog();
	    
        new ImportTask(position).execute(paths);
	}
	/**
	 * Saves the current percentage and releases the dialog tied to the departing activity, but
	 * only when the dialog is showing.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		
		if ((progressDialog != null) && (progressDialog.isShowing()))
		{
			savedProgress = progressDialog.getProgress();
            progressDialog.dismiss();
            progressDialog = null;
		}
		attached = false;
	}
	
	/**
	 * Same as the Activity overload, for the Context form of the callback. The platform's Context
	 * callback calls the Activity overload too, so the dialog is built only if that one built none.
	 */
	@Override
    public void onAttach(Context context) {
       super.onAttach(context);
       attached = true;
       if (dialogPending && progressDialog == null) 
	   {
		   progressDialog = createDialog();
		   progressDialog.setMessage(this.getResources().getString(this.messageRes));
		   progressDialog.show();
	   }
    }
}
