package com.zenrotro.speedtrappro.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Starts audio over a Bluetooth SCO link when one can be had. A subclass asks for the link with
 * requestStart() and is told through the hooks: onReady when the link is up, onLinkFailed when
 * it could not be set up (play on the normal stream), onSuspend when it drops, onError on a link
 * error and onShutdown when the audio device goes away.
 */
public abstract class BasePlayer {
    private final Context context;
    private final AudioManager audioManager;
    private BroadcastReceiver linkReceiver;
    private boolean linkUp;

    protected BasePlayer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Sets up the deferred start. Returns true if the caller must wait for a hook, false if it can
     * play now: the link is up already or no SCO link can be had.
     */
    protected boolean requestStart() {
        if (linkUp) {
            return false;
        }
        if (linkReceiver != null) {
            return true;
        }
        if (audioManager == null || !audioManager.isBluetoothScoAvailableOffCall()) {
            return false;
        }
        linkReceiver = new LinkReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(linkReceiver, filter);
        try {
            audioManager.startBluetoothSco();
        } catch (Exception e) {
            halt();
            return false;
        }
        return true;
    }

    /**
     * Drops the link and any deferred start.
     */
    protected void halt() {
        if (linkReceiver != null) {
            context.unregisterReceiver(linkReceiver);
            linkReceiver = null;
            try {
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                // the link is gone already
            }
        }
        linkUp = false;
    }

    /**
     * True while the SCO link is up, when audio goes to STREAM_VOICE_CALL.
     */
    protected boolean useVoiceStream() {
        return linkUp;
    }

    protected void onReady() {
    }

    protected void onLinkFailed() {
    }

    protected void onSuspend() {
    }

    protected void onError() {
    }

    protected void onShutdown() {
    }

    private class LinkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                onShutdown();
                return;
            }
            // The sticky state delivered on registration is the one before startBluetoothSco.
            if (isInitialStickyBroadcast()) {
                return;
            }
            switch (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    linkUp = true;
                    onReady();
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    if (linkUp) {
                        linkUp = false;
                        onSuspend();
                    } else {
                        onLinkFailed();
                    }
                    break;
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    onError();
                    break;
                default:
                    break;
            }
        }
    }
}
