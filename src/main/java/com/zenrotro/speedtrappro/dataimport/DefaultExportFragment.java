/*
 * Imports points of interest from tab-separated files given as content URIs, replacing the stored
 * entries of one trap type. The fragment is created through newInstance, and onCreate starts an
 * AsyncTask. That task first checks every row of every file and counts the rows, then writes them
 * to the PoiDatabase in one transaction. Progress goes to a horizontal dialog as a percentage of
 * the counted rows. The fragment is retained, so the task outlives activity recreation. The attach
 * and detach callbacks rebuild or drop the dialog, and dialogPending and progress carry its state
 * across the gap.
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

/**
 * Imports the tab-separated layout: .tsv files and any extension that the other import fragments
 * do not take.
 */
public class DefaultExportFragment extends Fragment {
	/**
	 * Null while the fragment is detached; every UI helper checks it before use.
	 */
	private ProgressDialog progressDialog;

	private Context context = null;
	private PoiDatabase database = null;

	/**
	 * Index into TrapType.values(), read from the "position" argument.
	 */
	private int trapTypeIndex = -1;
	/**
	 * Percentage saved in onDetach so that createProgressDialog can restore it after the activity
	 * is recreated.
	 */
	private int progress = 0;
	/**
	 * When false, onImportFinished only dismisses the dialog and shows no toasts, since
	 * getActivity and getResources need an attached fragment.
	 */
	private boolean attached = false;
	/**
	 * True from onPreExecute until onImportFinished; tells the attach callbacks to rebuild the
	 * dialog for a running import.
	 */
	private boolean dialogPending;
	/**
	 * Kept in a field so that a rebuilt dialog shows the same message as the one it replaces.
	 */
	private int messageResId;
	private boolean deleteAfterImport = false;
	private ArrayList<Uri> paths = new ArrayList<>();
	/**
	 * Returns the number of rows written, or -1 on any failure. The UI-thread callbacks act on the
	 * outer fragment's dialog and fields.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ImportTask extends AsyncTask<ArrayList<Uri>, Integer, Integer> {
		private int trapTypeIndex;
		/**
		 * Row count from the validation pass, used as the 100% mark for progress updates.
		 */
		private int totalLines = 0;

		public ImportTask(int trapTypeIndex) {
			super();
			this.trapTypeIndex = trapTypeIndex;
		}

