/*
 * Plays a sound file a set number of times through MediaPlayer, holding audio focus for the whole
 * run. play() tears down any current player and calls halt(), then starts at once or, with
 * Bluetooth mono on, stores the request in pendingRequest and asks the base class to start. The
 * base-class callbacks onReady() and onLinkFailed() later replay that stored request. The
 * mediaPlayer field is shared by the focus callbacks, the error callback and RepeatListener, and
 * each path that releases the player sets it back to null.
 */
package com.zenrotro.speedtrappro.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.zenrotro.speedtrappro.bt.BasePlayer;
import com.zenrotro.speedtrappro.audio.AudioFocusType;

public class AudioPlayer extends BasePlayer implements MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    /**
     * Chooses the focus request in startPlayback: TRANSIENT asks for exclusive transient focus,
     * and any other value asks for transient focus that lets other apps duck.
     */
    private AudioFocusType focusType;
    private Context context;
    /**
     * Null whenever no playback is active, so callbacks that arrive after a release do nothing to
     * the player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * One reused object, so it holds the arguments of the most recent Bluetooth-mono play() call
     * only.
     */
    private PlaybackRequest pendingRequest;
    private boolean bluetoothMono;

    public AudioPlayer(Context context) {
        super(context);
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        focusType = AudioFocusType.TRANSIENT;
        bluetoothMono = false;
        pendingRequest = new PlaybackRequest();
    }

    /**
     * Returns false when focus is refused or the player cannot be set up or started; focus is
     * given back on every failure after it was granted.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean startPlayback(Uri soundUri, int repeats, int stream)
    {
        int result = 0;

        if (focusType == AudioFocusType.TRANSIENT)
            result = audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        else
            result = audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            return false;
        else
        {
            try
            {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(context, soundUri);
                mediaPlayer.setAudioStreamType(stream);
                // The synchronous prepare lets start() follow directly, without waiting for an
                // OnPreparedListener.
                mediaPlayer.prepare();
            }
            catch (Exception ex)
            {
                audioManager.abandonAudioFocus(this);
                return false;
            }

            // The first pass counts as one play, so the listener gets only the extra passes; for
            // repeats = 3 it starts at 2 and restarts twice.
            RepeatListener playbackListener = new RepeatListener(repeats - 1);
            mediaPlayer.setOnCompletionListener(playbackListener);
            mediaPlayer.setOnSeekCompleteListener(playbackListener);
            // With looping off, each pass ends in onCompletion, where the repeat count is
            // decremented.
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(this);

            try {
                mediaPlayer.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                audioManager.abandonAudioFocus(this);
                return false;
            }
            return true;
        }
    }

    public void setBluetoothMono(boolean enabled){
        bluetoothMono = enabled;
    }

    /**
     * Does nothing when repeats is zero or negative; otherwise a call always replaces any sound
     * already playing.
     */
    public void play(Uri soundUri, int repeats, int stream) {
        // nothing to play
        if (repeats <= 0)
            return;

        if (mediaPlayer != null) {
            try {
                // Resetting before release drops the old player's state, and focus is abandoned so
                // that startPlayback can request it again.
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            audioManager.abandonAudioFocus(this);
            mediaPlayer = null;
        }
        // halt() runs on every play() call, including when Bluetooth mono is off.
        halt();

        // pendingRequest is one shared object, so each call overwrites it. onLinkFailed() and
        // onReady() always replay the latest request.
        if (bluetoothMono) {
            // store the request for a deferred start
            pendingRequest.repeats = repeats;
            pendingRequest.uri = soundUri;
            pendingRequest.streamType = stream;

            // play immediately if the deferred start was not set up
            if (!requestStart())
                startPlayback(soundUri, repeats, stream);
        } else
            startPlayback(soundUri, repeats, stream);
    }

    public void setFocusType(AudioFocusType focusType) {
        this.focusType = focusType;
    }

    @SuppressWarnings("ConstantConditions")
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            audioManager.abandonAudioFocus(this);
            mediaPlayer = null;
        }
    }

    @Override
    protected void onLinkFailed(){
        // Retries with the stream type stored by play().
        if (!startPlayback(pendingRequest.uri, pendingRequest.repeats, pendingRequest.streamType))
            // retry fails
            halt();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                try {
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying())
                            mediaPlayer.start();
                        // Restores full volume after a duck to 0.2 in the
                        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK case.
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // stop playback
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    mediaPlayer = null;
                }
                audioManager.abandonAudioFocus(this);
                halt();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // pause playback
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.pause();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                // The player is only paused here and keeps its state, so AUDIOFOCUS_GAIN can
                // resume it.
                halt();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lower volume
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(0.2f, 0.2f);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        audioManager.abandonAudioFocus(this);
        halt();
        mediaPlayer = null;
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for the player just released.
        return true;
    }

    @Override
    protected void onError() {
        halt();
    }

    @Override
    protected void onReady() {
        // Unlike onLinkFailed, this ignores the stored stream type and always plays on the
        // voice-call stream.
        if (!startPlayback(pendingRequest.uri, pendingRequest.repeats, AudioManager.STREAM_VOICE_CALL))
            // play request fails
            halt();
    }

    @Override
    protected void onSuspend() {
        halt();
    }

    @Override
    protected void onShutdown() {
        halt();
    }

    private class PlaybackRequest {
        public int repeats;
        public Uri uri;
        public int streamType;
    }

    private class RepeatListener implements
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener {

        /**
         * Number of passes still to play after the current one; each restart decrements it, and at
         * zero the next end releases the player.
         */
        private int remainingRepeats;
        /**
         * Set when onCompletion restarts the player, so that the next seek-complete event does not
         * count a second repeat.
         */
        private boolean restarted;

        public RepeatListener(int repeatCount)  {
            this.remainingRepeats = repeatCount;
            this.restarted = false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mediaPlayer != null) {
                // Example: with remainingRepeats = 1, this end restarts the sound and drops the
                // count to 0, so the next end releases the player.
                if (remainingRepeats > 0) {
                    try {
                        // fire again
                        restarted = true;
                        mediaPlayer.start();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    --remainingRepeats;
                } else {
                    // stop playback
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    audioManager.abandonAudioFocus(AudioPlayer.this);
                    halt();
                    mediaPlayer = null;
                }
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mediaPlayer != null) {
                if (!restarted) // restart only if it hasn't already been fired on completion
                {
                    if (remainingRepeats > 0) {
                        try {
                            // fire again
                            mediaPlayer.stop();
                            // After stop() the player must be prepared again before start() can
                            // run.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        --remainingRepeats;
                    } else {
                        // stop playback
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        audioManager.abandonAudioFocus(AudioPlayer.this);
                        halt();
                        mediaPlayer = null;
                    }
                }
            }
            restarted = false; // reset restart flag
        }
    }
}
