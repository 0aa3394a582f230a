/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts. If the device in the intent has the
 * address stored under mac_address and auto_bluetooth is on, it starts the TrapTracker service on
 * connect and stops it on disconnect. It ignores every other broadcast.
 */
package com.zenrotro.speedtrappro.bt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zenrotro.speedtrappro.TrapTracker;

/**
 * Starts the tracker service when the configured Bluetooth device
 * connects and stops it when that device disconnects, if automatic
 * Bluetooth start is enabled.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        final String action = intent.getAction();

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String macAddress = prefs.getString("mac_address", "");
        // Defaults to false, so neither branch runs until automatic start has been switched on.
        final Boolean doAutoConnect = prefs.getBoolean("auto_bluetooth", false);


        // The address comparison ignores case, so an address stored in lower case still matches
        // the upper-case form that BluetoothDevice reports.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) &&
            macAddress.equalsIgnoreCase(device.getAddress()) &&
            doAutoConnect) {

            Intent trackerIntent = new Intent(ctx.getApplicationContext(), TrapTracker.class);
            trackerIntent.putExtra("origin", false);

            // From API 26 a service started from a broadcast must use startForegroundService,
            // which also obliges the started service to enter the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(trackerIntent);
            }
            else {
                ctx.startService(trackerIntent);
            }
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) &&
                macAddress.equalsIgnoreCase(device.getAddress()) &&
                doAutoConnect) {

            // Stopping needs only the component, so no extras are attached here.
            Intent trackerIntent = new Intent(ctx.getApplicationContext(), TrapTracker.class);
            ctx.stopService(trackerIntent);
        }
    }
}