		/**
		 * Reads from the application context captured in onCreate, so the background work holds no
		 * activity.
		 */
		@SafeVarargs
		@Override
		protected final Integer doInBackground(ArrayList<Uri>... arrayLists) {
			int added = 0;

			ArrayList<Uri> paths = arrayLists[0];
			ContentResolver resolver = context.getContentResolver();
			LineReadTask readTask = new LineReadTask();

			// Only one list of URIs is accepted; a second argument fails the whole import.
			if (arrayLists.length > 1) {
				return -1;
			}

			TrapType trapType = TrapType.values()[trapTypeIndex];

			publishProgress(0, -1); // switches the dialog to the retrieving message

			// first pass: validate every file and count the records
			int total = 0;
			// Each line is read through the executor so a stalled stream cannot block the task.
			// Every get waits at most 10 units of LineReadTask.TIMEOUT_UNIT, and a
			// TimeoutException fails the import.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			BufferedReader reader = null;

			for (int ind = 0; ind < paths.size(); ind++) {
				try {
					InputStream stream = resolver.openInputStream(paths.get(ind));

					if (stream == null) {
						executor.shutdownNow();
						return -1;
					}

					reader = new BufferedReader(new InputStreamReader(stream));
					// The same LineReadTask is reused for each file, so it must be pointed at the
					// new reader before the first submit.
					readTask.setReader(reader);

					Future<String> task = executor.submit(readTask);
					String line;

					// The read of the next line is submitted before the current line is handled,
					// so reading overlaps parsing. A null line ends the file.
					while ((line = task.get(10, LineReadTask.TIMEOUT_UNIT)) != null) {
						task = executor.submit(readTask);

						if ( line.trim().length() == 0 ||
								line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
							continue;
						}

						// The limit -1 keeps trailing empty strings, so a row whose last columns
						// are empty still has 8.
						String[] data = line.split("\t", -1);

						if (data.length != 8) {
							executor.shutdownNow();
							return -1;
						}

						// Quotes are stripped before parsing, so "12.5" in quotes gives 12.5. Text
						// that is not a number throws NumberFormatException, which fails the
						// import.
						float longitude = Float.valueOf(data[5].replace("\"", "").trim());

						if ((longitude > 180) || (longitude < -180)) {
							executor.shutdownNow();
							return -1;
						}

						float latitude = Float.valueOf(data[6].replace("\"", "").trim());

						if ((latitude > 90) || (latitude < -90)) {
							executor.shutdownNow();
							return -1;
						}

						// Only rows that pass every check are counted; blank lines and the header
						// row are skipped before this point.
						total++;
					}

				} catch (NumberFormatException e) {
					executor.shutdownNow();
					System.out.println(e.toString());
					return -1;
				} catch (FileNotFoundException e) {
					executor.shutdownNow();
					System.out.println(e.toString());
					return -1;
				} catch (InterruptedException e) {
					executor.shutdownNow();
					System.out.println(e.toString());
					return -1;
				} catch (ExecutionException e) {
					executor.shutdownNow();
					System.out.println(e.toString());
					return -1;
				} catch (TimeoutException e) {
					executor.shutdownNow();
					System.out.println(e.toString());
					return -1;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							System.out.println(e.toString());
						}
					}
				}
			}

			executor.shutdownNow();
			// Files that hold only blank lines or headers give a total of 0, which is treated as a
			// failure.
			if (total == 0) {
				return -1;
			}
			// Must be set before either write pass calls publishProgress, or percentages would
			// divide by zero.
			totalLines = total;
			switch (trapType) {
				case AUTOVELOX_FIXED:
				case AUTOVELOX_MOBILE:
				case BOX:
					added = importSpeedPoints(paths, trapType);
					break;
				case OVERTAKING:
				case TRAFFIC_LIGHT:
				case TUTOR:
				case ZTL:
					added = importSimplePoints(paths, trapType);
					break;
				// Other trap types return the validated count without writing anything.
				default:
					added = total;
					break;
			}

			return added;
		}

		/**
		 * Second pass for trap types that store a speed limit. It reads the files again in the
		 * same order and inserts one row per data line, sending the running count as progress.
		 */
		private Integer importSpeedPoints(ArrayList<Uri> paths, TrapType type) {
			int added = 0;

			ContentResolver resolver = context.getContentResolver();
			LineReadTask readTask = new LineReadTask();

			SQLiteDatabase writableDatabase;

			try {
				writableDatabase = database.getWritableDatabase();
			} catch (SQLiteException e) {
				return -1;
			}

			// Existing entries of this type are removed before the new rows are inserted, so the
			// import replaces them rather than merging. Both share one transaction, which
			// closeDatabase rolls back unless the import ends successfully.
			writableDatabase.beginTransaction();
			database.deleteEntries(writableDatabase, type, false);

			database.markUpdated(writableDatabase, type);

			ExecutorService executor = Executors.newSingleThreadExecutor();
			BufferedReader reader = null;

			for (int ind = 0; ind < paths.size(); ind++) {
				try {
					InputStream stream = resolver.openInputStream(paths.get(ind));

					if (stream == null) {
						executor.shutdownNow();
						database.closeDatabase(writableDatabase);
						return -1;
					}

					reader = new BufferedReader(new InputStreamReader(stream));
					readTask.setReader(reader);

					Future<String> task = executor.submit(readTask);
					String line;
					float longitude = 0;
					float latitude = 0;

					while ((line = task.get(10, LineReadTask.TIMEOUT_UNIT)) != null) {
						task = executor.submit(readTask);

						if (line.trim().length() == 0 ||
								line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
							continue;
						}

						String[] data = line.split("\t");

						longitude = Float.valueOf(data[5].replace("\"", "").trim());
						latitude = Float.valueOf(data[6].replace("\"", "").trim());

						// the name column holds the speed, alone or as the part after a '-'
						String[] speedData = data[0].replace("\"", "").split("-");
						// Examples: "50" gives 50 and "Autovelox-50" gives 50. "A-B-50" splits
						// into three parts and keeps 0, and a non-numeric part such as "abc" also
						// gives 0, so a bad speed never fails the row.
						int maxVel = 0;

						if (speedData.length == 1) {
							try {
								maxVel = Integer.parseInt(speedData[0].trim());
							} catch (NumberFormatException e) {
								maxVel = 0;
							}
						} else if (speedData.length == 2) {
							try {
								maxVel = Integer.parseInt(speedData[1].trim());
							} catch (NumberFormatException e) {
								maxVel = 0;
							}
						}

						database.insertWithVelocity(writableDatabase, latitude, longitude, maxVel,
								type, false, -1, 0);
						added++;
						// A single value marks a row count, which onProgressUpdate turns into a
						// percentage.
						publishProgress(added);
					}
				} catch (NumberFormatException e) {
					// Each failure path closes the database without setTransactionSuccessful, so
					// the earlier deleteEntries is undone as well.
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (FileNotFoundException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (InterruptedException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (ExecutionException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (TimeoutException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// ignored
						}
					}
				}
			}

			executor.shutdownNow();
			// Reached only after every file has been read to its end; only here are the deletion
			// and the inserts kept together.
			writableDatabase.setTransactionSuccessful();
			database.closeDatabase(writableDatabase);
			return added;
		}

		/**
		 * Same flow as importSpeedPoints, for trap types that store only a position; the name
		 * column is not read.
		 */
		private Integer importSimplePoints(ArrayList<Uri> paths, TrapType type) {
			int added = 0;

			ContentResolver resolver = context.getContentResolver();
			LineReadTask readTask = new LineReadTask();

			SQLiteDatabase writableDatabase;

			try {
				writableDatabase = database.getWritableDatabase();
			} catch (SQLiteException e) {
				return -1;
			}

			writableDatabase.beginTransaction();
			database.deleteEntries(writableDatabase, type, false);

			database.markUpdated(writableDatabase, type);

			ExecutorService executor = Executors.newSingleThreadExecutor();
			BufferedReader reader = null;

			for (int ind = 0; ind < paths.size(); ind++) {
				try {
					InputStream stream = resolver.openInputStream(paths.get(ind));

					if (stream == null) {
						executor.shutdownNow();
						database.closeDatabase(writableDatabase);
						return -1;
					}

					reader = new BufferedReader(new InputStreamReader(stream));
					readTask.setReader(reader);

					Future<String> task = executor.submit(readTask);
					String line;
					float longitude = 0;
					float latitude = 0;

					while ((line = task.get(10, LineReadTask.TIMEOUT_UNIT)) != null) {
						task = executor.submit(readTask);

						if (line.trim().length() == 0 ||
								line.equals("NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS")) {
							continue;
						}

						String[] data = line.split("\t");

						longitude = Float.valueOf(data[5].replace("\"", "").trim());
						latitude = Float.valueOf(data[6].replace("\"", "").trim());

						database.insert(writableDatabase, latitude, longitude, type,
								false, -1, 0);
						added++;
						publishProgress(added);
					}
				} catch (NumberFormatException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (FileNotFoundException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (InterruptedException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (ExecutionException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} catch (TimeoutException e) {
					executor.shutdownNow();
					database.closeDatabase(writableDatabase);
					return -1;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// ignored
						}
					}
				}
			}

			executor.shutdownNow();
			writableDatabase.setTransactionSuccessful();
			database.closeDatabase(writableDatabase);
			return added;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Two values come only from the publishProgress(0, -1) at the start of the validation
			// pass. For example, a count of 25 with totalLines 200 gives 25 * 100 / 200 = 12.5,
			// which shows as 12%.
			if (values.length == 2) {
				showRetrievingMessage();
			} else {
				updateProgress(values[0].longValue(), (long) totalLines);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			onImportFinished(result);
		}

		@Override
		protected void onCancelled(Integer result) {
			// Cancellation is reported the same way as a failed import.
			onImportFinished(-1);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
	}

	/**
	 * Dismissing the dialog before checking attached keeps it from staying on screen when the
	 * fragment is detached at the end.
	 */
	private void onImportFinished(Integer result) {
		dialogPending = false;
		progress = 0;

		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (!attached) {
			return;
		}

		if (result == -1) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();

			return;
		}

		Toast.makeText(getActivity(), result.toString() + " " + getResources()
				.getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();

		// Source files are deleted only after a successful import. The loop stops at the first
		// file that cannot be deleted, so any later files are kept.
		if (deleteAfterImport && paths != null) {
			try {
				for (Uri path : paths) {
					DocumentFile file = DocumentFile.fromSingleUri(getActivity(), path);
					if (file != null) {
						// fromSingleUri gives null for a URI it cannot wrap; that file is skipped
						// without a warning.
						if (!file.delete()) {
							Toast.makeText(getActivity(),
									getResources().getString(R.string.deletion_failed),
									Toast.LENGTH_SHORT).show();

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

	/**
	 * Runs in onPreExecute. If the fragment is detached, only dialogPending is set, and the next
	 * attach shows the dialog.
	 */
	private void showProgressDialog() {
		dialogPending = true;

		if (progressDialog != null) {
			progressDialog.setMessage(getResources().getString(messageResId));
			progressDialog.show();
		} 
	}

	/**
	 * Resets the bar to 0 and stores the message id so that a rebuilt dialog repeats this message.
	 */
	private void showRetrievingMessage() {
		if (progressDialog != null) {
			progressDialog.setProgress(0);
			messageResId = R.string.retraiving_data;
			progressDialog.setMessage(getResources().getString(messageResId));
		} 

	}

	/**
	 * The dialog max is 100, so the value is current as a percentage of total, truncated to an
	 * int.
	 */
	private void updateProgress(Long current, Long total) {
		if (progressDialog != null) {
			progressDialog.setProgress((int) ((current.doubleValue() * 100.0) / total.longValue()));
		} 
	}

	/**
	 * Not cancelable, so the user cannot dismiss it while rows are being written. It starts from
	 * the saved progress.
	 */
	private ProgressDialog createProgressDialog() {
		progressDialog =
				new ProgressDialog(getActivity());

		progressDialog.setCancelable(false);
		progressDialog.setTitle(getResources().getString(R.string.please_wait));
		progressDialog.setIndeterminate(false);
		progressDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(progress);
		progressDialog.setMax(100);
		return progressDialog;
	}

	/**
	 * Stores the values under the keys onCreate reads back. A null paths list throws at once
	 * rather than failing later in the task.
	 */
	public static DefaultExportFragment newInstance(int trapTypeIndex, boolean deleteAfterImport, ArrayList<Uri> paths) {
		if (paths == null) {
			throw new RuntimeException("paths null");
		}

		DefaultExportFragment fragment = new DefaultExportFragment();

		Bundle args = new Bundle();
		args.putInt("position", trapTypeIndex);
		args.putBoolean("delete", deleteAfterImport);
		args.putParcelableArrayList("paths", paths);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Rebuilds the dialog when an import is still running after the activity is recreated.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attached = true;

		if (dialogPending) {
			progressDialog = createProgressDialog();
			progressDialog.setMessage(getResources().getString(messageResId));
			progressDialog.show();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attached = true;

		// The platform's Context callback calls the Activity overload too, which may have built
		// the dialog already.
		if (dialogPending && progressDialog == null) {
			progressDialog = createProgressDialog();
			progressDialog.setMessage(getResources().getString(messageResId));
			progressDialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained fragment keeps the running ImportTask and these fields when the activity is
		// destroyed and recreated.
		setRetainInstance(true);

		// Without an activity no context or database is set, so the import is never started.
		if (getActivity() == null) {
			return;
		} else {
			context = getActivity().getApplicationContext();
			database = SpeedTrapPro.fromContext(getActivity().getApplication()).getPoiDatabase();
		}

		trapTypeIndex = getArguments().getInt("position");
		paths = getArguments().getParcelableArrayList("paths");
		deleteAfterImport = getArguments().getBoolean("delete");

		messageResId = R.string.retraiving_data;
		progressDialog = createProgressDialog();
		// The dialog is created before execute so that onPreExecute can show it at once.
		new ImportTask(trapTypeIndex).execute(paths);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropping the dialog lets it go with the old activity, and the saved progress lets the
		// next attach continue from the same percentage.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progress = progressDialog.getProgress();
			progressDialog.dismiss();
			progressDialog = null;
		}

		attached = false;
	}
}
