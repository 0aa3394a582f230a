/*
 * Drives the ways tracking is started and stopped from outside the app: the widget's toggle
 * broadcast, QuickTileService, SpeedTrapWearService messages and Bluetooth connect and disconnect
 * broadcasts. Effects are read from Robolectric's queues of started and stopped services, started
 * activities and posted notifications, each entry taken off the queue when read. setUp accepts the
 * EULA and grants location so the toggles can act; runTracker creates a TrapTracker service so
 * they see tracking as on, and tearDown destroys it and calls TrapRows.forgetDatabase.
 */
package com.zenrotro.speedtrappro.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Outbox;
import com.zenrotro.speedtrappro.MainActivity;
import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapRows;
import com.zenrotro.speedtrappro.TrapTracker;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.WarningGPSService;
import com.zenrotro.speedtrappro.tile.QuickTileService;
import com.zenrotro.speedtrappro.wear.SpeedTrapWearService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The ways to start and stop tracking from outside the app: widget, tile, watch, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ToggleEntryPointsTest {
    private Application app;
    /**
     * Null when no tracker service is alive; tests that destroy it themselves set it back to null
     * so tearDown does not destroy it a second time.
     */
    private ServiceController<TrapTracker> running;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The EULA flag lives in the "eula" preferences under "eula.accepted"; the second test
        // clears it to reach the path before the EULA is accepted.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        // Fine and background location are granted up front; the second test denies fine location
        // to reach the permission error.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        if (running != null) {
            running.destroy();
        }
        // Runs after every test; the watch test stores rows that TrapRows.rows reads back.
        TrapRows.forgetDatabase();
    }

    private void runTracker() {
        // create runs the service's onCreate without going through startService, so it leaves
        // nothing in the started-services queue that later assertions read.
        running = Robolectric.buildService(TrapTracker.class).create();
    }

    private String nextStarted() {
        // Each call takes the next entry off the queue, and null means nothing more was started,
        // which the assertNull checks rely on.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private String nextStopped() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    /**
     * null sends no extra, a plain toggle; true or false asks to start or to stop. Idling the main
     * looper lets the receiver handle the broadcast before the caller asserts.
     */
    private void widgetButton(Boolean start) {
        Intent toggle = new Intent("com.zenrotro.action.toggleTrapTracker").setPackage(app.getPackageName());
        if (start != null) {
            toggle.putExtra("com.zenrotro.extra.toggleTrapTracker.START", start);
        }
        app.sendBroadcast(toggle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWidgetButtonTogglesTracking() {
        widgetButton(null);
        assertEquals(TrapTracker.class.getName(), nextStarted());
        runTracker();
        // While the tracker runs, an explicit start is expected to stop nothing; a plain toggle
        // then stops WarningGPSService first and TrapTracker second.
        widgetButton(true);
        assertNull(nextStopped());
        widgetButton(null);
        assertEquals(List.of(WarningGPSService.class.getName(), TrapTracker.class.getName()), List.of(nextStopped(), nextStopped()));
    }

    @Test
    public void theWidgetOpensTheAppBeforeTheEulaAndTellsOfMissingPermissions() {
        app.getSharedPreferences("eula", 0).edit().clear().commit();
        // Before the EULA an explicit stop starts nothing, and an explicit start opens
        // MainActivity instead of tracking.
        widgetButton(false);
        assertNull(nextStarted());
        widgetButton(true);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied a toggle starts nothing and posts a notification whose text is
        // permission_error; get(0) expects it to be the only notification posted in this test.
        widgetButton(null);
        assertNull(nextStarted());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.permission_error),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void theTileTogglesTrackingAndShowsTheState() {
        QuickTileService tile = Robolectric.setupService(QuickTileService.class);
        runTracker();
        // onStartListening reads the current state, active here because runTracker created the
        // tracker.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(List.of(WarningGPSService.class.getName(), TrapTracker.class.getName()), List.of(nextStopped(), nextStopped()));
        // The stop request only sits in the shadow's queue, so the test destroys the service by
        // hand and clears running before the tile reads inactive.
        running.destroy();
        running = null;
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(TrapTracker.class.getName(), nextStarted());
    }

    @Test
    public void theTileShowsTheNewStateOnceTheTrackerHasStartedOrStopped() {
        QuickTileService tile = Robolectric.setupService(QuickTileService.class);
        tile.onStartListening();
        // The click starts tracking, but the test expects the tile to turn active only once the
        // tracker exists and the looper has run, with no new onStartListening.
        tile.onClick();
        assertEquals(TrapTracker.class.getName(), nextStarted());
        runTracker();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // As above, the tracker is destroyed by hand; after idling the tile is expected to read
        // inactive on its own.
        running.destroy();
        running = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    /**
     * A message as if from a watch, with the source node always "watch".
     */
    private static MessageEvent message(String path, byte[] data) {
        return new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    @Test
    public void theWatchSavesPointsAndTogglesTracking() {
        SpeedTrapWearService wear = Robolectric.setupService(SpeedTrapWearService.class);
        // The payload is the text "ordinal;45.5;9.5" whose first character is then replaced by the
        // ordinal as a raw byte; for an ordinal of 3 the bytes become 3 followed by ";45.5;9.5".
        byte[] typed = (TrapType.ZTL.ordinal() + ";45.5;9.5").getBytes(StandardCharsets.US_ASCII);
        typed[0] = (byte) TrapType.ZTL.ordinal();
        wear.onMessageReceived(message("/action/SavePoint", typed));
        // The reply goes back on /res/SavePoint, {1} meaning the point was saved, and the ZTL row
        // read back holds the sent coordinates.
        assertEquals("/res/SavePoint", Outbox.lastPath());
        assertArrayEquals(new byte[] {1}, Outbox.lastData());
        assertEquals(List.of("45.5 9.5 c1 t0 d-1"), TrapRows.rows(TrapType.ZTL));

        // Only a type byte and no coordinates: the reply is {0} before any fix, and {1} once
        // TrapRows.gpsFix has given a position, which is where the point is saved.
        byte[] here = {(byte) TrapType.BOX.ordinal()};
        wear.onMessageReceived(message("/action/SavePoint", here));
        assertArrayEquals(new byte[] {0}, Outbox.lastData());
        TrapRows.gpsFix(45.25, 9.25);
        wear.onMessageReceived(message("/action/SavePoint", here));
        assertArrayEquals(new byte[] {1}, Outbox.lastData());
        assertEquals(List.of("45.25 9.25 v0 c1 t0 d-1"), TrapRows.rows(TrapType.BOX));

        // An empty ToggleService message with nothing running is expected to start the tracker.
        wear.onMessageReceived(message("/action/ToggleService", new byte[0]));
        assertEquals(TrapTracker.class.getName(), nextStarted());
    }

    private void bluetooth(String action, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCarsBluetoothStartsAndStopsTracking() {
        // The stored address is lower case; the connect from the same address in upper case starts
        // tracking, so the match is expected to ignore case, while another device starts or stops
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_bluetooth", true)
                .putString("mac_address", "00:11:22:aa:bb:cc").commit();
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB");
        assertNull(nextStarted());
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:AA:BB:CC");
        assertEquals(TrapTracker.class.getName(), nextStarted());
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "66:77:88:99:AA:BB");
        assertNull(nextStopped());
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:AA:BB:CC");
        // The car's disconnect stops TrapTracker, and isRunning is then false.
        assertEquals(TrapTracker.class.getName(), nextStopped());
        assertFalse(TrapTracker.isRunning());
    }
}
