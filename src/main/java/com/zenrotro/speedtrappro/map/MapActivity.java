/*
 * Shows speed traps from a bound MarkerService on a Google map and lets the user filter them and
 * add or delete points. onCreate checks permissions, restores the icon caches and filters, then
 * asks for the map; onMapReady configures it and starts and binds the service, whose connection
 * registers this activity as its listener and refreshes. From then on, camera stops ask for points
 * through the throttled requestPointsAt, and showMarkers redraws them, with numbered icons drawn
 * on a background task and cached per trap kind. A new point's position is held in selectedLatLng
 * while NewPointActivity runs; its result is sent only once the activity has resumed and the
 * service is bound.
 */
package com.zenrotro.speedtrappro.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.SpeedTrap;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.permission.PermissionHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * One activity serves as the callback for the service listener, every map event, preference
 * changes, the filter popup and the map-ready signal, so all of them share the fields below on the
 * main thread.
 */
public class MapActivity extends Activity implements MarkerListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, SharedPreferences.OnSharedPreferenceChangeListener, GoogleMap.OnMapLongClickListener, PopupMenu.OnMenuItemClickListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {
    /**
     * True between onServiceConnected and onServiceDisconnected or onDestroy; requestPointsAt and
     * handlePendingResult do nothing while it is false.
     */
    private boolean serviceBound = false;
    private MarkerService markerService;
    private GoogleMap googleMap;
    /**
     * Set only in onDataChanged, so no location query is sent before the service has first
     * reported data.
     */
    private boolean mapReady = false;
    /**
     * True only on a fresh start, when onMapReady moves the camera to the position saved in
     * preferences by onPause.
     */
    private boolean restoreCamera;
    /**
     * Set in onStop when the stop is part of a configuration change and cleared in onRestart;
     * onDestroy leaves the service running while it is set.
     */
    private boolean stoppedForConfigChange = false;
    /**
     * Time of the last accepted query, used to throttle requestPointsAt; setting it to 0 forces
     * the next query through, and a marker click sets it to now.
     */
    private long lastClickTime = 0;
    /**
     * Markers whose info window was clicked; a marker's index here is the position sent with a
     * delete and later passed to removeMarker.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Scales by densityDpi / 160, so 9 dp on a 480 dpi screen gives 9 * 3 = 27 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
    /**
     * Drawn icons keyed by the number printed on them, one cache per icon kind so equal numbers of
     * different kinds don't collide.
     */
    private BitmapCache fixedIconCache;
    private BitmapCache mobileIconCache;
    private BitmapCache boxIconCache;
    /**
     * The icon tasks still drawing. Traps waiting for an icon are queued per number in the map that
     * matches their kind, and each new queue starts the task that draws its kind's icon.
     */
    private List<MarkerIconTask> pendingIconTasks = new ArrayList<MarkerIconTask>();
    /**
     * Traps waiting for a fixed-kind icon, keyed by speed number; a key is present only while the
     * task for that number is drawing.
     */
    private SparseArray<Queue<SpeedTrap>> fixedPendingMarkers = new SparseArray<Queue<SpeedTrap>>();
    private SparseArray<Queue<SpeedTrap>> mobilePendingMarkers = new SparseArray<Queue<SpeedTrap>>();
    private SparseArray<Queue<SpeedTrap>> boxPendingMarkers = new SparseArray<Queue<SpeedTrap>>();
    /**
     * Result of NewPointActivity held until handlePendingResult can send it through the service.
     */
    private Intent pendingResultIntent = null;

