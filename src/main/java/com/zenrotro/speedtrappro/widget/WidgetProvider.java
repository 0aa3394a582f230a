/*
 * Home-screen widget whose button starts or stops speed-trap tracking. onUpdate binds the button
 * to a package-scoped "com.zenrotro.action.toggleTrapTracker" broadcast, onReceive handles that
 * broadcast, and toggleService does the work; the wear service also calls toggleService. Starting
 * requires an accepted EULA and the location permissions of the chosen mode. It then opens the map
 * or an auto-start app and starts the TrapTracker service. Stopping ends both services.
 */
package com.zenrotro.speedtrappro.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.zenrotro.speedtrappro.MainActivity;
import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapTracker;
import com.zenrotro.speedtrappro.WarningGPSService;
import com.zenrotro.speedtrappro.dialog.AppPickerFragment;
import com.zenrotro.speedtrappro.dialog.EulaDialogFragment;
import com.zenrotro.speedtrappro.map.MapActivity;
import com.zenrotro.speedtrappro.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * The direction comes from TrapTracker.isRunning(), so two calls in a row start and then stop.
     */
    public static void toggleService(Context context) {
        if(!TrapTracker.isRunning()) {
            // Without an accepted EULA the main screen opens instead and nothing starts. NEW_TASK
            // is needed because the context may not be an activity.
            if(!EulaDialogFragment.isAccepted(context)) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Mappa o auto start?
            boolean mapMode = prefs.getBoolean("map_mode", false);
            // Map mode also asks for storage and coarse location. The plain mode needs fine
            // location, plus background location from Android 10. A failed check returns before
            // anything starts.
            if(mapMode) {
                if(!PermissionHelper.checkPermissions(context, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    }, R.string.permission_error))
                    return;
            } else {
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                // In Q ho anche il background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }

                if(!PermissionHelper.checkPermissions(context, permissions.toArray(new String[] {}), R.string.permission_error))
                    return;
            }
            Intent intent = new Intent(context.getApplicationContext(), TrapTracker.class);
            intent.putExtra("origin", false);
            // The wake lock is taken before any service starts, so the device stays awake while
            // the services come up.
            WakeLockHelper.acquireWakeLock(context);

            // The GPS warning service is optional and follows the "gps_warning" preference, which
            // defaults to off.
            if(prefs.getBoolean("gps_warning", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context.getApplicationContext(), WarningGPSService.class));
                } else {
                    context.startService(new Intent(context.getApplicationContext(), WarningGPSService.class));
                }
            }

            if(mapMode) {
                Intent mapIntent = new Intent(context, MapActivity.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mapIntent);
            } else {
                AppPickerFragment.launchAutoStartApp(context);
            }
            // Any pending TrapTracker alarm is cancelled before the service is started directly.
            TrapTracker.cancelAlarm(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            // Stopping ends both services, whether or not the warning service was ever started.
            context.stopService(new Intent(context.getApplicationContext(), WarningGPSService.class));
            context.stopService(new Intent(context.getApplicationContext(), TrapTracker.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // With the START extra the request is idempotent. If tracking is running and START is
        // false, it stops; if tracking is stopped and START is true, it starts; a matching state
        // does nothing. Without the extra the state always flips.
        if("com.zenrotro.action.toggleTrapTracker".equals(intent.getAction())) {
            if(intent.hasExtra("com.zenrotro.extra.toggleTrapTracker.START")) {
                boolean status = intent.getBooleanExtra("com.zenrotro.extra.toggleTrapTracker.START",false);
                if(TrapTracker.isRunning() && !status) {
                    toggleService(context);
                } else if(!TrapTracker.isRunning() && status) {
                    toggleService(context);
                }
            } else {
                toggleService(context);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews;

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_home_layout);

        Intent intent = new Intent("com.zenrotro.action.toggleTrapTracker");
        // setPackage limits the broadcast to this app, where onReceive picks it up.
        intent.setPackage(context.getPackageName());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every update
        // instead of creating new ones.
        PendingIntent toggleIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Assign the pending intent to the widget button
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidget, toggleIntent);
        // One RemoteViews is applied to all widget ids, so every widget instance gets the same
        // button.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

    }
}
