/*
 * Checks the alert and ceased-notice presenters under Robolectric. Each test configures a builder
 * the way the tracker does, runs the built task through `dispatch` on its own TaskDispatcher, and
 * then reads the results from Robolectric's shadows of the window manager, notification manager,
 * vibrator, text-to-speech engine and media player. `setUp` inflates both overlay layouts, tags
 * each with the TextViewPair the presenters fill, holds a wake lock the presenters must release,
 * and sets the vibration values whose patterns the tests assert. A media-player create listener
 * stores the last created player's shadow in `player`, and the sound tests read it after the
 * dispatch.
 */
package com.zenrotro.speedtrappro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrotro.speedtrappro.audio.AudioFocusManager;
import com.zenrotro.speedtrappro.bt.QueuedSpeaker;
import com.zenrotro.speedtrappro.player.AlertSoundSet;
import com.zenrotro.speedtrappro.player.AudioPlayer;
import com.zenrotro.speedtrappro.worker.Task;
import com.zenrotro.speedtrappro.worker.TaskDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Alerts and ceased notices, built as TrapTracker builds them and run on a TaskDispatcher. */
@RunWith(RobolectricTestRunner.class)
public class PresentersTest {
    private Application app;
    private View alertView;
    private View ceasedView;
    private PowerManager.WakeLock wakeLock;
    private TextToSpeech tts;
    /**
     * Holds the shadow of the most recently created MediaPlayer. The create listener in `setUp`
     * writes it, possibly from the dispatcher's thread, so an AtomicReference carries it to the
     * test thread.
     */
    private final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The alert pair holds the sign view, which the test expects to read "50" for the trap's
        // speed limit, and the text view for the message.
        TextViewPair pair = new TextViewPair();
        alertView = View.inflate(app, R.layout.custom_overlay_alert, null);
        pair.setFirstView((TextView) alertView.findViewById(R.id.toast_alert_sign));
        pair.setSecondView((TextView) alertView.findViewById(R.id.toast_alert_text));
        // The tag is keyed by the layout id, and the alert test reads the pair back with the same
        // key.
        alertView.setTag(R.layout.custom_overlay_alert, pair);
        pair = new TextViewPair();
        // The ceased pair fills only its second view. The ceased test later reads the text colour
        // straight off `ceasedView`.
        ceasedView = View.inflate(app, R.layout.custom_overlay_ceased, null);
        pair.setSecondView((TextView) ceasedView.findViewById(R.id.toast_ceased_text));
        ceasedView.setTag(R.layout.custom_overlay_ceased, pair);
        wakeLock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        // Acquired here so every test can assert the presenter let it go.
        wakeLock.acquire();
        tts = new TextToSpeech(app, status -> { });
        VibrationController vibration = VibrationController.getInstance();
        // These values make the alert pattern that the first test asserts. For 2 repeats of 700 ms
        // on and 200 ms off, after a leading 0 ms delay, the pattern is {0, 700, 200, 700, 200}.
        // The ceased notice vibrates once for 300 ms.
        vibration.setVibrate(true);
        vibration.setBarAlertVibPeriod(700);
        vibration.setNpAlertVibRepeat(2);
        vibration.setBarAlertVibSilencePeriod(200);
        vibration.setBarCeasedVibPeriod(300);
        vibration.setNpCeasedVibRepeat(1);
        // The listener runs for every MediaPlayer created from now on, so `player` ends up holding
        // the last one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
    }

    /** Runs the task on a dispatcher, as the tracker's audio queue does, until it released. */
    private static void dispatch(Task task) throws InterruptedException {
        // A fresh dispatcher per call keeps tasks from one dispatch out of the next.
        TaskDispatcher dispatcher = new TaskDispatcher();
        AtomicBoolean done = new AtomicBoolean();
        dispatcher.start();
        dispatcher.enqueue(task);
        // This marker task is queued behind the task under test, so `done` becomes true only once
        // the dispatcher has moved past that task. It calls `release` itself, as each task here
        // does.
        dispatcher.enqueue(new Task() {
            @Override
            public void run() {
                done.set(true);
                release();
            }
        });
        // Polls for at most 400 rounds of 10 ms, about 4 seconds, idling the main looper each
        // round so work the presenter posts to it actually runs.
        for (int i = 0; i < 400 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        dispatcher.shutdown();
        // Fails when the marker never ran, for example when the task under test never released.
        assertTrue("task released", done.get());
    }

    private Uri sound(String name) {
        // Builds an android.resource URI for a raw resource of this package.
        Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name);
        // Registers media info for the URI, with a 1000 ms duration and no preparation delay, so
        // the shadow player can take it as a data source. The tests also call this a second time
        // just to build the expected data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return uri;
    }

    private boolean onScreen(View view) {
        // The window manager shadow lists the views currently added to it, so this answers whether
        // an overlay was shown.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().contains(view);
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private Notification notification() {
        // Reads the notification that the presenters post under id 2.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private AlertPresenter.AlertBuilder alert(AlertMode mode) {
        // An AUTOVELOX_FIXED trap at 45, 9 with speed limit 50, which is the "50" the popup and
        // notification tests expect.
        SpeedTrap trap = new SpeedTrap(45f, 9f, 50, TrapType.AUTOVELOX_FIXED, 1, false, 90, 1);
        AlertPresenter.AlertBuilder builder = new AlertPresenter.AlertBuilder(app);
        builder.fromTrap(trap);
        // The 300 m distance reappears as "300 metres" in the popup text and speech, and as "300m"
        // in the notification text.
        builder.setDistance(300);
        builder.setHud(false);
        builder.setScreenOn(false);
        builder.setWakeLock(wakeLock);
        builder.setDisplayMode(mode);
        builder.setUseKmh(true);
        builder.setDurationSeconds(0);
        builder.setNewAlert(true);
        builder.setAudioStream(AudioManager.STREAM_MUSIC);
        // With night mode off, the alert text is asserted to be black. The ceased builder sets
        // night mode on and expects white.
        builder.setNightMode(false);
        builder.setOverlayView(alertView);
        return builder;
    }

    private CeasedPresenter.CeasedAlertBuilder ceased(AlertMode mode) {
        CeasedPresenter.CeasedAlertBuilder builder = new CeasedPresenter.CeasedAlertBuilder(app);
        builder.setScreenOn(false);
        builder.setHud(false);
        builder.setWakeLock(wakeLock);
        builder.setCeasedView(ceasedView);
        builder.setAudioStream(AudioManager.STREAM_MUSIC);
        builder.setDurationSeconds(0);
        builder.setNightMode(true);
        builder.setAdviceMode(mode);
        return builder;
    }

    @Test
    public void alertPopsUpSpeaksAndVibratesItsPattern() throws Exception {
        // The speaker wraps the same TextToSpeech that the test later inspects through its shadow.
        QueuedSpeaker speaker = new QueuedSpeaker(app, new AudioFocusManager(app, tts), tts);
        dispatch(alert(AlertMode.POPUP).setSpeaker(speaker).build());
        assertTrue(onScreen(alertView));
        TextViewPair pair = (TextViewPair) alertView.getTag(R.layout.custom_overlay_alert);
        assertEquals("50", pair.getFirstView().getText().toString());
        assertEquals("Fixed speed camera in 300 metres ahead", pair.getSecondView().getText().toString());
        assertEquals(Color.BLACK, pair.getSecondView().getCurrentTextColor());
        assertEquals("Attention, fixed speed camera in 300 metres ahead",
                ((ShadowTextToSpeech) Shadow.extract(tts)).getLastSpokenText());
        // Queued after any message still being spoken, not in its place.
        assertEquals(TextToSpeech.QUEUE_ADD, ((ShadowTextToSpeech) Shadow.extract(tts)).getQueueMode());
        // Matches the pattern worked out from the vibration settings in `setUp`.
        assertArrayEquals(new long[] {0, 700, 200, 700, 200}, shadowOf(vibrator()).getPattern());
        // The presenter released the wake lock acquired in `setUp`.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void alertNotifiesAndPlaysTheCategorySound() throws Exception {
        // Both fixed and mobile sounds are set, so the assertion on the data source shows the
        // presenter picked the sound for the trap's fixed category.
        AlertSoundSet sounds = new AlertSoundSet();
        sounds.setFixedSound(sound("fixed").toString());
        sounds.setMobileSound(sound("mobile").toString());
        dispatch(alert(AlertMode.NOTIFICATION).setSounds(sounds, new AudioPlayer(app)).build());
        // In notification mode the overlay never reaches the window manager.
        assertFalse(onScreen(alertView));
        assertEquals("Fixed speed cameras", shadowOf(notification()).getContentTitle().toString());
        // Distance and speed limit are joined with km/h units because `setUseKmh(true)` was set,
        // giving "300m - 50km/h".
        assertEquals("300m - 50km/h", shadowOf(notification()).getContentText().toString());
        assertEquals(DataSource.toDataSource(app, sound("fixed")), player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    @Test
    public void ceasedNoticePopsUpSpeaksAndVibratesOnce() throws Exception {
        QueuedSpeaker speaker = new QueuedSpeaker(app, new AudioFocusManager(app, tts), tts);
        dispatch(ceased(AlertMode.POPUP).setSpeaker(speaker).build());
        assertTrue(onScreen(ceasedView));
        assertEquals(Color.WHITE, ((TextView) ceasedView).getCurrentTextColor());
        assertEquals("Speed trap passed", ((ShadowTextToSpeech) Shadow.extract(tts)).getLastSpokenText());
        // A single 300 ms vibration, from `setBarCeasedVibPeriod(300)` with 1 repeat.
        assertEquals(300, shadowOf(vibrator()).getMilliseconds());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void ceasedNoticeNotifiesAndPlaysItsSound() throws Exception {
        AlertSoundSet sounds = new AlertSoundSet();
        sounds.setCeasedSound(sound("ceased").toString());
        dispatch(ceased(AlertMode.NOTIFICATION).setSounds(sounds, new AudioPlayer(app)).build());
        assertEquals("Speed trap passed", shadowOf(notification()).getContentText().toString());
        assertEquals(DataSource.toDataSource(app, sound("ceased")), player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    @Test
    public void anOverlayThatCannotBeShownStillReleasesTheWakeLock() throws Exception {
        // A bare View carries no TextViewPair tag, so the presenter cannot fill it. The test
        // asserts only that the wake lock is released anyway.
        dispatch(alert(AlertMode.POPUP).setOverlayView(new View(app)).build());
        assertFalse(wakeLock.isHeld());
        // Re-acquired so the ceased half of the test checks its own release.
        wakeLock.acquire();
        dispatch(ceased(AlertMode.POPUP).setCeasedView(new View(app)).build());
        assertFalse(wakeLock.isHeld());
    }
}
