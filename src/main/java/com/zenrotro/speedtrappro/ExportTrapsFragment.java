/*
 * Writes every trap of one type as CSV to a URI chosen by the caller, on a background thread, then
 * reports success or failure with a toast. newInstance packs the type's ordinal and the URI into
 * the arguments; onCreate unpacks them and starts ExportTask with the activity's ContentResolver.
 * ExportTask gives true only when every row was written; an unreadable database, an empty table, a
 * null stream, a row that fails to read or an I/O error all give false.
 */
package com.zenrotro.speedtrappro;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ExportTrapsFragment extends Fragment {
	private PoiDatabase database;

	public static ExportTrapsFragment newInstance(TrapType type, Uri uri) {
		ExportTrapsFragment f = new ExportTrapsFragment();

		Bundle args = new Bundle();
		args.putInt("type", type.ordinal());
		args.putParcelable("uri", uri);
		f.setArguments(args);

		return f;
	}

	private class ExportTask extends AsyncTask<TrapType, Void, Boolean> {
		private Uri uri;
		private ContentResolver resolver;

		public ExportTask(Uri uri, ContentResolver resolver) {
			super();
			this.uri = uri;
			this.resolver = resolver;
		}

		@Override
		protected Boolean doInBackground(TrapType... tt) {
			// Every early return passes this false; it becomes true only after the full loop.
			boolean result = false;

			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			// Forcing '.' as decimal separator keeps coordinates from clashing with the comma
			// delimiter in locales that use a decimal comma. The pattern keeps up to six decimals
			// and drops trailing zeros, so 45.5 prints as 45.5 and 9.0 as 9.
			dfs.setDecimalSeparator('.');
			DecimalFormat df= new DecimalFormat("#.######");

			SQLiteDatabase db = null;

			try {
				db = database.getReadableDatabase();
			} catch (SQLiteException e) {
				db = null;
			}

			if (db == null)
				return result;

			Cursor cursor = database.queryEntries(db, tt[0]);

			// An empty result writes nothing, since the output stream has not been opened yet, and
			// the export counts as failed.
			if (cursor.getCount() == 0) {
				cursor.close();
				database.closeDatabase(db);
				return result;
			}

			df.setDecimalFormatSymbols(dfs);

			try (final OutputStream out = resolver.openOutputStream(uri)) {

				if (out == null) {
					cursor.close();
					database.closeDatabase(db);
					return result;
				}

				try (final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out))) {
					bw.write("X,Y,TYPE,SPEED,DirType,Direction\n");

					while (cursor.moveToNext()) {
						try {
							float lat = cursor.getFloat(cursor.getColumnIndex("latitude"));
							float lon = cursor.getFloat(cursor.getColumnIndex("longitude"));
							// A table without a velocity column exports speed 0.
							int speed = cursor.getColumnIndex("velocity") < 0 ? 0 : cursor.getInt(cursor.getColumnIndex("velocity"));
							int custom = cursor.getInt(cursor.getColumnIndex("custom"));
							String type = "0";

							// Custom entries get type 99; all others get 0.
							if (custom == 1)
								type = "99";

							int direction = cursor.getInt(cursor.getColumnIndex("direction"));
							int dirtype = cursor.getInt(cursor.getColumnIndex("dirtype"));

							StringBuilder buf = new StringBuilder();
							bw.write(buf.append(df.format(lon)).append(",").append(df.format(lat)).
								append(",").append(type).append(",").append(speed).
								append(",").append(dirtype).
								append(",").append(direction).
								append("\n").toString());
						} catch (Exception ex) {
							// Any failure reading a row aborts the whole export; the enclosing
							// try-with-resources still closes the writer and the stream.
							cursor.close();
							database.closeDatabase(db);
							return result;
						}
					}
				}
			} catch (IOException e) {
				cursor.close();
				database.closeDatabase(db);
				return result;
			}

			cursor.close();
			database.closeDatabase(db);
			result = true;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showExportResult(result);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showExportResult(boolean result) {
		if (getActivity() == null) {
			return;
		}

		if (result) {
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.export_completed),
				Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.export_failed),
				Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		if (getActivity() == null)
			return;

		Bundle args = getArguments();
		TrapType trapType = TrapType.values()[args.getInt("type")];

		database = SpeedTrapPro.fromContext(getActivity().getApplication()).getPoiDatabase();
		Uri uri = args.getParcelable("uri");
		new ExportTask(uri, getActivity().getContentResolver()).execute(trapType);
	}
}