    /**
     * Prints a number onto a copy of an icon resource off the main thread, then on the main thread
     * caches the bitmap and adds every marker queued for that number and kind.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkerIconTask extends AsyncTask<Void, Void, Void> {
        private int markerNumber;
        private Bitmap markerBitmap;
        private int iconResId;

        public MarkerIconTask(int num, int iconResId) {
            this.markerNumber = num;
            this.iconResId = iconResId;
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can
            // draw only into a mutable bitmap; if decoding or copying fails, markerBitmap stays
            // null and onPostExecute returns early.
            Canvas canvas = new Canvas();
            Paint paint;
            Rect bounds = new Rect();
            String text;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setARGB(0xff, 0x00, 0x00, 0x00);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(MapActivity.this,9));
            markerBitmap = BitmapFactory.decodeResource(getResources(), this.iconResId);
            if (markerBitmap == null) return null;
            markerBitmap = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (markerBitmap == null) return null;
            canvas.setBitmap(markerBitmap);
            text = Integer.valueOf(markerNumber).toString();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // drawText takes a baseline, so moving it half the text height below the middle
            // centers the glyphs: on a 60 px tall icon with 20 px tall text, the baseline is 30 +
            // 10 = 40.
            int yPos = (canvas.getHeight() / 2) + Math.abs(bounds.height() / 2); // Move text to vertical center plus half its height
            // The paint is centered, so x is the middle of the bitmap rather than the text's left
            // edge.
            canvas.drawText(text, canvas.getWidth() / 2, yPos, paint);
            return null;
        }
        @Override
        protected void onPostExecute(Void ignore) {
            // onDestroy cancels every pending task, and this check keeps a finished task from
            // touching the map after that.
            if (isCancelled() || markerBitmap == null) return;
            // Flushing drops the queue, so a later miss on this number and kind starts a new task
            // if the cache no longer holds the bitmap.
            MapActivity.this.pendingIconTasks.remove(this);
            BitmapCache iconCache;
            SparseArray<Queue<SpeedTrap>> pendingMarkers;
            // The icon resource chooses the cache and pending map; any resource other than fixed
            // or mobile falls to the box pair.
            if (this.iconResId == R.drawable.marker_fixed) {
                iconCache = fixedIconCache;
                pendingMarkers = fixedPendingMarkers;
            } else if (this.iconResId == R.drawable.marker_mobile) {
                iconCache = mobileIconCache;
                pendingMarkers = mobilePendingMarkers;
            } else {
                iconCache = boxIconCache;
                pendingMarkers = boxPendingMarkers;
            }
            // Bitmap cached - use the drawn icon
            if (iconCache.putBitmap(this.markerNumber, markerBitmap))
                flushPendingMarkers(this.markerNumber, pendingMarkers, BitmapDescriptorFactory.fromBitmap(markerBitmap));
            // Caching failed - use the default marker
            else
                flushPendingMarkers(this.markerNumber, pendingMarkers, BitmapDescriptorFactory.fromResource(R.drawable.markerbox));
        }
    }

    /**
     * Binding links the activity to the service: once connected, it registers as listener, asks
     * for a refresh and sends any point result that arrived before binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MarkerService.LocalBinder binder = (MarkerService.LocalBinder) service;
            serviceBound = true;
            markerService = binder.getService();
            markerService.setListener(MapActivity.this);
            // A result stored by onActivityResult before the service was bound is sent here; if
            // onResume ran first, it found serviceBound false and left the result waiting.
            markerService.refresh();

            if(pendingResultIntent != null)
                handlePendingResult();
        }
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Position for a new point, set by a long press, the GPS menu item, typed coordinates or saved
     * state; handlePendingResult sends it and onPointAdded queries at it and then clears it.
     */
    private LatLng selectedLatLng;
    /**
     * Last position accepted by requestPointsAt, reused when a filter change forces a reload.
     */
    private LatLng lastLatLng;

    private ActionMode actionMode;
    /**
     * While the context action mode is open, all map gestures are off, so the long-pressed
     * position stays where the user chose it.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.map_context, menu);
            if (googleMap != null)
                googleMap.getUiSettings().setAllGesturesEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the context menu changes after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Handle the menu selection
                case R.id.viewMapContext:
                    Intent streetViewIntent = new Intent(MapActivity.this, Streetview.class);
                    streetViewIntent.putExtra("latitude", selectedLatLng.latitude);
                    streetViewIntent.putExtra("longitude", selectedLatLng.longitude);
                    // Finishing the mode runs onDestroyActionMode, which clears actionMode and
                    // turns gestures back on; selectedLatLng is kept for the street view extras
                    // and for the later add-point result.
                    mode.finish();
                    MapActivity.this.startActivity(streetViewIntent);
                    return true;
                case R.id.addPointContext:
                    Intent addPointIntent = new Intent(MapActivity.this, NewPointActivity.class);
                    mode.finish();
                    MapActivity.this.startActivityForResult(addPointIntent, 0);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (googleMap != null)
                googleMap.getUiSettings().setAllGesturesEnabled(true);
        }
    };

    private SharedPreferences prefs;

    // menu items
    boolean[] filterChecked;
    /**
     * Index 0 shows public traps and index 1 shows custom ones, matching the public_filter and
     * private_filter preferences.
     */
    boolean[] publicFilterChecked;

