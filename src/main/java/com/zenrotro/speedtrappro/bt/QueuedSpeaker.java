/*
 * Collects messages on the main thread and hands them to TextToSpeech with QUEUE_ADD after
 * requesting audio focus. It uses the voice-call stream when useVoiceStream says so, and otherwise
 * the stream given to speakText. With bluetoothMono on, speakText calls requestStart and, when
 * that returns true, leaves the queue to be drained by onReady or onLinkFailed. Focus loss and the
 * shutdown, error and suspend callbacks all call halt.
 */
package com.zenrotro.speedtrappro.bt;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.zenrotro.speedtrappro.audio.AudioFocusManager;
import com.zenrotro.speedtrappro.audio.AudioFocusType;
import com.zenrotro.speedtrappro.audio.FocusLossListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class is responsible for speaking messages delivered to
 * this class using TTS and the default queue of Android.
 *
 */
public class QueuedSpeaker extends BasePlayer implements FocusLossListener {
    /**
     * Messages wait here in FIFO order until drainPending speaks them; speakText and
     * setBluetoothMono ignore calls off the main thread, so only the main thread touches this
     * queue.
     */
    private Queue<String> pendingMessages;

    /**
     * Holds the stream of the latest speakText call; it is STREAM_MUSIC until the first call.
     */
    private int streamType;

    private TextToSpeech tts;

    /**
     * Null until setFocusType is called; passed to requestFocus unchanged.
     */
    private AudioFocusType focusType;

    private AudioFocusManager focusManager;

    private boolean bluetoothMono;
    
    public QueuedSpeaker(Context applicationContext, AudioFocusManager focusManager, TextToSpeech textToSpeech) {
        super(applicationContext);

        pendingMessages = new LinkedList<>();

        this.focusManager = focusManager;
        tts = textToSpeech;
        streamType = AudioManager.STREAM_MUSIC;
        // Registering here is what routes focus loss to onFocusLost.
        focusManager.setListener(this);
    }

    private void drainPending() {
        int version = Build.VERSION.SDK_INT;

        if (useVoiceStream()) {
            // On the voice-call path, a refused focus request calls halt before anything is
            // spoken.
            if (!focusManager.requestFocus(AudioManager.STREAM_VOICE_CALL, focusType)) {
                halt();
                return;
            }

            // Below API 21 only the HashMap overload of speak exists; from API 21 on, the Bundle
            // overload is used.
            if (version < Build.VERSION_CODES.LOLLIPOP) {
                while (!pendingMessages.isEmpty()) {
                    speakLegacy(AudioManager.STREAM_VOICE_CALL, pendingMessages.poll());
                }
            }
            else {
                while (!pendingMessages.isEmpty()) {
                    speakModern(AudioManager.STREAM_VOICE_CALL, pendingMessages.poll());
                }
            }
        }
        else {
            // Here a refused request just returns and leaves the messages queued, so the next
            // successful drain speaks the older and newer ones together, in order.
            if (!focusManager.requestFocus(streamType, focusType)) {
                return;
            }

            if (version < Build.VERSION_CODES.LOLLIPOP) {
                while (!pendingMessages.isEmpty()) {
                    speakLegacy(streamType, pendingMessages.poll());
                }
            }
            else {
                while (!pendingMessages.isEmpty()) {
                    speakModern(streamType, pendingMessages.poll());
                }
            }
        }
    }

    public void setFocusType(AudioFocusType focusType) {
        this.focusType = focusType;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void speakModern(int streamType, String message) {
        // speakText can queue a null, which reaches here through poll and is skipped.
        if (message == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);

        // Every utterance gets the same fixed id.
        tts.speak(message, TextToSpeech.QUEUE_ADD, bundle, "unused");
    }

    protected void speakLegacy(int streamType, String message) {
        if (message == null) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unused");

        tts.speak(message, TextToSpeech.QUEUE_ADD, params);
    }

    @Override
    public void onFocusLost() {
        halt();
    }

    @Override
    protected void onReady() {
        drainPending();
    }

    @Override
    protected void onShutdown() {
        halt();
    }

    @Override
    protected void onLinkFailed() {
        // A failed link also drains the queue, so waiting messages still go to drainPending
        // instead of staying queued.
        drainPending();
    }

    @Override
    protected void onError() {
        halt();
    }

    @Override
    protected void onSuspend() {
        halt();
    }

    public void setBluetoothMono(boolean enabled) {
        // Calls from any other thread are ignored silently, so the flag only changes on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        bluetoothMono = enabled;
    }

    public boolean isEngineAvailable(TextToSpeech textToSpeech) {
        return focusManager.attachUtteranceListener(textToSpeech);
    }

    public void speakText(String message, int streamType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        // Overwritten on each call, so every message still queued is spoken on the newest stream.
        // For example, if "a" is queued for STREAM_MUSIC while waiting and "b" then arrives for
        // STREAM_ALARM, both go out on STREAM_ALARM unless the voice-call path is taken.
        this.streamType = streamType;
        pendingMessages.add(message);

        // with bluetooth_mono, messages stay queued until the Bluetooth link is up or has failed
        if (bluetoothMono) {
            // When requestStart returns false, the message is drained at once, as if mono were
            // off.
            if (requestStart()) {
                return;
            }
        }

        drainPending();
    }
}
