/*
 * Handles messages from a paired wearable through the Wearable MessageClient. A
 * "/action/SavePoint" message stores a trap point in the app's POI database. It takes the
 * coordinates from the payload or from the last known GPS fix, then answers the sending node on
 * "/res/SavePoint" with one byte: 1 for success, 0 for failure. A "/action/ToggleService" message
 * starts or stops tracking through WidgetProvider.toggleService. The messageClient that both reply
 * helpers use is obtained in onCreate.
 */
package com.zenrotro.speedtrappro.wear;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;

import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;
import com.zenrotro.speedtrappro.widget.WidgetProvider;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class SpeedTrapWearService extends WearableListenerService {

    private MessageClient messageClient;

    /**
     * Each reply goes to the node that sent the request, and the single byte is the whole result.
     */
    private void sendSuccess(String node) {
        byte[] ok = new byte[1];
        ok[0] = 1;
        messageClient.sendMessage(node,"/res/SavePoint",ok);
    }

    private void sendFailure(String node) {
        byte[] fail = new byte[1];
        fail[0] = 0;
        messageClient.sendMessage(node,"/res/SavePoint",fail);
    }


    /*****************************************************
     * MessageEventListener                              *
     *****************************************************/

    @Override
    public void onMessageReceived (MessageEvent messageEvent) {
            if (messageEvent.getPath().equals("/action/SavePoint")) {

                Location location = null;
                float latitude;
                float longitude;


                byte[] dataArray = messageEvent.getData();

                // A longer payload carries explicit coordinates. A one-byte payload holds only the
                // trap type and falls back to the device's GPS fix.
                if (dataArray.length > 1) {
                    String data = new String(dataArray);

                    // The first byte serves both as the type ordinal and as the first field. A
                    // payload of byte 2 followed by ";45.5;9.2" splits into three parts, and only
                    // the last two are parsed as latitude and longitude.
                    String[] splitted = data.split(";");

                    if (splitted.length != 3) {
                        sendFailure(messageEvent.getSourceNodeId());
                        return;
                    }

                    try {
                        latitude = Float.parseFloat(splitted[1]);
                        longitude = Float.parseFloat(splitted[2]);
                    } catch (NumberFormatException e) {
                        sendFailure(messageEvent.getSourceNodeId());
                        return;
                    }
                } else {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if(locationManager == null) {
                        sendFailure(messageEvent.getSourceNodeId());
                        return;
                    }

                    // Runs the location query under this process's own identity instead of the
                    // incoming caller's, and the finally block restores the identity even if the
                    // call throws.
                    long token = Binder.clearCallingIdentity();
                    try {
                        // A SecurityException, for example when location permission is missing,
                        // leaves location null, and the request is then answered as a failure
                        // below.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } catch (SecurityException _s) {
                    } finally {
                        Binder.restoreCallingIdentity(token);
                    }

                    if(location == null) {
                        sendFailure(messageEvent.getSourceNodeId());
                        return;
                    }

                    latitude = (float) location.getLatitude();
                    longitude = (float) location.getLongitude();

                }

                TrapType type;
                try {
                    // The first payload byte is used as the TrapType ordinal. A negative or
                    // out-of-range value throws and is answered as a failure.
                    type = TrapType.values()[dataArray[0]];
                } catch (Exception e) {
                    sendFailure(messageEvent.getSourceNodeId());
                    return;
                }


                // Salva il waypoint
                PoiDatabase database = SpeedTrapPro.fromContext(getApplication()).getPoiDatabase();
                SQLiteDatabase db;
                try {
                    db = database.getWritableDatabase();
                } catch (SQLiteException e) {
                    sendFailure(messageEvent.getSourceNodeId());
                    return;
                }

                // -1 is the failure marker checked after the switch, and any type without a case
                // keeps it.
                long id = -1;

                switch (type) {
                    case AUTOVELOX_FIXED:
                    case AUTOVELOX_MOBILE:
                    case BOX:
                        // Fixed, mobile and box cameras are stored through insertWithVelocity with
                        // an extra 0 argument; every other listed type uses plain insert with the
                        // same remaining arguments.
                        id = database.insertWithVelocity(db, latitude,longitude,0,type,true,-1,0);
                        break;

                    case ZTL:
                        id = database.insert(db, latitude,longitude,type,true,-1,0);
                        break;

                    case TRAFFIC_LIGHT:
                        id = database.insert(db, latitude,longitude,type,true,-1,0);
                        break;

                    case OVERTAKING:
                        id = database.insert(db, latitude,longitude,type,true,-1,0);
                        break;

                    case TUTOR:
                        id = database.insert(db, latitude,longitude,type,true,-1,0);
                        break;
                }



                // The database is closed before the reply on both outcomes.
                database.closeDatabase(db);
                if(id == -1) {
                    sendFailure(messageEvent.getSourceNodeId());
                } else {
                    sendSuccess(messageEvent.getSourceNodeId());
                }
            } else if (messageEvent.getPath().equals("/action/ToggleService")) {
                WidgetProvider.toggleService(this);
            }
    }



    /*****************************************************
     * Service                                           *
     *****************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any message is handled, because both reply helpers use it.
        messageClient = Wearable.getMessageClient(this);
    }
}
