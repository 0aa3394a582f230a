/*
 * Deletes every stored trap of one type on a background thread, then shows a toast if the fragment
 * is still attached. newInstance stores the type's ordinal in the arguments; onCreate rebuilds the
 * type, fetches the shared database and starts DeleteTask, whose result reaches showDeletionToast.
 */
package com.zenrotro.speedtrappro;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

public class DeleteTrapsFragment extends Fragment {
	private PoiDatabase database;

	public static DeleteTrapsFragment newInstance(TrapType type) {
		DeleteTrapsFragment f = new DeleteTrapsFragment();

		Bundle args = new Bundle();
		args.putInt("type", type.ordinal());
		f.setArguments(args);

		return f;
	}

	private class DeleteTask extends AsyncTask<TrapType, Void, Boolean> {
		@Override
		protected Boolean doInBackground(TrapType... tt) {
			SQLiteDatabase db = database.getWritableDatabase();
			database.deleteEntries(db, tt[0], true);
			database.closeDatabase(db);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showDeletionToast(result);
		}
	}

	private void showDeletionToast(boolean result) {
		// The task can finish after the fragment has detached, and without an activity there is no
		// context for the toast.
		if (getActivity() == null) {
			return;
		}

		if (result) {
			Toast.makeText(getActivity(), getResources().getString(R.string.deletion_notification),
				Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment across activity recreation, so onCreate and
		// the deletion run once.
		setRetainInstance(true);

		if (getActivity() == null)
			return;

		Bundle args = getArguments();
		TrapType trapType = TrapType.values()[args.getInt("type")];

		database = SpeedTrapPro.fromContext(getActivity().getApplication()).getPoiDatabase();
		new DeleteTask().execute(trapType);
	}
}
