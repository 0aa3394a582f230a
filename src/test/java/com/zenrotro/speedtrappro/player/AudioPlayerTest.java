/*
 * Tests AudioPlayer with bluetooth_mono on. No media player is created until the SCO audio state
 * broadcast arrives. When the link connects, the sound plays and audio focus is asked for the
 * voice-call stream. When it disconnects, playback falls back to the stream passed to play(). The
 * play helper registers media info so the shadow player can load the raw resource, and it captures
 * whichever player gets created so the tests can inspect its state.
 */
package com.zenrotro.speedtrappro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicReference;

/** With bluetooth_mono on, a sound waits for the Bluetooth SCO link and plays on the voice stream. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Sends the same broadcast the platform sends when the SCO state changes, then runs the main
     * looper so AudioPlayer's receiver handles it before the assertions.
     */
    private static void scoState(Application app, int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a sound with bluetooth_mono on, on a phone that can open a Bluetooth SCO link. */
    private static AtomicReference<ShadowMediaPlayer> play(Application app, String name) {
        // Makes the shadow AudioManager report that SCO can be used off call, the phone the
        // javadoc describes.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        // The name picks a raw resource of the app, such as fixed or mobile.
        Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name);
        // ShadowMediaPlayer needs media info registered for a data source before it can load it:
        // here a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // The reference stays null until AudioPlayer creates a player, which is how the first test
        // shows that playback waits.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        AudioPlayer audioPlayer = new AudioPlayer(app);
        audioPlayer.setBluetoothMono(true);
        // STREAM_MUSIC is the chosen stream; the second test shows it is used only when the link
        // fails.
        audioPlayer.play(uri, 1, AudioManager.STREAM_MUSIC);
        return player;
    }

    @Test
    public void theSoundWaitsForTheLinkAndPlaysOnTheVoiceStream() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AtomicReference<ShadowMediaPlayer> player = play(app, "fixed");
        // No player yet, because the link has not reported connected.
        assertNull(player.get());
        scoState(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
    }

    @Test
    public void aLinkThatFailsPlaysOnTheChosenStream() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AtomicReference<ShadowMediaPlayer> player = play(app, "mobile");
        // A disconnected state after the request counts as a failed link.
        scoState(app, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
    }
}
