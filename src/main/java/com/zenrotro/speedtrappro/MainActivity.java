/*
 * Shows the list of trap categories, loaded in the background by a loader, and lets the user
 * import files into a category, export or delete one, open settings or the map, and start or stop
 * tracking with the floating button. Tapping a row opens a type dialog whose choice launches a
 * document picker, and onActivityResult sends the picked files to an import fragment chosen by
 * file extension. A long press starts an action mode that holds selectedPosition, which export and
 * delete read. Permission requests go through PermissionHelper under codes 3, 4 and 5, and
 * onRequestPermissionsResult resumes the matching action once everything is granted.
 */
package com.zenrotro.speedtrappro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.speedtrappro.dialog.AppPickerFragment;
import com.zenrotro.speedtrappro.dialog.EulaDialogFragment;
import com.zenrotro.speedtrappro.dialog.FabScrollAnimator;
import com.zenrotro.speedtrappro.dialog.MimeTypeDialog;
import com.zenrotro.speedtrappro.dialog.OverlayPermissionDialog;
import com.zenrotro.speedtrappro.dataimport.DataImportFragment;
import com.zenrotro.speedtrappro.dataimport.DefaultExportFragment;
import com.zenrotro.speedtrappro.dataimport.ImportFragment;
import com.zenrotro.speedtrappro.dataimport.KmlImportFragment;
import com.zenrotro.speedtrappro.dataimport.TrapLoadFragment;
import com.zenrotro.speedtrappro.map.MapActivity;
import com.zenrotro.speedtrappro.permission.HelperHost;
import com.zenrotro.speedtrappro.permission.PermissionHelper;
import com.zenrotro.speedtrappro.permission.RationaleDialog;
import com.zenrotro.speedtrappro.settings.SettingsActivity;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class MainActivity extends ListActivity implements AdapterView.OnItemLongClickListener, MimeTypeDialog.OnMimeTypeSelectedListener, View.OnClickListener, EulaDialogFragment.EulaListener, HelperHost, LoaderManager.LoaderCallbacks<List<TrapEntry>> {
	/**
	 * Keeps the floating button in step with the tracker when a local REFRESH broadcast arrives;
	 * it is registered in onResume and unregistered in onPause, so it only runs while the activity
	 * is visible.
	 */
	private class RefreshReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.zenrotro.speedtrappro.REFRESH".equals(intent.getAction()))
				updateFabState();
		}
	}
	
	/**
	 * One more than the number of trap types, so with N types the value is N + 1. onActivityResult
	 * tests it before the export and import branches, so the Play services dialog's result is
	 * never taken for a file result.
	 */
	private static final int RESOLUTION_REQUEST = TrapType.values().length + 1;

	private ImageButton fab;
	private TrapListAdapter adapter;
	private ActionMode actionMode;
	private AlertDialog deleteDialog;
	private AlertDialog locationDialog;
	private ProgressBar waitView;
	
	private PermissionHelper permissionManager;
	
	private RefreshReceiver refreshReceiver;
	private FabScrollAnimator scrollListener;
	
	/**
	 * -1 means no row is selected. A long press sets it and onDestroyActionMode resets it, so
	 * export and delete index TrapType.values() with it only while the action mode is active.
	 */
	private int selectedPosition = -1;
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.deleteContext:
					showDeleteDialog();
					return true;
				case R.id.exportContext:
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					String filename;
					
					// The row position is used as the enum index, so row 0 maps to
					// TrapType.values()[0]; any type without its own case gets the fixed autovelox
					// name.
					switch (TrapType.values()[selectedPosition])
					{
					case BOX:
						filename = getResources().getString(R.string.category_box) + ".txt";
						break;
					case OVERTAKING:
						filename = getResources().getString(R.string.category_overtaking) + ".txt";
						break;
					case TRAFFIC_LIGHT:
						filename = getResources().getString(R.string.category_traffic_light) + ".txt";
						break;
					case AUTOVELOX_MOBILE:
						filename = getResources().getString(R.string.category_mobile_autovelox) + ".txt";
						break;
					case TUTOR:
						filename = getResources().getString(R.string.category_tutor) + ".txt";
						break;
					case ZTL:
						filename = getResources().getString(R.string.category_ztl) + ".txt";
						break;
					default:
						filename = getResources().getString(R.string.category_fixed_autovelox) + ".txt";
						break;
					}
					
					intent.putExtra(Intent.EXTRA_TITLE, filename);
					intent.setType("text/plain");
					// The request code encodes the type, and onActivityResult subtracts 100 to
					// recover it; for example, ordinal 2 gives 102, which maps back to
					// values()[2].
					startActivityForResult(intent, 100 + TrapType.values()[selectedPosition].ordinal());
					// Finishing the mode runs onDestroyActionMode, which resets selectedPosition
					// to -1, so the type must be read before this call.
					mode.finish();
					return true;
				default:
					return false;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context, menu);
			// While a row is selected, the button is hidden and the list is disabled so that no
			// other row can be tapped or long-pressed.
			scrollListener.hide();
			MainActivity.this.getListView().setEnabled(false);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			actionMode = null;
			selectedPosition = -1;
			MainActivity.this.getListView().setEnabled(true);
			adapter.setSelectedPosition(selectedPosition);
			adapter.notifyDataSetChanged();
			scrollListener.show();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{                                                                                                                                                               
			// Returning false tells the framework that the menu inflated in onCreateActionMode
			// needs no changes.
			return false;
		}
	};
	
	/**
	 * Asks for fine location, and also background location on Android 10 and later, under code 5.
	 * The 0 values here stand where other calls pass a rationale string resource.
	 */
	private void requestLocationPermission()
	{
		Map<String,Integer> values = new HashMap<String,Integer>();
		values.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			values.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
		permissionManager.checkOrRequestPermissions(values, 5);
	}
	
	/**
	 * setClipToOutline only exists from Lollipop onward; apart from that call, setupFab below does
	 * the same wiring.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupFabLollipop()
	{
		fab = (ImageButton)findViewById(R.id.fab);
		fab.setClipToOutline(true);
		fab.setOnClickListener(this);
		scrollListener = new FabScrollAnimator(fab, this);
		getListView().setOnScrollListener(scrollListener);
		updateFabState();
	}

	private void setupFab()
	{
		fab = (ImageButton)findViewById(R.id.fab);
		fab.setOnClickListener(this);
		scrollListener = new FabScrollAnimator(fab, this);
		getListView().setOnScrollListener(scrollListener);
		updateFabState();
	}
	
	private void showDeleteDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_alert_title);
		builder.setMessage(R.string.delete_alert_text).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				// selectedPosition is read here before actionMode.finish() resets it; calling them
				// in the other order would index values() with -1.
				MainActivity.this.getFragmentManager().beginTransaction().replace(android.R.id.content, DeleteTrapsFragment.newInstance(TrapType.values()[selectedPosition])).commit();
				actionMode.finish();
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				actionMode.finish();
			}
		});
		
		deleteDialog = builder.create();
		deleteDialog.show();
	}
	
	private void showLocationDialog()
	{
		// The dialog cannot be cancelled and has only a positive button, so leaving it always
		// leads to the location permission request, unless onDestroy dismisses it first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_alert_title);
		builder.setMessage(R.string.location_alert_text).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				requestLocationPermission();
			}
		});
		
		locationDialog = builder.create();
		locationDialog.show();
	}

	/*
	 * Reflects the tracker state on the floating button
	 */
	private void updateFabState()
	{
		// The tracker's running state is read through a static check, so the button can be
		// refreshed from anywhere without holding a reference to the service.
		if (TrapTracker.isRunning())
		{
			fab.setSelected(true);
			fab.setContentDescription(getResources().getString(R.string.close));
		}
		else
		{
			fab.setSelected(false);
			fab.setContentDescription(getResources().getString(R.string.play));
		}
	}

	@Override
	public PermissionHelper getPermissionManager()
	{
		return permissionManager;
	}

	/**
	 * After the EULA is accepted, the location disclosure dialog is shown, and only from there is
	 * the permission requested.
	 */
	@Override
	public void onEulaAccepted()
	{
		showLocationDialog();
	}

	@Override
	public void onMimeTypeSelected(String mimeType, int requestCode)
	{
		// Multiple selection is allowed, so the picker returns either a single URI in getData or
		// several in ClipData, and onActivityResult handles both.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setType(mimeType);
		startActivityForResult(intent, requestCode);
			
	}

	@Override
	public void onLoadFinished(Loader<List<TrapEntry>> loader, List<TrapEntry> traps)
	{
		// Hides the progress spinner once the loader delivers the entries; onLoaderReset shows it
		// again.
		waitView.setVisibility(View.GONE);
		adapter.setEntries(traps);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		/*
		 * Play services resolution: the outcome is not used,
		 * so get out as early as possible
		 */
		if (requestCode == RESOLUTION_REQUEST)
			return;

		// Export results use codes 100 and up. They act only on RESULT_OK with data, and the
		// returned URI is the document the user created.
		if (requestCode >= 100)
		{
			if (resultCode == Activity.RESULT_OK && resultData != null)
				getFragmentManager().beginTransaction().replace(android.R.id.content, ExportTrapsFragment.newInstance(TrapType.values()[requestCode - 100], resultData.getData())).commit();
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// Import results: the first file name picks which import fragment handles every URI in
			// the batch.
			String extension = null;
			Uri uri = null;
			String name = null;
			ClipData clip = null;
			ArrayList<Uri> uris = new ArrayList<Uri>();
			
			// A single selected document arrives in getData; the routing returns early if its name
			// cannot be read.
			if (resultData.getData() != null)
			{
				uris.add(resultData.getData());
				uri = resultData.getData();
				DocumentFile file = DocumentFile.fromSingleUri(this, uri);
				if (file == null)
					return;
				
				if (null == (name = file.getName()))
					return;

				// The extension is the text after the last dot. With dot > 0, a name such as
				// ".csv", whose only dot is the first character, gets no extension and goes to the
				// default fragment, while "traps.kml" yields "kml".
				int dot = name.lastIndexOf('.');
				if (dot > 0)
					extension = name.substring(dot + 1);
			
				// The check is endsWith, not equals, so an extension such as "xcsv" also routes to
				// the CSV loader; anything unmatched goes to DefaultExportFragment.
				if (extension != null && extension.endsWith("csv"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, TrapLoadFragment.newInstance(requestCode, false, uris)).commit();
				else if (extension != null && extension.endsWith("kml"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, KmlImportFragment.newInstance(requestCode, false, uris)).commit();
				else if (extension != null && extension.endsWith("txt"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, DataImportFragment.newInstance(requestCode, false, uris)).commit();
				else if (extension != null && extension.endsWith("asc"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, ImportFragment.newInstance(requestCode, false, uris)).commit();
				else
					getFragmentManager().beginTransaction().replace(android.R.id.content, DefaultExportFragment.newInstance(requestCode, false, uris)).commit();
			}
			else if ((clip = resultData.getClipData()) != null && clip.getItemCount() != 0)
			{
				// Several documents arrive as ClipData items; items without a URI are skipped, and
				// the first collected URI's name decides the fragment for the whole list.
				for (int i = 0; i < clip.getItemCount(); i++)
				{
					uri = clip.getItemAt(i).getUri();
					if (uri != null)
						uris.add(uri);
				}

				DocumentFile file = DocumentFile.fromSingleUri(this, uris.get(0));
				if (file == null)
					return;
					
				if (null == (name = file.getName()))
					return;
				
				int dot = name.lastIndexOf('.');
				if (dot > 0)
					extension = name.substring(dot + 1);
				
				if (extension != null && extension.endsWith("csv"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, TrapLoadFragment.newInstance(requestCode, false, uris)).commit();
				else if (extension != null && extension.endsWith("kml"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, KmlImportFragment.newInstance(requestCode, false, uris)).commit();
				else if (extension != null && extension.endsWith("txt"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, DataImportFragment.newInstance(requestCode, false, uris)).commit();
				else if (extension != null && extension.endsWith("asc"))
					getFragmentManager().beginTransaction().replace(android.R.id.content, ImportFragment.newInstance(requestCode, false, uris)).commit();
				else
					getFragmentManager().beginTransaction().replace(android.R.id.content, DefaultExportFragment.newInstance(requestCode, false, uris)).commit();
			}
		}
	}
	
	/*
	 * FAB on the main activity is used as a power button ON/OFF for the
	 * service/GPS track. By default we consider the user intent is to start record
	 * the service
	 */
	@Override
	public void onClick(View v)
	{
		// Stopping stops both services and closes the activity.
		if (TrapTracker.isRunning())
		{
			stopService(new Intent(this, WarningGPSService.class));
			stopService(new Intent(this, TrapTracker.class));
			finish();
		}
		else
		{
			// From Marshmallow onward, drawing over other apps must be allowed before tracking can
			// start, so the overlay permission dialog comes first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
			{
				new OverlayPermissionDialog().show(getFragmentManager(), OverlayPermissionDialog.className);
			}
			else
			{
				Map<String,Integer> values = new HashMap<String,Integer>();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					values.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
				values.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.access_fine_location_rational);
				
				// True means every permission is already held. Otherwise a request is in flight,
				// and onRequestPermissionsResult case 3 repeats this same start sequence when all
				// permissions are granted.
				if (permissionManager.checkOrRequestPermissions(values, 3))
				{
					Intent serv = new Intent(this, TrapTracker.class);
					serv.putExtra("origin", true);
					
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("map_mode", false))
						startActivity(new Intent(this, MapActivity.class));
					else
						AppPickerFragment.launchAutoStartApp(this);
					
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_warning", false))
						startService(new Intent(this, WarningGPSService.class));
					
					// The alarm is cancelled before the tracker service is started, and the
					// activity closes right after.
					TrapTracker.cancelAlarm(this);
					startService(serv);
					finish();
				}
				else
				{
					// The rationale dialog is shown here only when the helper reports that no
					// system rationale should be shown.
					if (!permissionManager.shouldShowRationale(Manifest.permission.ACCESS_FINE_LOCATION))
						RationaleDialog.newInstance(R.string.access_fine_location_rational).show(getFragmentManager(), "SystemPermissionDialog");	
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		permissionManager = new PermissionHelper(this);
		
		// Greater than KITKAT_WATCH (API 20) means Lollipop (API 21) or later, the level
		// setupFabLollipop needs.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
			setupFabLollipop();
		else
			setupFab();
		
		waitView = (ProgressBar)findViewById(R.id.waitView);
		
		refreshReceiver = new RefreshReceiver();
		adapter = new TrapListAdapter(this);
		
		// Loader id 0 uses this activity as its callbacks: onCreateLoader builds a TrapListLoader
		// and onLoadFinished fills the adapter.
		getLoaderManager().initLoader(0, null, this);
		getListView().setOnItemLongClickListener(this);
		setListAdapter(adapter);

		// PreferenceManager.setDefaultValues records this key once it has run, so the defaults
		// from every settings file are applied only on first launch.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("_has_set_default_values", false))
		{
			PreferenceManager.setDefaultValues(this, R.xml.settings, true);
			PreferenceManager.setDefaultValues(this, R.xml.box, true);
			PreferenceManager.setDefaultValues(this, R.xml.fixed, true);
			PreferenceManager.setDefaultValues(this, R.xml.mobile, true);
			PreferenceManager.setDefaultValues(this, R.xml.overtaking, true);
			PreferenceManager.setDefaultValues(this, R.xml.trafficlight, true);
			PreferenceManager.setDefaultValues(this, R.xml.tutor, true);
			PreferenceManager.setDefaultValues(this, R.xml.ztl, true);
			PreferenceManager.setDefaultValues(this, R.xml.vibration, true);
			PreferenceManager.setDefaultValues(this, R.xml.auto_shutdown, true);
		}
		
		// Recreates the action mode after a configuration change from the values saved in
		// onSaveInstanceState, and reopens the delete dialog if it was showing.
		if (savedInstanceState != null && savedInstanceState.getBoolean("actionMode"))
		{
			selectedPosition = savedInstanceState.getInt("selected");
			adapter.notifyDataSetChanged();
			actionMode = startActionMode(actionModeCallback);
			if (savedInstanceState.getBoolean("deletion"))
			{
				showDeleteDialog();
			}
		}
		
		/**
		 * Handle EULA if not done already.
		 */
		if (getFragmentManager().findFragmentByTag("eula") == null && !EulaDialogFragment.isAccepted(this))
		{
			// The fragment is added under the tag "eula" and looked up by that tag first, so a
			// recreated activity does not stack a second EULA dialog.
			EulaDialogFragment eulaFragment = new EulaDialogFragment();
			getFragmentManager().beginTransaction().add(eulaFragment, "eula").commit();
		}
		else if (savedInstanceState != null && savedInstanceState.getBoolean("locationDisclosure"))
		{
			requestLocationPermission();
		}
	}
	
	@Override
	public Loader<List<TrapEntry>> onCreateLoader(int id, Bundle args)
	{
		return new TrapListLoader(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Showing dialogs are dismissed so they do not outlive the activity; whether they were
		// showing has already been saved in onSaveInstanceState.
		if (deleteDialog != null && deleteDialog.isShowing())
			deleteDialog.dismiss();
		if (locationDialog != null && locationDialog.isShowing())
			locationDialog.dismiss();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only one row can be selected at a time; returning false leaves the long press unconsumed
		// while a mode is already active.
		if (actionMode != null)
		{
			return false;
		}
		actionMode = startActionMode(actionModeCallback);
		selectedPosition = position;
		adapter.setSelectedPosition(selectedPosition);
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	protected void onListItemClick(ListView lv, View view, int position, long id)
	{
		// Taps are ignored while a row is selected, so no import dialog opens during an export or
		// delete.
		if (actionMode != null)
			return;
		
		MimeTypeDialog mtd = MimeTypeDialog.newInstance(position);
		mtd.show(getFragmentManager(), "fileTypeSelectorDialog");
	}

	@Override
	public void onLoaderReset(Loader<List<TrapEntry>> loader)
	{
		// Shows the spinner again and clears the list until a new load delivers entries.
		waitView.setVisibility(View.VISIBLE);
		adapter.setEntries(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.settings:
			{
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			}
			case R.id.map:
			{
				GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

		        int result = availability.isGooglePlayServicesAvailable(this);
				// 0 is ConnectionResult.SUCCESS. With Play services present, the map needs coarse
				// and fine location, storage, and background location on Android 10 and later,
				// requested under code 4.
				if (result == 0)
				{
					Map<String,Integer> values = new HashMap<String,Integer>();
					values.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						values.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
					values.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.access_fine_location_rational);
					values.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_external_storage_rational);

					if (permissionManager.checkOrRequestPermissions(values, 4))
					{
						startActivity(new Intent(this, MapActivity.class));
					}
				}
				else
				{
					// The resolution dialog reports back with RESOLUTION_REQUEST, and
					// onActivityResult ignores that result.
					availability.showErrorDialogFragment(this, result, RESOLUTION_REQUEST);
				}
			}
		}

		// The map case does not return, so it falls through to the superclass like any unhandled
		// item.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result, which happens when the request is interrupted, is ignored, and any
		// single denial aborts; for example, {GRANTED, DENIED} returns without acting.
		if (grantResults.length == 0)
			return;

		for (int x : grantResults)
		{
			if (x == PackageManager.PERMISSION_DENIED)
			{
				return;
			}
		}
		
		switch (requestCode)
		{
			// Same start sequence as the floating button's click, run once the request from
			// onClick is fully granted.
			case 3:
			{
				Intent serv = new Intent(this, TrapTracker.class);
				serv.putExtra("origin", true);
		    	
		    	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("map_mode", false))
		    		startActivity(new Intent(this, MapActivity.class));
		    	else
		    		AppPickerFragment.launchAutoStartApp(this);
		    	
		    	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gps_warning", false))
		    		startService(new Intent(this, WarningGPSService.class));
		    	
		    	TrapTracker.cancelAlarm(this);
				startService(serv);
				finish();
				break;
			}
			case 4:
			{
				startActivity(new Intent(this, MapActivity.class));
				break;
			}
			// Code 5 comes from the location disclosure and needs nothing further once granted.
			case 5:
			{
				break;
			}
			default:
				// Any other code is passed to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume()
	{
		// The receiver is registered for the visible period. The state is also refreshed here to
		// catch tracker changes that happened while the activity was paused.
		IntentFilter intFilter = new IntentFilter("com.zenrotro.speedtrappro.REFRESH");
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intFilter);
		updateFabState();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// These four values are read back in onCreate to restore the action mode, the delete
		// dialog, the selection and the location request.
		outState.putBoolean("actionMode", actionMode != null);
		outState.putBoolean("deletion", deleteDialog != null && deleteDialog.isShowing());
		outState.putInt("selected", selectedPosition);
		outState.putBoolean("locationDisclosure", locationDialog != null && locationDialog.isShowing());
	}
}
