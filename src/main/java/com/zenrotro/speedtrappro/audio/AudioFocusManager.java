package com.zenrotro.speedtrappro.audio;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Gestisce l'audio focus di TextToSpeech
 */
public class AudioFocusManager extends UtteranceProgressListener implements AudioManager.OnAudioFocusChangeListener {

    private TextToSpeech tts;
    private FocusLossListener listener;
    private AudioManager audioManager;

    // Indica se ho preso il focus
    private boolean focusHeld;
    // indica quanti utterance sono attivi
    private int focusCount;

    /**
     * Costruttore
     * @param context Context da cui ottenere l'AudioManager
     * @param tts TextToSpeech per gestire lo stato
     */
    public AudioFocusManager(Context context, TextToSpeech tts) {
        focusCount = 0;
        focusHeld = false;
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.tts = tts;
        listener = null;
    }

    /**
     * Imposta il listener che verrà chiamato quando perdo il focus
     * @param l Listener che dovra' essere avvisato
     */
    public void setListener(FocusLossListener l) {
        // A null listener is ignored, so a set listener can never be cleared.
        if(l != null) {
            listener = l;
        }
    }

    /**
     * Must be attached to the same TTS that speaks, otherwise onDone/onError never decrement the
     * count and focus is never abandoned.
     */
    public boolean attachUtteranceListener(TextToSpeech tts) {
        return (tts.setOnUtteranceProgressListener(this) == TextToSpeech.SUCCESS);
    }

    /**
     * Richiede l'audio focus
     * @param streamType STREAM type per TTS (e.g. STREAM_MUSIC)
     * @param requestType Tipo di richiesta
     * @return true se focus preso, false altrimenti
     */
    public boolean requestFocus(int streamType, AudioFocusType requestType) {
        // Only the first request reaches AudioManager; later ones just count utterances. A denied
        // request leaves the count at 0, so the next call asks again.
        if(focusCount == 0) {
            int res;
            if(requestType == AudioFocusType.TRANSIENT) {
                res = audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } else {
                res = audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
            if(res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusHeld = true;
                focusCount++;
            } else {
                focusHeld = false;
            }
        } else {
            if(focusHeld) {
                focusCount++;
            }
        }

        return focusHeld;
    }


    /*************************
     * UtteranceProgressListener
     **********************/

    @Override
    public void onStart(String utteranceId) {

    }

    @Override
    public void onDone(String utteranceId) {
        // The guard keeps the count from going negative for utterances spoken without a request or
        // finishing after a loss reset it.
        if(focusCount > 0) {
            focusCount--;
        }

        // Last pending utterance finished: release focus and notify.
        if(focusCount == 0 && focusHeld) {
            audioManager.abandonAudioFocus(this);
            focusHeld = false;
            if(listener != null) {
                listener.onFocusLost();
            }
        }
    }

    @Override
    public void onError(String utteranceId) {
        // Same release logic as onDone, so a failed utterance still frees focus.
        if(focusCount > 0) {
            focusCount--;
        }

        if(focusCount == 0 && focusHeld) {
            audioManager.abandonAudioFocus(this);
            focusHeld = false;
            if(listener != null) {
                listener.onFocusLost();
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Se perdo il focus lo rilascio e fermo il TTS
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Resetting the count keeps later onDone calls from abandoning or notifying a second
            // time; stop() also drops queued utterances.
            focusCount = 0;
            focusHeld = false;
            audioManager.abandonAudioFocus(this);
            tts.stop();
            if(listener != null) {
                listener.onFocusLost();
            }
        }
    }
}
