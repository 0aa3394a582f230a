/*
 * Shows the notice that a trap has been passed, as a Task whose delay is the configured duration
 * in seconds. CeasedAlertBuilder fills the fields of one presenter before build. run() then sets
 * the overlay text and day or night colours, wakes the screen if asked, and shows a popup or a
 * notification per adviceMode. It then vibrates with the ceased profile of VibrationController,
 * speaks the text, plays the ceased sound, and finally releases the wake lock and calls release().
 */
package com.zenrotro.speedtrappro;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.zenrotro.speedtrappro.bt.QueuedSpeaker;
import com.zenrotro.speedtrappro.notification.NotificationChannels;
import com.zenrotro.speedtrappro.player.AlertSoundSet;
import com.zenrotro.speedtrappro.player.AudioPlayer;
import com.zenrotro.speedtrappro.worker.Task;

import java.util.concurrent.TimeUnit;

/**
 * The notice that a trap has been passed: the twin of AlertPresenter, shown as an overlay popup or
 * a notification, with optional screen wake, vibration of the ceased profile, speech or sound.
 */
public class CeasedPresenter extends Task {
    private Context context;
    private boolean screenOn;
    private boolean hud;
    private PowerManager.WakeLock wakeLock;
    private View ceasedView;
    private int audioStream;
    private int durationSeconds;
    private boolean nightMode;
    private AlertMode adviceMode;
    private QueuedSpeaker speaker;
    private AlertSoundSet soundSet;
    private AudioPlayer soundPlayer;

    /**
     * Every setter writes into the one presenter made here, and build returns that same object, so
     * a setter called after build still changes it.
     */
    public static class CeasedAlertBuilder {
        private final CeasedPresenter presenter = new CeasedPresenter();

        public CeasedAlertBuilder(Context context) {
            presenter.context = context;
        }

        public CeasedAlertBuilder setScreenOn(boolean flag) {
            presenter.screenOn = flag;
            return this;
        }

        public CeasedAlertBuilder setHud(boolean flag) {
            presenter.hud = flag;
            return this;
        }

        public CeasedAlertBuilder setWakeLock(PowerManager.WakeLock lock) {
            presenter.wakeLock = lock;
            return this;
        }

        public CeasedAlertBuilder setCeasedView(View view) {
            presenter.ceasedView = view;
            return this;
        }

        public CeasedAlertBuilder setAudioStream(int stream) {
            presenter.audioStream = stream;
            return this;
        }

        public CeasedAlertBuilder setDurationSeconds(int seconds) {
            presenter.durationSeconds = seconds;
            return this;
        }

        public CeasedAlertBuilder setNightMode(boolean flag) {
            presenter.nightMode = flag;
            return this;
        }

        public CeasedAlertBuilder setAdviceMode(AlertMode mode) {
            presenter.adviceMode = mode;
            return this;
        }

        public CeasedAlertBuilder setSpeaker(QueuedSpeaker speaker) {
            presenter.speaker = speaker;
            return this;
        }

        public CeasedAlertBuilder setSounds(AlertSoundSet set, AudioPlayer player) {
            presenter.soundSet = set;
            presenter.soundPlayer = player;
            return this;
        }

        public CeasedPresenter build() {
            return presenter;
        }
    }

    /**
     * The private constructor leaves the builder as the only way to create a presenter.
     */
    private CeasedPresenter() {
    }

    @Override
    public long getDelayMillis() {
        // The seconds from setDurationSeconds become milliseconds, so 5 gives 5000 and an unset
        // value gives 0.
        return TimeUnit.SECONDS.toMillis(durationSeconds);
    }

    @Override
    public void run() {
        try {
            // The view must carry a TextViewPair tagged with this layout id. Without it the cast
            // or getSecondView throws, the catch below swallows it, nothing is shown, and the
            // finally still runs.
            TextViewPair pair = (TextViewPair) ceasedView.getTag(R.layout.custom_overlay_ceased);
            TextView textView = pair.getSecondView();
            String text = context.getString(R.string.ceased_alarm);
            textView.setText(text);
            if (nightMode) {
                textView.setBackgroundResource(R.drawable.overlay_text_background_night);
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setBackgroundResource(R.drawable.overlay_text_background_day);
                textView.setTextColor(Color.BLACK);
            }
            // UnlockActivity is started only when the screen is off or the keyguard is up.
            // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity.
            if (screenOn) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (!powerManager.isInteractive() || keyguardManager.inKeyguardRestrictedInputMode()) {
                    context.startActivity(new Intent(context, UnlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            if (hud) {
                // Rotating 180 degrees about the Y axis mirrors the text horizontally.
                textView.setRotationY(180);
            }
            VibrationController vibration = VibrationController.getInstance();
            if (adviceMode == AlertMode.POPUP) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // The popup wraps its content and is neither focusable nor touch-modal, so touches
                // outside it reach the windows behind. API 26 and later need
                // TYPE_APPLICATION_OVERLAY, and older versions use TYPE_SYSTEM_ERROR.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSPARENT);
                windowManager.addView(ceasedView, params);
            } else if (adviceMode == AlertMode.NOTIFICATION) {
                // The channel is created before the builder uses its id, since from API 26 a
                // notification needs an existing channel.
                NotificationChannels.createChannel(context, NotificationChannels.ChannelType.ALERT_CHANNEL);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        NotificationChannels.ChannelType.ALERT_CHANNEL.getId());
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setContentText(text);
                builder.setSmallIcon(R.drawable.ic_stat_notify);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(NotificationCompat.CATEGORY_ALARM);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // The alert's notification id: the notice replaces the alert it ends.
                    manager.notify(2, builder.build());
                }
            }
            // Vibration runs in both modes, and also when adviceMode is neither POPUP nor
            // NOTIFICATION.
            if (vibration.isEnabled()) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // A ceased repeat above 1 plays the on and silence pattern once, since -1
                    // means no repeat. Otherwise there is a single pulse of the ceased period.
                    if (vibration.isCeasedPatternEnabled()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(vibration.getCeasedPatternEffect());
                        } else {
                            v.vibrate(vibration.getCeasedPattern(), -1);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(vibration.getCeasedOneShotEffect());
                    } else {
                        v.vibrate(vibration.getCeasedDuration());
                    }
                }
            }
            // Speech and sound are independent, so with both a speaker and a sound set the text is
            // spoken and the sound is played.
            if (speaker != null) {
                speaker.speakText(text, audioStream);
            }
            if (soundSet != null) {
                // setSounds sets the set and the player together, so a non-null soundSet comes
                // with the player that setSounds was given.
                soundPlayer.play(Uri.parse(soundSet.getCeasedSound()), 1, audioStream);
            }
        } catch (Exception e) {
            //ignore any UI exception
        } finally {
            // This runs on success and after a swallowed exception alike, so the lock held for the
            // alert is released either way. The isHeld check skips a lock that is already
            // released.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            release();
        }
    }
}
