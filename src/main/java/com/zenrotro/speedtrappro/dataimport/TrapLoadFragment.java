/*
 * Imports speed-trap points from comma-separated text files, given as content URIs, into the POI
 * database for one TrapType, using an AsyncTask held by a retained fragment. newInstance packs the
 * category index, the delete flag and the URI list into arguments, and onCreate reads them, builds
 * the progress dialog and starts LoadTask. The task first reads every file to check and count its
 * lines, then clears the category and inserts every line in one transaction, publishing progress
 * as it goes. The progressPending, messageResId and progress fields keep the dialog's state across
 * detach and reattach, and onImportFinished reports the count, or -1 for failure, and may delete
 * the source files.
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

import androidx.documentfile.provider.DocumentFile;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.dialog.ProgressDialog;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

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

public class TrapLoadFragment extends Fragment
{	
	/**
	 * Null while the fragment is detached (onDetach clears it), so every UI callback checks it
	 * before use.
	 */
	private ProgressDialog progressDialog;

	private Context appContext = null;
	private PoiDatabase database = null;	
	/**
	 * String resource of the dialog's current message, kept so that a dialog rebuilt in onAttach
	 * shows the same text.
	 */
	private int messageResId;
	/**
	 * True from onPreExecute until onImportFinished, so an activity that attaches while the task
	 * runs gets a new dialog.
	 */
	private boolean progressPending;	
	private int position = -1;	
	/**
	 * Last percentage saved by onDetach, used as the starting value when createProgressDialog
	 * builds a replacement.
	 */
	private int progress = 0;	
	/**
	 * Checked in onImportFinished so that no toast or file deletion is attempted without an
	 * activity.
	 */
	private boolean attached = false;
	private boolean deleteFiles = false;
	/**
	 * URIs of the files to import, read from the arguments in onCreate and passed to LoadTask and
	 * later to the deletion step.
	 */
	private ArrayList< Uri > paths = new ArrayList< Uri >();
	
	/**
	 * Builds the dialog on the current activity, so it has to be rebuilt after every reattach, and
	 * restores the saved percentage.
	 */
	private ProgressDialog createProgressDialog()
	{
		
		progressDialog = new ProgressDialog( getActivity() );
		progressDialog.setCancelable( false ); // non può essere annullato!		
		progressDialog.setTitle( getResources().getString( R.string.please_wait ) );
		progressDialog.setIndeterminate( false );
		progressDialog.setStyle( ProgressDialog.STYLE_HORIZONTAL );
		progressDialog.setProgress( progress );
		// Max is 100 because updateProgress converts the line count into a percentage.
		progressDialog.setMax( 100 ); 
		
		return progressDialog;
	}
	
	/**
	 * indexCategory is used as an index into TrapType.values(), and delete asks for the source
	 * files to be removed after a successful import.
	 */
	public static TrapLoadFragment newInstance( int indexCategory, boolean delete, ArrayList<Uri> paths )
	{
		if (paths == null)
			throw new RuntimeException("paths null");
		
		TrapLoadFragment fragment = new TrapLoadFragment();
		Bundle args = new Bundle();
		args.putInt( "position", indexCategory );
		args.putBoolean( "delete", delete );
		args.putParcelableArrayList( "paths", paths );
		fragment.setArguments( args );
		return fragment;
	}

	/**
	 * Receives the task's result on the UI thread: -1 means failure, and any other value is the
	 * number of points inserted.
	 */
	private void onImportFinished( Integer result )
	{
		progressPending = false;		
		progress = 0;
		
		if ( ( progressDialog != null ) && progressDialog.isShowing() )
		{
			progressDialog.dismiss();
		}

		// The dialog state has already been reset above, so a later reattach will not show a stale
		// dialog even when this returns early.
		if ( !attached ) return; // activity distrutta!
				
		if ( result == -1 )
		{
			Toast.makeText( TrapLoadFragment.this.getActivity(), 
					getResources().getString( R.string.loading_failed ),	
					Toast.LENGTH_SHORT ).show();
		} else {			
			Toast.makeText( TrapLoadFragment.this.getActivity(), 
					result.toString() + " " + getResources().getString( R.string.item_loaded ),	
					Toast.LENGTH_SHORT ).show();
			// Files are deleted one by one; the first delete that returns false shows one toast
			// and stops, so later files stay.
			if ( deleteFiles && paths != null )
			{
				try {
					for (int x=0; x< paths.size(); x++)
					{
						DocumentFile df = DocumentFile.fromSingleUri(getActivity(), paths.get(x));
						if (df != null)
							if (!df.delete()) {
								Toast.makeText(getActivity(), 
										getResources().getString(R.string.deletion_failed), 
										Toast.LENGTH_SHORT)
										.show();
								return;
							}					
					}
				} catch ( Exception ex )
				{
					ex.printStackTrace();
					Toast.makeText( getActivity(), getResources().getString( R.string.deletion_failed ), Toast.LENGTH_SHORT ).show();
				}										
			}
		}
	}
	
	/**
	 * progressPending is set even when no dialog exists, so onAttach can show it once an activity
	 * is present.
	 */
	private void showProgressDialog()
	{
		progressPending = true;
		if ( progressDialog != null )
		{
			progressDialog.setMessage( getResources().getString( messageResId ) );
			progressDialog.show();
		}
	}
	
	/**
	 * Triggered by the two-value progress signal at the start of phase one; it also updates
	 * messageResId so a rebuilt dialog keeps this text.
	 */
	private void showRetrievingMessage()
	{
		if ( progressDialog != null )
		{
			progressDialog.setProgress( 0 );
			messageResId = R.string.retraiving_data;			
			progressDialog.setMessage( getResources().getString( messageResId ) );						
		}
	}
	/**
	 * Converts a count into a percentage, for example 25 of 200 lines gives 25*100/200 = 12.5,
	 * which the cast truncates to 12.
	 */
	private void updateProgress( Long value, Long total )
	{
		if ( progressDialog != null )
		{
			progressDialog.setProgress( ( int )( ( value.doubleValue() * 100 ) / total.longValue() ) );
		}		
	}	
		
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
			
		attached = true;
		// Rebuilds the dialog after a reattach while an import is still running, using the saved
		// message and percentage.
		if ( progressPending )
		{
			progressDialog = createProgressDialog();
			progressDialog.setMessage(getResources().getString(messageResId));
			progressDialog.show();
		}
	}	
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The retained instance keeps the running LoadTask and these fields across activity
		// recreation, so the import is not started again.
		setRetainInstance( true );
		// Without an activity no context or database can be obtained, so the task is not started.
		if ( getActivity() == null )
		{
			return;
		}
		
		appContext = getActivity().getApplicationContext();
		database = SpeedTrapPro.fromContext( getActivity().getApplication() ).getPoiDatabase();
		position = getArguments().getInt( "position" );
		paths = getArguments().getParcelableArrayList( "paths" );
		deleteFiles = getArguments().getBoolean( "delete" );
		
		messageResId = R.string.retraiving_data;		
		
		progressDialog = createProgressDialog();

		// The task starts once, here; onPreExecute runs first on the UI thread and shows the
		// dialog.
		new LoadTask( position ).execute( paths );
	}
	
	@Override
	public void onDetach ()
	{
		super.onDetach();
		
		if ( progressDialog != null && progressDialog.isShowing() )
		{
			// Saves the current percentage before the dialog goes, so createProgressDialog can
			// restore it on reattach.
			progress = progressDialog.getProgress();
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		attached = false;
	}
	
	/**
	 * Runs the two-phase import on a background thread and sends progress and the result to the
	 * enclosing fragment on the UI thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadTask extends AsyncTask< ArrayList< Uri >, Integer, Integer >
	{
		/**
		 * Ordinal of the TrapType whose entries are replaced.
		 */
		private int typeIndex;
		
		public LoadTask( int indexCategory )
		{
			typeIndex = indexCategory;			
		}
		
		@SafeVarargs
		@Override
		protected final Integer doInBackground( ArrayList< Uri >... params )
		{			
			// Only one URI list is expected; more than one is treated as failure.
			if ( params.length > 1 ) return -1;
			
			ArrayList< Uri > paths = params[0];
			ContentResolver cr = appContext.getContentResolver();
			int tmpTotal = 0;
			
			TrapType type = TrapType.values()[typeIndex];
			
			// Two values mark the retrieving phase for onProgressUpdate, while a single value
			// carries a line count.
			publishProgress(0, -1);
			
			
			// prima fase
			ExecutorService service = Executors.newSingleThreadExecutor();
			BufferedReader bf = null;
			LineReadTask readerObject = new LineReadTask();			
			// Phase one only validates and counts lines and touches no database, so a bad line in
			// any file fails the import before existing entries are deleted.
			for ( int i = 0; i < paths.size(); i++ )
			{				
				
				try {
					InputStream is = cr.openInputStream( paths.get( i ) );
					// A provider that returns no stream fails the whole import.
					if ( is == null ) { service.shutdownNow(); return -1; }
					bf = new BufferedReader( new InputStreamReader( is ) );
					
					String line;
					// la riga successiva viene letta mentre si elabora quella corrente
					readerObject.setReader( bf );
					Future<String> f = service.submit( readerObject );
					while ( true )
					{						
						// Each read waits at most 10 LineReadTask.TIMEOUT_UNIT units; a
						// TimeoutException ends the import with -1.
						line = f.get( 10, LineReadTask.TIMEOUT_UNIT );
						if ( line == null ) break;
						f = service.submit( readerObject );
																
						if ( line.trim().length() == 0 ) continue;						
						
						String splitted[] = line.split( "," );
						
						// A valid line has 3 or 4 comma-separated fields, such as
						// "12.5,45.1,Name", where the longitude comes first and the latitude
						// second.
						if ( splitted.length != 3 && splitted.length != 4 ) { service.shutdownNow(); return -1; }
																	
						double lon = Float.valueOf( splitted[0].trim() );
						
						// Out-of-range coordinates, such as a longitude of 181 or a latitude of
						// -91, reject the whole import.
						if ( lon > 180 || lon < -180 ) { service.shutdownNow(); return -1; }
						
						double lat = Float.valueOf( splitted[1].trim() );
						if ( lat > 90 || lat < -90 ) { service.shutdownNow(); return -1; }
						tmpTotal++;		
					}
					try {
						bf.close();
					} catch ( IOException e )
					{
						System.out.println( e.toString() );
					}
					bf = null;
				} catch ( FileNotFoundException e )
				{
					service.shutdownNow();
					System.out.println( e.toString() );
					return -1;
				} catch ( NumberFormatException e )
				{
					service.shutdownNow();
					System.out.println( e.toString() );
					return -1;
				} catch ( InterruptedException e )
				{
					service.shutdownNow();
					System.out.println( e.toString() );
					return -1;
				} catch ( ExecutionException e )
				{
					service.shutdownNow();
					System.out.println( e.toString() );
					return -1;
				} catch ( TimeoutException e )
				{
					service.shutdownNow();
					System.out.println( e.toString() );
					return -1;
				} finally{
					if ( bf != null )
					{
						try {
							bf.close();
							bf = null;
						} catch ( IOException e )
						{
							System.out.println( e.toString() );
						}
					}
				}
			}
			service.shutdownNow();
			
			// Files with only blank lines give a count of zero, which is reported as failure.
			if ( tmpTotal == 0 ) return -1;
			// The phase-one count becomes the divisor for the percentages in phase two.
			total = tmpTotal;
			
			// seconda fase
			switch ( type )
			{	
				// These types carry an optional speed limit in the name field; the types below
				// store only position and name.
				case AUTOVELOX_FIXED:
				case AUTOVELOX_MOBILE:
				case BOX:
					tmpTotal = importWithSpeed( paths, type );
					break;
						
				case OVERTAKING:
				case TRAFFIC_LIGHT:
				case TUTOR:
				case ZTL:
					tmpTotal = importPlain( paths, type );
					break;
			}
			
			return tmpTotal;			
		}
		
		/**
		 * Re-reads the files that phase one validated, so splitted[2] is known to exist, and
		 * inserts each line with a speed parsed from the name field.
		 */
		private Integer importWithSpeed( ArrayList< Uri > paths, TrapType type )
		{
			ContentResolver cr = appContext.getContentResolver();
			LineReadTask readerObject = new LineReadTask();
			int total = 0;
			BufferedReader bf = null;
			
			SQLiteDatabase sqldb;
			try {
				sqldb = database.getWritableDatabase();
			} catch ( SQLiteException ex )
			{
				return -1;
			}
			// The category's old entries are replaced, not merged. This runs only after phase one
			// accepted every file, in one transaction with the inserts that closeDatabase rolls
			// back unless phase two ends successfully.
			sqldb.beginTransaction();
			database.deleteEntries( sqldb, type, false );
			database.markUpdated( sqldb, type );			
			
			ExecutorService service = Executors.newSingleThreadExecutor();
			
			// Each inserted line publishes the running total, which onProgressUpdate turns into a
			// percentage of the phase-one count.
			for ( int i = 0; i < paths.size(); i++ )
			{				
				try {
					InputStream is = cr.openInputStream( paths.get( i ) );
					if ( is == null ) {
						service.shutdownNow();
						database.closeDatabase( sqldb );
						return -1;
					}
					bf = new BufferedReader( new InputStreamReader( is ) );
					
					String line;
					// la riga successiva viene letta mentre si elabora quella corrente
					readerObject.setReader( bf );
					Future<String> f = service.submit( readerObject );
					while ( true )
					{
						line = f.get( 10, LineReadTask.TIMEOUT_UNIT );
						if ( line == null ) break;
						f = service.submit( readerObject );
																
						if ( line.trim().length() == 0 ) continue;						
						
						String splitted[] = line.split( "," );
												
						// The file gives longitude then latitude, while the insert calls take lat
						// before lon.
						Float lon = Float.valueOf( splitted[0].trim() );
						Float lat = Float.valueOf( splitted[1].trim() );
						
						String complete_name = splitted[2];
																		
						// Quotes are removed before the split, so "\"Main St@50\"" becomes Main
						// St@50.
						String name = complete_name.replace( "\"", "" ); // fix doppiio apice
						
						// "Main St@50" gives name Main St and speed 50; "-70" gives no name and
						// speed 70; "Main St" gives name Main St and speed 0; a non-numeric part
						// after @ leaves speed 0; more than one @ leaves no name and speed 0.
						String[] nameAndSpeed = name.split( "@" );
						
						int size = nameAndSpeed.length;
						int speed_limit = 0;
						String trap_name = null;
						
						if ( size == 1 )
						{
							try {
								speed_limit = Math.abs( Integer.parseInt( nameAndSpeed[0].trim() ) );
								trap_name = null;
							} catch ( NumberFormatException ex )
							{
								trap_name = nameAndSpeed[0];
								
							}
						} else if ( size == 2 )
						{
							try {
								speed_limit = Math.abs( Integer.parseInt( nameAndSpeed[1].trim() ) );
							} catch ( NumberFormatException ex )
							{}
							trap_name = nameAndSpeed[0];
						}
						
						 // A name of *private*, after trimming, sets the private flag on the
						 // inserted row.
						 if ( trap_name != null && trap_name.trim().equals( "*private*" ) )
						 {
								database.insertWithVelocity( sqldb, lat, lon, speed_limit, type, true, -1, 0 );
						 } else {								
							 database.insertWithVelocity( sqldb, lat, lon, speed_limit, type, false, -1, 0 );
						}
						total++;															
						publishProgress( total );																		
					}
					bf.close();
					bf = null;
				} catch ( FileNotFoundException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( NumberFormatException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( IOException e )
				{
				} catch ( InterruptedException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( ExecutionException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( TimeoutException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} finally{
					if ( bf != null )
					{
						try {
							bf.close();
							bf = null;
						} catch ( IOException e )
						{
						}
					}
				}
			}
			service.shutdownNow();
			// Marked successful only when every file was read to the end, so every early return
			// leaves the transaction unmarked for closeDatabase.
			sqldb.setTransactionSuccessful();
			
			database.closeDatabase( sqldb );
			
			return total;
		}

		/**
		 * Same flow as importWithSpeed, but the third field is stored only as the private marker,
		 * with no speed and no quote removal.
		 */
		private Integer importPlain( ArrayList< Uri > paths, TrapType type )
		{
			ContentResolver cr = appContext.getContentResolver();
			LineReadTask readerObject = new LineReadTask();
			int total = 0;
			BufferedReader bf = null;
			SQLiteDatabase sqldb = null;
			
			try {
				sqldb = database.getWritableDatabase();
			} catch ( SQLiteException ex )
			{
				return -1;
			}
			sqldb.beginTransaction();
			database.deleteEntries( sqldb, type, false );
			database.markUpdated( sqldb, type );			
			
			ExecutorService service = Executors.newSingleThreadExecutor();
					
			for ( int i = 0; i < paths.size(); i++ )
			{				
				try {
					InputStream is = cr.openInputStream( paths.get( i ) );					
					if ( is == null ) { service.shutdownNow(); database.closeDatabase( sqldb ); return -1; }
					bf = new BufferedReader( new InputStreamReader( is ) );
					
					String line;
					// la riga successiva viene letta mentre si elabora quella corrente
					readerObject.setReader( bf );
					Future<String> f = service.submit( readerObject );
					while ( true )
					{
						line = f.get( 10, LineReadTask.TIMEOUT_UNIT );
						
						if ( line == null ) break;												
						f = service.submit( readerObject );
						
						if ( line.trim().length() == 0 ) continue;						
												
						String splitted[] = line.split( "," );
						
						Float lon = Float.valueOf( splitted[0].trim() );
						Float lat = Float.valueOf( splitted[1].trim() );
						String name = splitted[2].trim();
						
						// The name is compared after trimming only, so a quoted "*private*" does
						// not set the flag here.
						if ( name.equals( "*private*" ) )
						{
							database.insert( sqldb, lat, lon, type, true, -1, 0 );
						} else {
							database.insert( sqldb, lat, lon, type, false, -1 , 0 );
						}
						total++;		
																
						publishProgress( total );
					}
					bf.close();
					bf = null;
				} catch ( FileNotFoundException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( NumberFormatException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( IOException e )
				{
				}catch ( InterruptedException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( ExecutionException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} catch ( TimeoutException e )
				{
					service.shutdownNow();
					database.closeDatabase( sqldb );
					return -1;
				} finally{
					if ( bf != null )
					{
						try {
							bf.close();
							bf = null;
						} catch ( IOException e )
						{
						}
					}
				}
			}
			service.shutdownNow();
			sqldb.setTransactionSuccessful();
			database.closeDatabase( sqldb );
			return total;
		}

		/**
		 * Zero until phase one sets it; single-value progress is published only in phase two,
		 * after it is set, so the division in updateProgress has a nonzero divisor.
		 */
		private int total = 0;
				
		@Override
		protected void onProgressUpdate( Integer... values )
		{
			// The two-value call from the start of phase one switches the message; any other call
			// is a line count.
			if ( values.length == 2 )
			{
				showRetrievingMessage();
			} else {
				updateProgress( values[0].longValue(), (long) total );
			}
		}

		@Override
		protected void onPostExecute( Integer result )
		{			
			onImportFinished( result );
		}
		
		/**
		 * Cancellation is reported like a failed import.
		 */
		@Override
		protected void onCancelled( Integer result )
		{			
			onImportFinished( -1 );
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground, so progressPending is set before any
			// progress can arrive.
			TrapLoadFragment.this.showProgressDialog();
		}		
	}
	@SuppressWarnings( "deprecation" )
	@Override
	public void onAttach( Context ctx )
	{
		super.onAttach( ctx );
		
		attached = true;
		// Same rebuild as the Activity overload, for the Context callback, unless that overload,
		// which super calls, has built the dialog already.
		if ( progressPending && progressDialog == null )
		{
			progressDialog = createProgressDialog();
			progressDialog.setMessage(getResources().getString(messageResId));
			progressDialog.show();
		}		
	}
	
	
	
}
