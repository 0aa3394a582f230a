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
     * Messages wait here in FIFO order until drainPending speaks them; speakText and setPaused
     * ignore calls off the main thread, so only the main thread touches this queue.
     */
    private Queue<String> pendingMessages;

    private int streamType;

    private TextToSpeech tts;

    private AudioFocusType callback;

    private AudioFocusManager speechManager;

    private boolean paused;
    
    public QueuedSpeaker(Context applicationContext, AudioFocusManager speechManager, TextToSpeech textToSpeech) {
        super(applicationContext);

        pendingMessages = new LinkedList<>();

        this.speechManager = speechManager;
        tts = textToSpeech;
        streamType = AudioManager.STREAM_MUSIC;
        speechManager.setListener(this);
    }

    /**
     * Speaks every pending message, but only after audio focus has been granted for the chosen
     * stream.
     */
    private void drainPending() {
        int version = Build.VERSION.SDK_INT;

        if (useVoiceStream()) {
            // On the voice stream a refused focus request releases the player; on other streams
            // the messages stay queued for a later drain.
            if (!speechManager.requestFocus(AudioManager.STREAM_VOICE_CALL, callback)) {
                halt();
                return;
            }

            // Before Lollipop, speak takes a HashMap of string parameters; from Lollipop on it
            // takes a Bundle and an utterance id.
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
            if (!speechManager.requestFocus(streamType, callback)) {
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

    public void setCallback(AudioFocusType callback) {
        this.callback = callback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void speakModern(int streamType, String message) {
        // Null messages are skipped.
        if (message == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);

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

    /**
     * Focus loss, shutdown, error and suspend all release the player; queued messages are left in
     * place.
     */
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
    protected void onQueueChanged() {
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

    public void setPaused(boolean b) {
        // Calls from other threads are ignored without notice.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        paused = b;
    }

    public boolean isEngineAvailable(TextToSpeech textToSpeech) {
        return speechManager.attachUtteranceListener(textToSpeech);
    }

    public void speakText(String message, int streamType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        // The stream type of the latest message applies to every message in the next drain.
        this.streamType = streamType;
        pendingMessages.add(message);

        // while paused, messages stay queued as long as the player is busy
        if (paused) {
            if (requestStart()) {
                return;
            }
        }

        drainPending();
    }
}