    // interval between two operations of marker fetching, in milliseconds
    private int refreshIntervalMs;

    /**
     * Switches the action bar between the map color and the primary color when the point search
     * field expands or collapses.
     */
    private TransitionDrawable actionBarTransition;
    private ProgressBar progressBar;
    private PermissionHelper permissionChecker = new PermissionHelper(this);

    /**
     * Reads only the GPS provider; returns null if there is no location manager, no fix yet or the
     * permission is missing.
     */
    private Location getLastLocation() {
        LocationManager mgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (mgr != null) {
            try {
                // getLastKnownLocation may return null
                return mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Runs from both onResume and onServiceConnected, so the point is sent by whichever happens
     * last. The category label from the result is matched against the string resources, and an
     * unmatched label falls back to AUTOVELOX_FIXED. Clearing the intent afterwards keeps the
     * point from being sent twice.
     */
    private void handlePendingResult() {
        if(pendingResultIntent != null && serviceBound == true) {
            TrapType category = TrapType.AUTOVELOX_FIXED;

            String catString = pendingResultIntent.getStringExtra("RESULT_CAT");
            int speed = pendingResultIntent.getIntExtra("RESULT_SPEED", 0);
            int heading = pendingResultIntent.getIntExtra("RESULT_DIR_ANGLE", 0);
            int dirType = pendingResultIntent.getIntExtra("RESULT_DIR", 0);

            if (catString.equals(getResources().getString(R.string.category_fixed_autovelox))) {
                category = TrapType.AUTOVELOX_FIXED;
            }
            else if (catString.equals(getResources().getString(R.string.category_mobile_autovelox))) {
                category = TrapType.AUTOVELOX_MOBILE;
            }
            else if (catString.equals(getResources().getString(R.string.category_box))) {
                category = TrapType.BOX;
            }
            else if (catString.equals(getResources().getString(R.string.category_overtaking))) {
                category = TrapType.OVERTAKING;
            }
            else if (catString.equals(getResources().getString(R.string.category_traffic_light))) {
                category = TrapType.TRAFFIC_LIGHT;
            }
            else if (catString.equals(getResources().getString(R.string.category_tutor))) {
                category = TrapType.TUTOR;
            }
            else if (catString.equals(getResources().getString(R.string.category_ztl))) {
                category = TrapType.ZTL;
            }
            // Coordinates are narrowed to float for the service call, which can shift a position
            // by a fraction of a meter.
            markerService.sendAddPoint((float)this.selectedLatLng.latitude, (float)this.selectedLatLng.longitude, speed, category, heading, dirType);

            pendingResultIntent = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if(resultCode == RESULT_OK) {
            if (requestCode == 0) {
                pendingResultIntent = resultIntent;
            }
        }
    }

    /*
      Set on 'options' a custom icon built using 'markerNumber' argument as text.
      If the bitmap is not yet cached, the point is queued as pending and its marker is
      added once the underlying icon has been drawn.

      Return true if the icon was set, false if the point is pending.
    */
    private boolean addMarkerWithIcon(int markerNumber, SpeedTrap trap, MarkerOptions options) {
        Bitmap bitmap;
        SparseArray<Queue<SpeedTrap>> pendingMarkers;
        if (trap.getCategory() == TrapType.AUTOVELOX_FIXED) {
            bitmap = fixedIconCache.getBitmap(markerNumber);
            pendingMarkers = fixedPendingMarkers;
        }
        else if (trap.getCategory() == TrapType.AUTOVELOX_MOBILE) {
            bitmap = mobileIconCache.getBitmap(markerNumber);
            pendingMarkers = mobilePendingMarkers;
        } else {
            bitmap = boxIconCache.getBitmap(markerNumber);
            pendingMarkers = boxPendingMarkers;
        }

        // If bitmap is cached, use it as icon
        if (bitmap != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            options.icon(icon);
            return true;
        }

        // Only the first miss for a number and kind creates the queue and starts a task. For
        // example, three fixed traps limited to 50 with nothing cached make one task; all three
        // wait in the same queue and get markers when it finishes.
        Queue<SpeedTrap> queue = pendingMarkers.get(markerNumber);

        // Create empty queue if no marker exist, and launch the AsyncTask that draws its icon
        if (queue == null) {
            queue = new LinkedList<SpeedTrap>();
            pendingMarkers.put(markerNumber, queue);
            MarkerIconTask newTask = new MarkerIconTask(markerNumber, trap.getMarkerIcon());
            pendingIconTasks.add(newTask);
            newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Add element to the queue
        queue.add(trap);
        return false;
    }

    /**
     * Pads the top of the map by the action bar height so the map's own controls and centering
     * leave room for the bar; -1 is the value used if the attribute is not found.
     */
    private void setMapPadding() {
        // Compute ActionBar dimension and set map padding
        int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
        TypedValue tv = new TypedValue();
        TypedArray a = obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1 /* default size */);
        a.recycle();
        googleMap.setPadding(0, actionBarHeight, 0, 0);
    }

    /**
     * Adds a marker for every trap queued under this number with the same icon, then drops the
     * queue so a later cache miss for the number starts a new task.
     */
    private void flushPendingMarkers(int markerNumber, SparseArray<Queue<SpeedTrap>> pendingMarkers, BitmapDescriptor icon) {
        Queue<SpeedTrap> queue = pendingMarkers.get(markerNumber);
        if (queue == null) return;
        while (!queue.isEmpty()) {
            SpeedTrap trap = queue.poll();
            // Unlike the other markers, these are added after showMarkers has returned, whenever
            // the icon task finishes.
            if (trap == null) continue;
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(trap.getLatitude(), trap.getLongitude()))
                    .snippet(getString(R.string.map_snippet))
                    .icon(icon))
                    .setTag(trap);
        }
        pendingMarkers.remove(markerNumber);
    }

    /**
     * Throttles queries: with a 5000 ms interval and the last query at t = 1000, a call at t =
     * 4000 is dropped and not retried, while one at t = 6000 is sent and becomes the new reference
     * time.
     */
    public void requestPointsAt(LatLng pos) {
        if(!mapReady || !serviceBound || pos == null)
            return;
        long current = System.currentTimeMillis();
        if (current - lastClickTime < refreshIntervalMs) return;
        lastClickTime = current;
        lastLatLng = pos;

        markerService.sendLocationQuery((float) pos.latitude, (float) pos.longitude);
    }

    public void showFilterMenu() {
        // Search for an anchor view for the popup
        View anchor = findViewById(R.id.filter_menu);
        if (anchor == null)
            anchor = findViewById(R.id.gps_menu);
        if (anchor == null)
            anchor = findViewById(R.id.mypoints_menu);
        if (anchor == null)
            return;

        PopupMenu popup = new PopupMenu(this, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.filter_popup, popup.getMenu());
        Menu menu = popup.getMenu();
        // Update menu item status
        for (int i = 0; i < menu.size() - 2; i++) {
            menu.getItem(i).setChecked(filterChecked[i]);
        }
        for (int j = menu.size() - 2; j < menu.size(); j++) {
            menu.getItem(j).setChecked(publicFilterChecked[j - (menu.size() - 2)]);
        }
        popup.show();
    }

    /**
     * Asks the service to delete the clicked trap. The marker's index in markers is passed as its
     * position, the same index removeMarker takes, and adding a marker only when it is absent
     * keeps one index per marker.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if(markers.contains(marker) == false)
            markers.add(marker);

        int position = markers.indexOf(marker);

        SpeedTrap trap = (SpeedTrap) marker.getTag();
        if(trap != null)
            markerService.sendDeletePoint(trap.getId(), position, trap.getCategory());
    }

    /**
     * Clears the map and redraws every trap that passes both filters. Traps with one of the three
     * numbered icons and a positive speed limit get a drawn icon; each other trap uses its
     * resource icon.
     */
    @Override
    public void showMarkers(List<SpeedTrap> data) {
        googleMap.clear();

        String snippet = getString(R.string.map_snippet);
        for (int i = 0, datasz = data.size(); i < datasz; i++) {
            SpeedTrap trap = data.get(i);

            // Filtered category
            if (!filterChecked[trap.getCategory().ordinal()])
                continue;

            // Private/Public filter
            if ((trap.isCustom() && !publicFilterChecked[1]) ||
                    (!trap.isCustom() && !publicFilterChecked[0]))
                continue;

            int markerIcon = trap.getMarkerIcon();
            int speedLimit = trap.getSpeedLimit();

            // Only the three numbered icon resources with a speed limit above 0 get a drawn number;
            // every other trap uses its plain resource icon.
            if ((markerIcon == R.drawable.marker_mobile || markerIcon == R.drawable.marker_fixed || markerIcon == R.drawable.marker_box) && speedLimit > 0) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(trap.getLatitude(), trap.getLongitude()))
                        .snippet(snippet);

                // If the icon is not cached yet, the trap waits in a queue and its marker is added
                // later by flushPendingMarkers.
                if (addMarkerWithIcon(speedLimit, trap, markerOptions))
                    googleMap.addMarker(markerOptions).setTag(trap);
            } else {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(trap.getLatitude(), trap.getLongitude()))
                        .snippet(snippet)
                        .icon(BitmapDescriptorFactory.fromResource(markerIcon)))
                        .setTag(trap);
            }
        }
    }

    /**
     * Returning false keeps the map's default click behavior. Stamping the time blocks the query
     * that the resulting camera move would otherwise trigger for one interval.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        lastClickTime = System.currentTimeMillis();
        return false;
    }

    /**
     * Removes the marker at a delete position and leaves its slot empty.
     */
    @Override
    public void removeMarker(int position) {
        Marker marker = markers.get(position);
        // The slot is emptied, not removed, so the positions of deletes still pending stay valid.
        markers.set(position, null);
        if (marker != null)
            marker.remove();
    }

    /**
     * Marks the map ready for queries and asks for points at the current camera center; the
     * throttle still applies, so a recent query can cause this one to be dropped.
     */
    @Override
    public void onDataChanged() {
        progressBar.setVisibility(View.GONE);
        mapReady = true;
        LatLng pos = googleMap.getCameraPosition().target;
        requestPointsAt(pos);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        if (restoreCamera) {
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(prefs.getFloat("lastLat", 0),
                                    prefs.getFloat("lastLong", 0)),
                                    prefs.getFloat("lastZoom", 2))
            );
        }
        setMapPadding();

        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        // With map_mode on, the location follower becomes the map's location source and the saved
        // traffic setting is applied.
        if (prefs.getBoolean("map_mode", false)) {
            googleMap.setLocationSource(new LocationFollower(googleMap,
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE)));
            googleMap.setTrafficEnabled(prefs.getBoolean("traffic", false));
        }


        googleMap.setInfoWindowAdapter(new InfoWindowAdapter(getApplicationContext(), getLayoutInflater()));

        // Keep the map UI control disabled while in 'action mode'
        if(actionMode != null)
            googleMap.getUiSettings().setAllGesturesEnabled(false);

        // Now that the maps are ready, start service
        Intent startServiceIntent = new Intent(MapActivity.this, MarkerService.class);
        // Starting as well as binding keeps the service alive apart from the binding; onDestroy
        // stops it unless the activity is only being recreated.
        startService(startServiceIntent);
        bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPointAdded() {
        if(selectedLatLng != null) {
            lastClickTime = 0;
            requestPointsAt(selectedLatLng);
            selectedLatLng = null;
        }
    }

    @Override
    public void onMapLongClick(LatLng pos) {
        this.selectedLatLng = pos;
        actionMode = startActionMode(actionModeCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!permissionChecker.hasPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            finish();
            return;
        }

        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("map_mode", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        int textColor = ContextCompat.getColor(this, R.color.textMapActionBarColor);

        if (actionBar != null) {
            // Masking drops the alpha byte so the color prints as six hex digits: 0xFF336699
            // becomes #336699 in the title's font tag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                actionBar.setTitle(Html.fromHtml("<font color=\"" + String.format("#%06X", (0xFFFFFF & textColor)) + "\">" + getString(R.string.app_name) + "</font>", Html.FROM_HTML_MODE_LEGACY));
            else
                actionBar.setTitle(Html.fromHtml("<font color=\"" + String.format("#%06X", (0xFFFFFF & textColor)) + "\">" + getString(R.string.app_name) + "</font>"));
        }

        setContentView(R.layout.map_layout);
        progressBar = (ProgressBar) findViewById(R.id.treeWaitView);

        Drawable color1, color2;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            color1 = new ColorDrawable(this.getResources().getColor(R.color.primaryMapActionBarColor));
            color2 = new ColorDrawable(this.getResources().getColor(R.color.colorPrimary));
        }
        else {
            color1 = new ColorDrawable(this.getResources().getColor(R.color.primaryMapActionBarColor, null));
            color2 = new ColorDrawable(this.getResources().getColor(R.color.colorPrimary, null));
        }
        // Starts at the map action bar color and moves to the primary color when the transition
        // runs.
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {color1, color2});

        actionBarTransition = transitionDrawable;
        if(actionBar != null)
            actionBar.setBackgroundDrawable(transitionDrawable);

        // Restore bitmap caches
        final MarkerCacheFragment retainedMarkers = MarkerCacheFragment.getInstance(getFragmentManager());
        fixedIconCache = retainedMarkers.fixedIconCache;
        if (fixedIconCache == null) {
            // Get max memory
            final int maxMemSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemSize / 8; // Allocate 1/8 of max memory

            retainedMarkers.fixedIconCache = fixedIconCache = new BitmapCache(cacheSize);
        }
        mobileIconCache = retainedMarkers.mobileIconCache;
        if (mobileIconCache == null) {
            // Get max memory
            final int maxMemSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemSize / 8; // Allocate 1/8 of max memory

            retainedMarkers.mobileIconCache = mobileIconCache = new BitmapCache(cacheSize);
        }
        boxIconCache = retainedMarkers.boxIconCache;
        if (boxIconCache == null) {
            // Get max memory
            final int maxMemSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemSize / 8; // Allocate 1/8 of max memory

            retainedMarkers.boxIconCache = boxIconCache = new BitmapCache(cacheSize);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // After recreation, the camera is not moved from preferences, and the filters come from
        // the bundle. A selection is restored only if both coordinates differ from the -1 default,
        // and its action mode reopens only if it was open.
        if(savedInstanceState != null) {
            restoreCamera = false;
            double savedLatitude = savedInstanceState.getDouble("lastLat", -1);
            double savedLongitude = savedInstanceState.getDouble("lastLong", -1);
            if(savedLatitude != -1 && savedLongitude != -1) {
                selectedLatLng = new LatLng(savedLatitude, savedLongitude);
                if (savedInstanceState.getBoolean("actionMode"))
                    actionMode = startActionMode(actionModeCallback);
            }
            filterChecked = savedInstanceState.getBooleanArray("checkedPopup");
            publicFilterChecked = savedInstanceState.getBooleanArray("publicCheckedPopup");
        }
        else {
            // First time run
            restoreCamera = true;

            // On a fresh start each filter is read from the value onPause last saved, and a
            // missing value shows the category.
            filterChecked = new boolean[TrapType.values().length];
            filterChecked[TrapType.AUTOVELOX_FIXED.ordinal()] = prefs.getBoolean("autovelox_fixed_filter", true);
            filterChecked[TrapType.AUTOVELOX_MOBILE.ordinal()] = prefs.getBoolean("autovelox_mobile_filter", true);
            filterChecked[TrapType.TRAFFIC_LIGHT.ordinal()] = prefs.getBoolean("autovelox_traffic_light_filter", true);
            filterChecked[TrapType.BOX.ordinal()] = prefs.getBoolean("box_filter", true);
            filterChecked[TrapType.TUTOR.ordinal()] = prefs.getBoolean("tutor_filter", true);
            filterChecked[TrapType.OVERTAKING.ordinal()] = prefs.getBoolean("overtaking_filter", true);
            filterChecked[TrapType.ZTL.ordinal()] = prefs.getBoolean("ztl_filter", true);

            publicFilterChecked = new boolean[2];
            publicFilterChecked[0] = prefs.getBoolean("public_filter", true);
            publicFilterChecked[1] = prefs.getBoolean("private_filter", true);
        }

        // Read in seconds and stored in milliseconds; onSharedPreferenceChanged updates it the
        // same way.
        refreshIntervalMs = prefs.getInt("bar_refresh_time", 5);
        refreshIntervalMs *= 1000;

        prefs.registerOnSharedPreferenceChangeListener(this);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, which also starts the service.
        mapFragment.getMapAsync(this);
    }

    /*
        Add custom Listener to the mypoints_menu button to showing animations
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        if (prefs.getBoolean("map_mode", false)) {
            // map_mode picks between the two menu layouts; both are expected to have the mypoints
            // item, whose action view is used below.
            inflater.inflate(R.menu.map_menu, menu);
        }
        else {
            inflater.inflate(R.menu.map_editor_menu, menu);
        }

        MenuItem searchItem = menu.findItem(R.id.mypoints_menu);
        View view = searchItem.getActionView();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding the field starts the color change over 300 ms and collapsing it runs
                // the change back.
                actionBarTransition.startTransition(300);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                actionBarTransition.reverseTransition(300);
                return true;
            }
        });
        EditText locationField = (EditText) view.findViewById(R.id.my_point);
        locationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handle done/enter: the text is "longitude,latitude"
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    String text = v.getText().toString();
                    // The field holds "longitude,latitude", so "12.5,41.9" gives longitude 12.5
                    // and latitude 41.9; any other count of parts shows the usage message.
                    String[] splitted = text.split(",");
                    if (splitted.length != 2) {
                        Toast.makeText(MapActivity.this, getResources().getString(R.string.usage), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    float longitude = 0.0f, latitude = 0.0f;
                    try {
                        latitude = Float.valueOf(splitted[1]);
                        longitude = Float.valueOf(splitted[0]);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(MapActivity.this, getResources().getString(R.string.usage), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Values outside the valid coordinate ranges are refused before a point is
                    // started.
                    if (longitude > 180 || longitude < -180 || latitude > 90 || latitude < -90) {
                        Toast.makeText(MapActivity.this, getResources().getString(R.string.usage), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // The typed position goes through the same add-point flow as a long press,
                    // using request code 0.
                    MapActivity.this.selectedLatLng = new LatLng(latitude, longitude);
                    Intent intent = new Intent(MapActivity.this, NewPointActivity.class);
                    MapActivity.this.startActivityForResult(intent, 0);
                    return true;
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(serviceBound) {
            markerService.clearListener();
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if(!stoppedForConfigChange)
            stopService(new Intent(MapActivity.this, MarkerService.class));

        if(googleMap != null) {
            googleMap.setOnCameraIdleListener(null);
            googleMap.setOnMarkerClickListener(null);
            googleMap.setOnInfoWindowClickListener(null);
            googleMap.setOnMapLongClickListener(null);
        }
        if(prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        for (MarkerIconTask task : pendingIconTasks) {
            task.cancel(true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fixed_autovelox_popup:
                filterChecked[TrapType.AUTOVELOX_FIXED.ordinal()] = !filterChecked[TrapType.AUTOVELOX_FIXED.ordinal()];
                break;
            case R.id.mobile_autovelox_popup:
                filterChecked[TrapType.AUTOVELOX_MOBILE.ordinal()] = !filterChecked[TrapType.AUTOVELOX_MOBILE.ordinal()];
                break;
            case R.id.traffic_light_popup:
                filterChecked[TrapType.TRAFFIC_LIGHT.ordinal()] = !filterChecked[TrapType.TRAFFIC_LIGHT.ordinal()];
                break;
            case R.id.box_popup:
                filterChecked[TrapType.BOX.ordinal()] = !filterChecked[TrapType.BOX.ordinal()];
                break;
            case R.id.tutor_popup:
                filterChecked[TrapType.TUTOR.ordinal()] = !filterChecked[TrapType.TUTOR.ordinal()];
                break;
            case R.id.overtaking_popup:
                filterChecked[TrapType.OVERTAKING.ordinal()] = !filterChecked[TrapType.OVERTAKING.ordinal()];
                break;
            case R.id.ztl_popup:
                filterChecked[TrapType.ZTL.ordinal()] = !filterChecked[TrapType.ZTL.ordinal()];
                break;
            case R.id.public_popup:
                publicFilterChecked[0] = !publicFilterChecked[0];
                break;
            case R.id.custom_popup:
                publicFilterChecked[1] = !publicFilterChecked[1];
                break;
            default:
                return false;
        }

        lastClickTime = 0; // enforce reload data
        requestPointsAt(lastLatLng);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.gps_menu:
                Location lastLocation = getLastLocation();
                if (lastLocation != null) {
                    selectedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    Intent newPointIntent = new Intent(MapActivity.this.getBaseContext(), NewPointActivity.class);
                    startActivityForResult(newPointIntent, 0);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.position_not_available), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.filter_menu:
                showFilterMenu();
                return true;
            case R.id.traffic_menu:
                if (googleMap != null) {
                    googleMap.setTrafficEnabled(!googleMap.isTrafficEnabled());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (googleMap == null)
            return;
        // persist camera position and filters
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("lastLat", (float) googleMap.getCameraPosition().target.latitude);
        editor.putFloat("lastLong", (float) googleMap.getCameraPosition().target.longitude);
        editor.putFloat("lastZoom", googleMap.getCameraPosition().zoom);
        editor.putBoolean("traffic", googleMap.isTrafficEnabled());
        editor.putBoolean("autovelox_fixed_filter", filterChecked[TrapType.AUTOVELOX_FIXED.ordinal()]);
        editor.putBoolean("autovelox_mobile_filter", filterChecked[TrapType.AUTOVELOX_MOBILE.ordinal()]);
        editor.putBoolean("autovelox_traffic_light_filter", filterChecked[TrapType.TRAFFIC_LIGHT.ordinal()]);
        editor.putBoolean("box_filter", filterChecked[TrapType.BOX.ordinal()]);
        editor.putBoolean("tutor_filter", filterChecked[TrapType.TUTOR.ordinal()]);
        editor.putBoolean("overtaking_filter", filterChecked[TrapType.OVERTAKING.ordinal()]);
        editor.putBoolean("ztl_filter", filterChecked[TrapType.ZTL.ordinal()]);
        editor.putBoolean("public_filter", publicFilterChecked[0]);
        editor.putBoolean("private_filter", publicFilterChecked[1]);
        editor.apply();
    }

    @Override
    protected void onRestart() {
        stoppedForConfigChange = false;
        super.onRestart();
    }

    @Override
    protected void onResume(){
        super.onResume();

        if(!permissionChecker.hasPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            finish();
            return;
        }
        // Check a pending point
        handlePendingResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The filters go into the bundle so a recreated activity keeps the current choices rather
        // than the last saved preferences.
        outState.putBooleanArray("checkedPopup", filterChecked);
        outState.putBooleanArray("publicCheckedPopup", publicFilterChecked);
        // The selection is saved while it waits for NewPointActivity too; a restore reopens its
        // action mode only if it was open.
        if(selectedLatLng != null) {
            outState.putDouble("lastLat", selectedLatLng.latitude);
            outState.putDouble("lastLong", selectedLatLng.longitude);
            outState.putBoolean("actionMode", actionMode != null);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if(key.equals("bar_refresh_time")) {
            refreshIntervalMs = sp.getInt(key, 5);
            refreshIntervalMs *= 1000;
        }
        else if (key.equals("map_mode")) {
            boolean enabled = sp.getBoolean(key, false);
            if (enabled)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();

        // onStop is called even if another activity comes over;
        // search for configuration changes in such case
        if(isChangingConfigurations())
            stoppedForConfigChange = true;
    }
    @Override
    public void onCameraIdle() {
        if (googleMap != null) {
            LatLng latLng = googleMap.getCameraPosition().target;
            requestPointsAt(latLng);
        }
    }
}
