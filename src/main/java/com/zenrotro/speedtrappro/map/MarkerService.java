package com.zenrotro.speedtrappro.map;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;

import com.zenrotro.speedtrappro.DatabaseLoader;
import com.zenrotro.speedtrappro.SpeedTrap;
import com.zenrotro.speedtrappro.TrapDatabase;
import com.zenrotro.speedtrappro.TrapListener;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import java.util.List;

/**
 * The service that handles a {@link TrapDatabase} and processes database requests on a worker thread.
 */
public class MarkerService extends Service
        implements TrapListener, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {

    //Constants for message communication
    private static final int MW_WHAT_DBQUERY = 1, MW_WHAT_DBDELETE = 2, MW_WHAT_DBADD = 3;

    /**
     * A binder that allows local binding {@see Service}.
     */
    public class LocalBinder extends Binder {
        /**
         * Valid only for clients in the same process, since it hands out the service object
         * itself.
         */
        MarkerService getService() {
            return MarkerService.this;
        }
    }

    /**
     * The binder returned to bound clients.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * The thread that processed the DB messages
     */
    private HandlerThread workerThread;

    /**
     * The loaded trap database
     */
    private volatile TrapDatabase dataSource;

    /**
     * The query result listener
     */
    private MarkerListener listener;

    /**
     * Handler for the work thread
     */
    private Handler workerHandler;

    /**
     * The handler to run on UI
     */
    private Handler mainHandler;

    /**
     * The number of nearest points a query returns
     */
    private int poiCount;

    /**
     * The DB loader thread executor
     **/
    private DatabaseLoader loaderThread;

    /**
     * Create the service: it loads and handles database connection in a different thread and translate DB calls to
     * messages to this thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //Create the thread
        workerThread = new HandlerThread("mapWorker", Process.THREAD_PRIORITY_FOREGROUND);
        // The thread is started before its looper is read, because getLooper returns null for a
        // thread that was never started.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);

        //Load the poi count
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The count defaults to 200 until the preference is set, and onSharedPreferenceChanged
        // keeps it current afterwards.
        poiCount = preferences.getInt("bar_map_poi", 200);
        // This registration is undone in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);

        //Nullify the listener
        listener = null;

        //Create a loader thread to fetch the DB
        loaderThread = new DatabaseLoader(SpeedTrapPro.fromContext(getApplication()).getPoiDatabase(), this);

        //Get the handler to run on UI
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Destroy the service, no more processing can be done, close the work thread.
     */
    @Override
    public void onDestroy() {
        // quitSafely (API 18 and up) lets messages already due run before the looper stops. Plain
        // quit on older releases drops every pending message, including queued adds and deletes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerThread.quitSafely();
        } else {
            workerThread.quit();
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * React to database load submitting a runnable that calls listener.onDataChanged().
     */
    @Override
    public void onTrapDatabaseLoaded(TrapDatabase database) {
        // The listener is only touched from the main thread, so the notification is posted there
        // rather than called directly.
        this.dataSource = database;
        mainHandler.post(new DataChangedNotifier());
    }

    /**
     * React to messages on the work thread. It serves requests to query, delete and add points.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on workerThread. Results go back through mainHandler so that listener is always
        // read on the main thread. An unknown what code is ignored but still reported as handled.
        switch (msg.what) {
            case MW_WHAT_DBQUERY: {
                float latitude = msg.getData().getFloat("lat");
                float longitude = msg.getData().getFloat("lon");
                // The result list is handed to the main thread, and the worker keeps no reference
                // to it.
                // Before the loader has set dataSource there is nothing to query; onDataChanged
                // asks again once it has.
                if (dataSource != null)
                    mainHandler.post(new ResultsPoster(dataSource.queryNearby(latitude, longitude, poiCount)));
                break;
            }
            case MW_WHAT_DBDELETE: {
                long id = msg.getData().getLong("id");
                int position = msg.getData().getInt("position");
                // type holds an enum name written by sendDeletePoint; valueOf throws for any other
                // string.
                TrapType category = TrapType.valueOf(msg.getData().getString("type"));
                new PointDeleter(SpeedTrapPro.fromContext(getApplication()).getPoiDatabase(),
                        id, position, category).run();
                break;
            }

            case MW_WHAT_DBADD: {
                float latitude = msg.getData().getFloat("lat");
                float longitude = msg.getData().getFloat("lon");
                int velocity = msg.getData().getInt("vel");
                TrapType category = TrapType.valueOf(msg.getData().getString("type"));
                int direction = msg.getData().getInt("direction");
                int dirType = msg.getData().getInt("dir_type");
                new PointSaver(SpeedTrapPro.fromContext(getApplication()).getPoiDatabase(),
                        latitude, longitude, velocity, category, direction, dirType).run();
                break;
            }
        }
        return true;
    }

    /**
     * Set the {@link MarkerListener}. It is set only if no listener is set yet.
     * @param markerListener The designated listener
     */
    public void setListener(MarkerListener markerListener) {
        // A second listener is ignored while one is set, so clearListener or onUnbind has to run
        // first.
        if (listener == null) listener = markerListener;
    }

    /**
     * Remove the current listener.
     */
    public void clearListener() {
        //Remove the listener
        listener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //Remove the listener
        this.listener = null;
        // Returning false means onRebind is not called when clients bind again, so listener stays
        // null until setListener is called.
        return false;
    }

    /**
     * A runnable that asks for a database location to be deleted.
     */
    private class PointDeleter implements Runnable {

        private TrapType type;
        private long id;
        private int position;
        private PoiDatabase database;

        public PointDeleter(PoiDatabase database, long id, int position, TrapType category) {
            this.database = database;
            this.id = id;
            this.type = category;
            this.position = position;
        }

        /**
         * Remove a point from db. It communicate to the UI thread to remove the marker associated with the point too.
         */
        @Override
        public void run() {
            //Remove the point and notify on main thread
            try {
                SQLiteDatabase db = database.getWritableDatabase();
                // Coordinates are read before the row is deleted, and they are passed to
                // dataSource.removeTrapsAt.
                float[] coordinates = database.getCoordinates(db, id, type);
                if (dataSource != null)
                    dataSource.removeTrapsAt(coordinates[0], coordinates[1]);
                database.deleteById(db, id, type);
                database.closeDatabase(db);
                // The marker position from the request is echoed back so the listener can drop
                // that marker. If a SQLiteException occurs, nothing is posted and the marker
                // stays.
                mainHandler.post(new PointRemovedNotifier(position));
            } catch (SQLiteException ignored) {
            }
        }
    }

    /**
     * A runnable that saves a new point to db and notifies the UI.
     */
    private class PointSaver implements Runnable {

        private PoiDatabase database;
        private TrapType type;
        private float lat, lon;
        private int speed, direction, directionType;

        public PointSaver(PoiDatabase database, float latitude, float longitude, int velocity, TrapType category,
                          int direction, int directionType) {
            this.database = database;
            lat = latitude;
            lon = longitude;
            speed = velocity;
            type = category;
            this.direction = direction;
            this.directionType = directionType;
        }

        @Override
        public void run() {
            SQLiteDatabase db;
            //Open the database
            try {
                // If the database cannot be opened, the add is dropped and no refresh is posted.
                db = database.getWritableDatabase();
            }
            catch (SQLiteException e) {
                return;
            }

            long id;
            boolean isUserAdded;

            // Only the three speed categories persist the chosen velocity; the others store speed
            // 0 in dataSource. Any TrapType not listed skips both the insert and the addTrap.
            switch (type) {
                case TUTOR:
                case TRAFFIC_LIGHT:
                case OVERTAKING:
                case ZTL:
                    isUserAdded = true;
                    id = database.insert(db, lat, lon, type, isUserAdded, direction, directionType);
                    if (dataSource != null)
                        dataSource.addTrap(lat, lon, 0, type, id, isUserAdded, direction, directionType);
                    break;
                case AUTOVELOX_FIXED:
                case AUTOVELOX_MOBILE:
                case BOX:
                    isUserAdded = true;
                    id = database.insertWithVelocity(db, lat, lon, speed, type, isUserAdded, direction, directionType);
                    if (dataSource != null)
                        dataSource.addTrap(lat, lon, speed, type, id, isUserAdded, direction, directionType);
                    break;
            }
            database.closeDatabase(db);

            // This is posted after addTrap and close, so the listener sees the new trap already in
            // dataSource.
            mainHandler.post(new RefreshNotifier());
        }
    }

    /**
     * Notify the {@link MarkerListener} that the point of a marker position has been deleted.
     */
    private class PointRemovedNotifier implements Runnable {

        private int position;

        public PointRemovedNotifier(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.removeMarker(position);
            }
        }
    }

    /**
     * Notify the listener after a point has been added.
     */
    private class RefreshNotifier implements Runnable {

        @Override
        public void run() {
            if (listener != null) {
                listener.onPointAdded();
            }
        }
    }

    /**
     * React to database load notifying listener if any.
     */
    private class DataChangedNotifier implements Runnable {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * React to database results arrived notifying the designated listener.
     */
    private class ResultsPoster implements Runnable {

        List<SpeedTrap> results;

        ResultsPoster(List<SpeedTrap> list) {
            results = list;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.showMarkers(results);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //This is the map query's point count
        if (key.equals("bar_map_poi")) {
            poiCount = sharedPreferences.getInt(key, 200);
        }
    }

    /**
     * Send insert of a new point to database
     *
     * @param latitude  The point latitude
     * @param longitude The point longitude
     */
    public void sendAddPoint(float latitude, float longitude, int velocity, TrapType category, int direction, int directionType) {
        // These keys must match the ones read in handleMessage for MW_WHAT_DBADD. The category
        // travels as its enum name.
        Bundle aBundle = new Bundle();
        aBundle.putFloat("lat", latitude);
        aBundle.putFloat("lon", longitude);
        aBundle.putInt("vel", velocity);
        aBundle.putString("type", category.name());
        aBundle.putInt("direction", direction);
        aBundle.putInt("dir_type", directionType);
        Message aMessage = workerHandler.obtainMessage(MW_WHAT_DBADD);
        aMessage.setData(aBundle);
        aMessage.sendToTarget();
    }

    /**
     * Send deletion of a point to database
     *
     * @param id The point id
     * @param position The graphical marker position
     * @param category The point category
     */
    public void sendDeletePoint(long id, int position, TrapType category) {
        Bundle aBundle = new Bundle();
        aBundle.putLong("id", id);
        aBundle.putInt("position", position);
        aBundle.putString("type", category.name());
        Message aMessage = workerHandler.obtainMessage(MW_WHAT_DBDELETE);
        aMessage.setData(aBundle);
        aMessage.sendToTarget();
    }

    /**
     * Send request to database to fetch points near location
     *
     * @param latitude  The user location latitude
     * @param longitude The user location longitude
     **/
    public void sendLocationQuery(float latitude, float longitude) {
        // Only the latest location matters, so pending queries are dropped. A burst of location
        // updates then runs one query instead of a backlog. A query already running is not
        // affected.
        workerHandler.removeMessages(MW_WHAT_DBQUERY);
        Bundle aBundle = new Bundle();
        aBundle.putFloat("lat", latitude);
        aBundle.putFloat("lon", longitude);
        Message aMessage = workerHandler.obtainMessage(MW_WHAT_DBQUERY);
        aMessage.setData(aBundle);
        aMessage.sendToTarget();
    }

    /**
     * Load the database if needed, otherwise notify the listener that data is available.
     */
    public void refresh() {
        //If database is not loaded, start the loader thread
        if (dataSource == null && loaderThread != null && !loaderThread.isAlive()) {
            // A load already in progress is not started twice. Once dataSource is set, the else
            // branch notifies instead.
            loaderThread.start();
        }
        //Otherwise dispatch already available result
        else
        if (dataSource != null && listener != null){
            // Unlike the posted notifications, this one runs on the caller's thread.
            listener.onDataChanged();
        }
    }
}
