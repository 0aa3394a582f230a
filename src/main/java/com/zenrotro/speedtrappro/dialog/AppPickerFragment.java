/*
 * Shows a dialog that lists the device's launchable apps and reports the user's choice to the
 * target fragment through AppSelectionListener. onCreate builds the adapter and starts
 * AppLoadTask. That task queries and sorts the apps off the UI thread and publishes each one, so
 * the adapter fills row by row while the dialog may already be on screen. The fragment is retained
 * across configuration changes, but the AlertDialog itself is rebuilt in onStart and thrown away
 * in onStop. The static launchAutoStartApp separately launches whichever package the
 * app_auto_start preference names.
 */
package com.zenrotro.speedtrappro.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.speedtrappro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog fragment to choose an application.
 * <p>
 * Reports to its target fragment, which implements
 * {@link AppSelectionListener}.
 * <p>
 * It also offers a static method to auto start an application chosen by the
 * user, if there is one, using the application preferences.
 * 
 */
public class AppPickerFragment extends Fragment implements
		DialogInterface.OnClickListener {

	/**
	 * Shared by the dialog, its click handlers and AppLoadTask; rows are added only from
	 * onProgressUpdate.
	 */
	private AppListAdapter adapter;
	/**
	 * Written by AppLoadTask on its background thread; the dialog reads rows from the adapter, not
	 * from this list.
	 */
	private List<ResolveInfo> apps;
	/**
	 * Non-null only between onStart and onStop.
	 */
	private AlertDialog dialog;

	/**
	 * Each row is a map; infoKey names the entry holding the ResolveInfo used for the icon, and
	 * textKey names the entry holding the label string.
	 */
	private class AppListAdapter extends BaseAdapter {

		public AppListAdapter(Context context, int layout, String infoKey,
				String textKey, int imgRes, int txtRes) {
			layoutRes = layout;
			imageViewId = imgRes;
			labelViewId = txtRes;
			this.context = context;
			items = new ArrayList<Map<String, Object>>();
			this.infoKey = infoKey;
			this.textKey = textKey;
			packageManager = context.getPackageManager();
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(Map<String, Object> item) {
			items.add(item);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list hands one back, and keeps the looked-up child views in
		 * a ViewHolder tag so findViewById runs only once per inflated row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			AppListAdapter.ViewHolder holder;
			if (convertView == null) {
				holder = new AppListAdapter.ViewHolder();
				view = inflater.inflate(layoutRes, parent, false);
				holder.icon = (ImageView) view.findViewById(imageViewId);
				holder.label = (TextView) view.findViewById(labelViewId);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (AppListAdapter.ViewHolder) view.getTag();
			}
			// The cast assumes every row was built by createAppItem with the same keys that were
			// given to the constructor.
			ResolveInfo info = (ResolveInfo) items.get(position).get(infoKey);
			holder.icon.setImageDrawable(info.loadIcon(packageManager));
			holder.label.setText((String) items.get(position).get(textKey));
			return view;
		}

		private class ViewHolder {

			ImageView icon;
			TextView label;

		}

		private PackageManager packageManager;
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<Map<String, Object>> items;
		private String infoKey;
		private String textKey;
		int layoutRes;
		int imageViewId;
		int labelViewId;

	}

	/**
	 * Interface definition for a callback to be invoked when the dialog fires
	 * events.
	 */
	public static interface AppSelectionListener {

		/**
		 * Called when the dialog is dismissed.
		 * 
		 * @param dialog
		 *            The dialog fragment that fired the event.
		 */
		public void onDialogDismissed(Fragment dialog);

		/**
		 * Called when an application is selected.
		 * 
		 * @param name
		 *            The selected application package name (equals to "" if
		 *            none was selected).
		 */
		public void onPackageSelected(String name);

	}

	/**
	 * The "info" and "text" keys must match the keys passed to the adapter in onCreate and the
	 * "info" lookup in onClick.
	 */
	private Map<String, Object> createAppItem(ResolveInfo info, String s) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("info", info);
		map.put("text", s);
		return map;
	}

	private AlertDialog createDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_select);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					// The dialog is dismissed first; a target fragment that does not implement
					// AppSelectionListener gets no callback.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppSelectionListener target;
						try {
							target = (AppSelectionListener) getTargetFragment();
						} catch (ClassCastException e) {
							return;
						}
						target.onDialogDismissed(AppPickerFragment.this);
					}
				});
		builder.setPositiveButton(R.string.app_reset,
				new DialogInterface.OnClickListener() {

					// Reset reports an empty package name, which listeners treat as no app chosen;
					// launchAutoStartApp also treats "" as unset.
					public void onClick(DialogInterface dialog, int id) {
						AppSelectionListener target;
						try {
							target = (AppSelectionListener) getTargetFragment();
						} catch (ClassCastException e) {
							return;
						}
						target.onPackageSelected("");
						dialog.dismiss();
						target.onDialogDismissed(AppPickerFragment.this);
					}
				});
		// With this off, the back key and outside touches cannot close the dialog, so it only
		// closes through a button or a row click.
		builder.setCancelable(false);
		// Row clicks go to this fragment's onClick, with which set to the row position.
		builder.setAdapter(adapter, this);
		return builder.create();
	}

	/**
	 * Launches the application chosen by the user for auto start.
	 * <p>
	 * If no such application has been set, nothing is done.
	 * <p>
	 * Note that the application isn't started if the application chosen isn't
	 * available.
	 * 
	 * @param context
	 *            The application context.
	 */
	public static void launchAutoStartApp(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String packageName = prefs.getString("app_auto_start", "");
		// An empty or missing preference means no auto-start app is set.
		if (packageName.equals("")) {
			return;
		}
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, so nothing starts.
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	/**
	 * Reports the package of the clicked row, then dismisses the dialog and signals the dismissal.
	 * Does nothing if the target fragment does not implement AppSelectionListener.
	 */
	public void onClick(final DialogInterface dialog, final int which) {
		AppSelectionListener target;
		try {
			target = (AppSelectionListener) getTargetFragment();
		} catch (ClassCastException e) {
			return;
		}
		// which indexes the adapter's rows, which only the UI thread fills, while AppLoadTask may
		// still be sorting apps or removing this app from it.
		target.onPackageSelected(((ResolveInfo) ((Map<?, ?>) adapter.getItem(which)).get("info")).activityInfo.packageName);
		dialog.dismiss();
		target.onDialogDismissed(AppPickerFragment.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter and the running load task alive across
		// rotation, so the list is not queried again.
		setRetainInstance(true);
		// The application context is used because the adapter and the task can outlive the current
		// activity.
		adapter = new AppListAdapter(getActivity().getApplicationContext(),
				R.layout.app_row_layout, "info", "text", R.id.app_rowimage,
				R.id.app_rowlabel);
		new AppLoadTask(getActivity().getApplicationContext())
				.execute(new Void[0]);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Built with the activity context on every start, because the previous dialog was
		// discarded in onStop.
		dialog = createDialog(getActivity());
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

	@SuppressLint("StaticFieldLeak")
	private class AppLoadTask extends AsyncTask<Void, Object, Boolean> {

		private Context context;

		public AppLoadTask(Context context) {
			this.context = context;
		}

		protected Boolean doInBackground(Void... args) {
			Intent mainIntent = new Intent();
			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final PackageManager pm = context.getPackageManager();
			try {
				// Only launcher entry points (MAIN plus LAUNCHER) are listed; any failure of the
				// query ends the task with FALSE.
				apps = pm.queryIntentActivities(mainIntent, 0);
			} catch (Exception e) {
				return Boolean.FALSE;
			}
			// Sorts by visible label, ignoring case, so "alarm" comes before "Browser".
			Collections.sort(apps, new Comparator<ResolveInfo>() {

				public int compare(ResolveInfo r1, ResolveInfo r2) {
					String s1 = r1.loadLabel(pm).toString();
					String s2 = r2.loadLabel(pm).toString();
					return s1.compareToIgnoreCase(s2);
				}

			});
			int exclude = -1;
			for (int i = 0; i < apps.size(); i++) {
				String s = (apps.get(i)).loadLabel(pm).toString();
				// A row whose label equals this app's own name is never published; only the last
				// matching index is removed from apps.
				if (s.equals(context.getResources().getString(R.string.app_name))) {
					exclude = i;
					continue;
				}
				publishProgress(apps.get(i), s);
			}
			if (exclude != -1) {
				apps.remove(exclude);
			}
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The identity check works because doInBackground returns the Boolean.FALSE constant
			// itself.
			if (result == Boolean.FALSE) {
				Toast.makeText(getActivity(), R.string.error_getting_apps,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(Object... res) {
			// Runs on the UI thread; each update carries exactly one (ResolveInfo, label) pair,
			// and notifyDataSetChanged makes the row appear at once.
			if (res.length != 2) {
				return;
			}
			String s = (String) res[1];
			adapter.addItem(createAppItem((ResolveInfo) res[0], s));
			adapter.notifyDataSetChanged();
		}

	}

}
