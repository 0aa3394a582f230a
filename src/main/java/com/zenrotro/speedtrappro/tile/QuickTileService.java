/*
 * Backs a Quick Settings tile that starts or stops the tracker on tap and shows whether it is
 * running. While the tile is visible, a local broadcast receiver redraws it on each refresh
 * broadcast; onClick and showState apply the same rule: active when TrapTracker.isRunning() is
 * true, inactive otherwise.
 */
package com.zenrotro.speedtrappro.tile;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapTracker;
import com.zenrotro.speedtrappro.widget.WidgetProvider;

/**
 * TileService exists from API 24, so this class can only be used there.
 */
@TargetApi(Build.VERSION_CODES.N)
public class QuickTileService extends TileService {
    @Override
    public void onClick() {
        // The tracker starts or stops after this returns, so the tile still shows the old state
        // here; the tracker's refresh broadcast then shows the new one.
        WidgetProvider.toggleService(this);

        Tile tile = this.getQsTile();
        // With no tile, the toggle has still taken effect; only the redraw is skipped.
        if (tile == null) {
            return;
        }

        if (!TrapTracker.isRunning()) {
            // The icon is swapped only when the release string contains "7.1.2"; on other releases
            // only the state changes and the tile keeps its current icon.
            if (Build.VERSION.RELEASE.contains("7.1.2")) {
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_notify2));
            }
            tile.setState(Tile.STATE_INACTIVE);
        } else {
            if (Build.VERSION.RELEASE.contains("7.1.2")) {
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_notify));
            }
            tile.setState(Tile.STATE_ACTIVE);
        }
        // Without updateTile() the state and icon set above are not shown.
        tile.updateTile();
    }

    @Override
    public void onStartListening() {
        // Runs when the tile becomes visible and syncs it with the current running state, without
        // toggling; while visible, it follows the tracker's start and stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("com.zenrotro.speedtrappro.REFRESH"));
        showState();
    }

    @Override
    public void onStopListening() {
        // A hidden tile gets no refresh broadcasts until the next onStartListening registers the
        // receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent matching the filter redraws the tile; its extras are not read.
            showState();
        }
    };

    /**
     * Uses the same state and icon rule as onClick, so a change to one must be copied to the
     * other.
     */
    private void showState() {
        Tile tile = this.getQsTile();
        if (tile == null) {
            return;
        }

        if (!TrapTracker.isRunning()) {
            if (Build.VERSION.RELEASE.contains("7.1.2")) {
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_notify2));
            }
            tile.setState(Tile.STATE_INACTIVE);
        } else {
            if (Build.VERSION.RELEASE.contains("7.1.2")) {
                tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_notify));
            }
            tile.setState(Tile.STATE_ACTIVE);
        }
        tile.updateTile();
    }
}
