/*
 * Shows the license agreement in a non-cancelable dialog and records acceptance in the "eula"
 * shared preferences together with a version number. EulaLoadTask reads eula.txt from the assets
 * in the background; the text goes into the view if the dialog already exists, or createDialog
 * sets it later. The accept button starts disabled unless the content is already scrolled to the
 * bottom, and onBottomReached re-enables it. Accepting saves the flag, removes the fragment and
 * tells the host activity, which must implement EulaListener; declining or a read failure removes
 * the fragment and finishes the activity.
 */
package com.zenrotro.speedtrappro.dialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.view.ScrollableView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Fragment containing and displaying the End User License Agreement (EULA).
 * <p>
 * The EULA contents is automatically loaded from the <code>eula.txt</code>
 * file in the application assets.
 * 
 */
public class EulaDialogFragment extends Fragment implements ScrollableView.ScrollListener {

	/**
	 * Rebuilt in onStart and cleared in onStop or dismissDialog.
	 */
	private AlertDialog dialog = null;
	/**
	 * Set in the show listener, then enabled by onBottomReached once the user has scrolled to the
	 * end.
	 */
	private Button acceptButton;
	private TextView eulaView = null;
	/**
	 * Kept on the retained fragment, so recreated dialogs need not load the file again.
	 */
	private String eulaText = null;

	/**
	 * Interface definition for a callback to be invoked when the dialog fires
	 * events.
	 */
	public static interface EulaListener {

		/**
		 * Called when the EULA agreement has been accepted by the user.
		 */
		public void onEulaAccepted();

	}

	private class EulaLoadTask extends AsyncTask<Void, Void, String> {

		private Context context;

		public EulaLoadTask(Context context) {
			this.context = context;
		}

		/**
		 * Joins the lines with '\n'; returns null on any IOException, which onPostExecute treats
		 * as a decline.
		 */
		protected String doInBackground(Void... args) {
			StringBuilder builder = new StringBuilder();
			InputStreamReader reader;
			try {
				reader = new InputStreamReader(context.getAssets().open(
						"eula.txt"));
				BufferedReader in = new BufferedReader(reader);
				String line;
				try {
					while ((line = in.readLine()) != null) {
						builder.append(line).append('\n');
					}
				} finally {
					in.close();
				}
				reader.close();
			} catch (IOException e) {
				return null;
			}
			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				onDeclined();
			} else {
				eulaText = result;
				// If the dialog does not exist yet, createDialog applies eulaText when it builds
				// the view.
				if (eulaView != null) {
					eulaView.setText(eulaText);
				}
			}
		}

	}

	private AlertDialog createDialog() {
		final View view = View.inflate(getActivity(), R.layout.eula_layout,
				null);
		final ScrollableView scrollView = (ScrollableView) view
				.findViewById(R.id.eulaScrollableView);
		scrollView.setListener(this);
		eulaView = (TextView) view.findViewById(R.id.eulaTextView);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(R.string.dont_accept,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						onDeclined();
					}
				});
		builder.setPositiveButton(R.string.accept,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						onAccepted();
					}
				});
		builder.setTitle("EULA v1");
		builder.setView(view);
		builder.setCancelable(false);
		if (eulaText != null) {
			eulaView.setText(eulaText);
		}
		dialog = builder.create();
		// The positive button only exists once the dialog is shown, so it is disabled here rather
		// than in the builder.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			public void onShow(DialogInterface dialogInterface) {
				if (!scrollView.isAtBottom()) {
					acceptButton = ((AlertDialog) dialog)
							.getButton(DialogInterface.BUTTON_POSITIVE);
					if (acceptButton != null) {
						acceptButton.setEnabled(false);
					}
				}
			}

		});
		return dialog;
	}

	/**
	 * Removes the fragment too, so onStart will not bring the dialog back on a later restart.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.remove(this);
		trans.commit();
	}

	/**
	 * Returns whether the current eula is accepted by the user.
	 * 
	 * @param context
	 *            The application context.
	 * @return True if the user has accepted the current EULA version, false
	 *         otherwise.
	 */
	public static boolean isAccepted(Context context) {
		// Acceptance counts only when the stored flag is true and the stored version is 1; a
		// missing version defaults to 1.
		SharedPreferences pref = context.getSharedPreferences("eula",
				Context.MODE_PRIVATE);
		boolean accepted = pref.getBoolean("eula.accepted", false);
		int eulaVersion = pref.getInt("eula.version", 1);
		return accepted && eulaVersion == 1;
	}

	/**
	 * Saves first, so the host's callback already sees isAccepted as true; a host activity that is
	 * not an EulaListener fails at the cast.
	 */
	private void onAccepted() {
		saveAcceptance();
		dismissDialog();
		// notify listener
		((EulaListener) getActivity()).onEulaAccepted();
	}

	@Override
	public void onBottomReached(ScrollableView scrollableView) {
		if (acceptButton != null) {
			acceptButton.setEnabled(true);
		}
	}

	protected void onDeclined() {
		dismissDialog();
		getActivity().finish();
	}

	/**
	 * Store the acceptance status to the preferences, according to the current
	 * EULA document version.
	 */
	public void saveAcceptance() {
		// apply() writes asynchronously, but the in-memory preferences are updated at once for
		// isAccepted.
		SharedPreferences pref = getActivity().getSharedPreferences("eula",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("eula.accepted", true);
		editor.putInt("eula.version", 1);
		editor.apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the load task and eulaText survive rotation.
		setRetainInstance(true);
		new EulaLoadTask(getActivity().getApplicationContext())
				.execute(new Void[0]);
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = createDialog();
		dialog.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

}
