/*
 * Presents one speed trap alert as a task. The builder collects trap data and display options, the
 * private constructor copies them into fields, and run() does all the work in one pass. run()
 * styles the overlay's two text views and wakes the screen when asked. It then builds the
 * on-screen text and a separate spoken string, and either adds the overlay to the window manager
 * or posts a notification. Last it vibrates, speaks and plays a category sound. OverlayDismissTask
 * reads the same tag key and removes an overlay added this way.
 */
package com.zenrotro.speedtrappro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One alert shown as an overlay popup or a notification, with optional screen wake, vibration,
 * speech and sound.
 */
public class AlertPresenter extends Task {
    /**
     * Sign drawable from the trap, applied as the sign view's background only when speed is 0 or
     * less.
     */
    private int backgroundRes;
    private Context context;
    private WindowManager windowManager;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    private String title;
    private View overlayView;
    /**
     * Boxed distance whose last digit picks the unit string; a null value makes run() throw at the
     * first unboxing, and the catch swallows it.
     */
    private Integer distance;
    /**
     * Speed limit copied from the trap; above 0 it is printed in the sign and added to the
     * notification text.
     */
    private int speed;
    private TrapType category;
    private boolean newAlert;
    private boolean useKmh;
    /**
     * Read only by getDelayMillis().
     */
    private int durationSeconds;
    /**
     * Set from the builder's hud flag; when true, run() turns both text views 180 degrees about
     * the Y axis.
     */
    private boolean mirrored;
    /**
     * Released in run()'s finally if still held, whatever else fails.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Stream passed to both speech and sound playback.
     */
    private int audioStream;
    private AudioPlayer soundPlayer;
    private AlertSoundSet soundSet;
    /**
     * POPUP adds the overlay and NOTIFICATION posts a notification; any other value, including
     * null, shows neither but still vibrates, speaks and plays.
     */
    private AlertMode displayMode;
    private boolean nightMode;
    private QueuedSpeaker speaker;

    /**
     * Collects options through chained setters. Unset fields keep Java defaults, so distance and
     * displayMode stay null unless set.
     */
    public static class AlertBuilder {
        private int iconRes;
        private Context context;
        private String categoryLabel;
        private int speedLimit;
        private Integer distance;
        private TrapType category;
        private boolean newAlert = false;
        private boolean hud;
        private boolean screenOn;
        private boolean useKmh;
        private int durationSeconds;
        private int audioStream;
        private PowerManager.WakeLock wakeLock;
        private AlertSoundSet soundSet = null;
        private AudioPlayer soundPlayer = null;
        private AlertMode displayMode;
        private View overlayView;
        private boolean nightMode;
        private QueuedSpeaker speaker = null;

        public AlertBuilder(Context context) {
            this.context = context;
        }

        public AlertBuilder setSpeaker(QueuedSpeaker speaker) {
            // A null speaker, the default, makes run() skip speech.
            this.speaker = speaker;
            return this;
        }

        public AlertBuilder setUseKmh(boolean enable) {
            this.useKmh = enable;
            return this;
        }

        public AlertBuilder setAudioStream(int stream) {
            this.audioStream = stream;
            return this;
        }

        /**
         * Fills icon, speed limit, label and category in one call; the label is read through the
         * builder's context, so that context must be valid here.
         */
        public AlertBuilder fromTrap(SpeedTrap trap) {
            this.iconRes = trap.getSignIcon();
            this.speedLimit = trap.getSpeedLimit();
            this.categoryLabel = trap.getCategoryLabel(context);
            this.category = trap.getCategory();
            return this;
        }

        /**
         * The view must carry the TextViewPair tag that run() reads.
         */
        public AlertBuilder setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public AlertBuilder setDisplayMode(AlertMode mode) {
            displayMode = mode;
            return this;
        }

        public AlertBuilder setWakeLock(PowerManager.WakeLock lock) {
            wakeLock = lock;
            return this;
        }

        /**
         * Only when true does the presenter fetch the power and keyguard managers that the
         * screen-wake step needs.
         */
        public AlertBuilder setScreenOn(boolean flag) {
            screenOn = flag;
            return this;
        }

        public AlertPresenter build() {
            return new AlertPresenter(this);
        }

        public boolean isHud() {
            return hud;
        }

        public AlertBuilder setDistance(Integer distance) {
            this.distance = distance;
            return this;
        }

        public AlertBuilder setDurationSeconds(int seconds) {
            this.durationSeconds = seconds;
            return this;
        }

        public AlertBuilder setNewAlert(boolean flag) {
            this.newAlert = flag;
            return this;
        }

        /**
         * The hud flag becomes AlertPresenter.mirrored.
         */
        public AlertBuilder setHud(boolean flag) {
            this.hud = flag;
            return this;
        }

        public AlertBuilder setNightMode(boolean flag) {
            nightMode = flag;
            return this;
        }

        /**
         * run() plays a sound only when set is non-null, and then calls player without checking
         * it.
         */
        public AlertBuilder setSounds(AlertSoundSet set, AudioPlayer player) {
            soundSet = set;
            soundPlayer = player;
            return this;
        }
    }

    @Override
    public long getDelayMillis() {
        // Converts durationSeconds to milliseconds, e.g. 8 s gives 8000 ms; a zero duration gives
        // 0.
        return (TimeUnit.SECONDS.toMillis(durationSeconds));
    }

    /**
     * Picks one of three unit strings by the distance's last digit: 1 gives distance_unit_1, 2 to
     * 4 give distance_unit_234, and 0 or 5 to 9 give distance_unit_5678910. Only the last digit
     * counts, so 12 and 42 both end in 2 and get distance_unit_234. A negative distance gives a
     * negative remainder, e.g. -3 % 10 is -3, which falls to the default.
     */
    private String getDistanceUnit() {
        switch (distance % 10) {
            case 0:
                return context.getString(R.string.distance_unit_5678910);
            case 1:
                return context.getString(R.string.distance_unit_1);
            case 2:
            case 3:
            case 4:
                return context.getString(R.string.distance_unit_234);
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return context.getString(R.string.distance_unit_5678910);
            default:
                return context.getString(R.string.distance_unit_1);
        }
    }

    /**
     * Maps the category to one of the sound set's URI strings and plays it on audioStream; any
     * category outside the seven listed plays nothing.
     */
    private void playAlertSound() {
        switch (category) {
            case AUTOVELOX_FIXED:
                soundPlayer.play(Uri.parse(soundSet.getFixedSound()), 1, audioStream);
                break;
            case AUTOVELOX_MOBILE:
                soundPlayer.play(Uri.parse(soundSet.getMobileSound()), 1, audioStream);
                break;
            case BOX:
                soundPlayer.play(Uri.parse(soundSet.getBoxSound()), 1, audioStream);
                break;
            case TRAFFIC_LIGHT:
                soundPlayer.play(Uri.parse(soundSet.getTrafficLightSound()), 1, audioStream);
                break;
            case OVERTAKING:
                soundPlayer.play(Uri.parse(soundSet.getOvertakingSound()), 1, audioStream);
                break;
            case TUTOR:
                soundPlayer.play(Uri.parse(soundSet.getTutorSound()), 1, audioStream);
                break;
            case ZTL:
                soundPlayer.play(Uri.parse(soundSet.getZtlSound()), 1, audioStream);
                break;
            default:
                break;
        }
    }

    /**
     * Used up to API 20, where isScreenOn() is the available check. Both managers are null unless
     * the builder set screenOn.
     */
    private void wakeScreenIfLocked() {
        if ((powerManager != null) && (keyguardManager != null)) {
            if (!powerManager.isScreenOn() || keyguardManager.inKeyguardRestrictedInputMode()) {
                context.startActivity(new Intent(context, UnlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Same wake check as wakeScreenIfLocked() but using isInteractive(), which run() calls only
     * above API 20. FLAG_ACTIVITY_NEW_TASK is needed because the context that starts the activity
     * need not be an activity.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void wakeScreenIfIdle() {
        if ((powerManager != null) && (keyguardManager != null)) {
            if (!powerManager.isInteractive() || keyguardManager.inKeyguardRestrictedInputMode()) {
                context.startActivity(new Intent(context, UnlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public void run() {
        // Any failure below is swallowed, but the wake lock and release() in finally still run.
        try {
            // The overlay must carry a TextViewPair under this tag key, with the sign as the first
            // view and the message as the second. A missing tag leaves pair null, the next line
            // throws, and nothing is shown.
            TextViewPair pair = (TextViewPair) overlayView.getTag(R.layout.custom_overlay_alert);
            TextView textView = pair.getSecondView();
            TextView signView = pair.getFirstView();
            // Background and text color are set on every run, so the view does not keep the
            // previous mode's colors.
            if (nightMode) {
                textView.setBackgroundResource(R.drawable.overlay_text_background_night);
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setBackgroundResource(R.drawable.overlay_text_background_day);
                textView.setTextColor(Color.BLACK);
            }
            // The version split keeps isInteractive() off devices at API 20 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                wakeScreenIfLocked();
            } else {
                wakeScreenIfIdle();
            }
            // Suffix appended to every message. When the resource is empty, no trailing space is
            // added; otherwise it is joined with one space.
            String lookoutPost;
            if (context.getResources().getString(R.string.lookout_post).compareTo("") == 0) {
                lookoutPost = "";
            } else {
                lookoutPost = " " + context.getResources().getString(R.string.lookout_post);
            }
            String alert;
            // Large notification icon. Both camera types, BOX and the default case keep box, while
            // the other categories pick their own drawable.
            int iconResId = R.drawable.box;
            // Each case builds two strings from the same parts. The overlay always uses the plain
            // lookout text, while the spoken alert switches to the lookout_new text when newAlert
            // is set. For example, BOX at distance 300 reads lookout_box, then 300, then the unit
            // for last digit 0, then the suffix. Unlisted categories reuse the mobile wording.
            switch (category) {
                case AUTOVELOX_FIXED:
                    textView.setText(context.getResources().getString(R.string.lookout_autovelox_fixed)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_autovelox_fixed)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_autovelox_fixed)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    break;
                case AUTOVELOX_MOBILE:
                    textView.setText(context.getResources().getString(R.string.lookout_autovelox_mobile)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_autovelox_mobile)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_autovelox_mobile)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    break;
                case BOX:
                    textView.setText(context.getResources().getString(R.string.lookout_box)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_box)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_box)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    break;
                case TRAFFIC_LIGHT:
                    textView.setText(context.getResources().getString(R.string.lookout_traffic_light)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_traffic_light)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_traffic_light)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    iconResId = R.drawable.trafficlight;
                    break;
                case OVERTAKING:
                    textView.setText(context.getResources().getString(R.string.lookout_overtaking)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_overtaking)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_overtaking)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    iconResId = R.drawable.overtaking;
                    break;
                case TUTOR:
                    textView.setText(context.getResources().getString(R.string.lookout_tutor)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_tutor)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_tutor)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    iconResId = R.drawable.tutor;
                    break;
                case ZTL:
                    textView.setText(context.getResources().getString(R.string.lookout_ztl)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_ztl)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_ztl)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    iconResId = R.drawable.generic_sign;
                    break;
                default:
                    textView.setText(context.getResources().getString(R.string.lookout_autovelox_mobile)
                            + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost);
                    if (newAlert) {
                        alert = context.getResources().getString(R.string.lookout_new_autovelox_mobile)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    } else {
                        alert = context.getResources().getString(R.string.lookout_autovelox_mobile)
                                + " " + distance.toString() + " " + getDistanceUnit() + lookoutPost;
                    }
                    break;
            }
            // With a limit, the number is drawn over whatever background the sign view already
            // has; without one, the text is cleared and the trap's sign drawable becomes the
            // background.
            if (speed > 0) {
                signView.setText(String.format(Locale.getDefault(), "%d", speed));
            } else {
                signView.setText("");
                signView.setBackgroundResource(backgroundRes);
            }
            if (mirrored) {
                textView.setRotationY(180);
                signView.setRotationY(180);
            }
            // The popup wraps its content and is translucent. FLAG_NOT_FOCUSABLE with
            // FLAG_NOT_TOUCH_MODAL keeps key focus away from it and lets touches outside it reach
            // the windows behind.
            if (displayMode == AlertMode.POPUP) {
                WindowManager.LayoutParams params;
                // From API 26, apps must use TYPE_APPLICATION_OVERLAY for such windows; older
                // releases take the system window type plus FLAG_LAYOUT_IN_SCREEN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSPARENT
                    );
                } else {
                    params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSPARENT
                    );
                }
                // addView() throws if the view is already attached or the window cannot be added.
                // The catch then skips vibration, speech and sound as well.
                windowManager.addView(overlayView, params);
            } else {
                if (displayMode == AlertMode.NOTIFICATION) {
                    // Distance is always labelled in metres, while the speed unit follows useKmh.
                    // E.g. 250 and 90 with useKmh give 250m - 90km/h, and a limit of 0 leaves just
                    // 250m.
                    String notifyDescription = distance.toString() + "m";
                    if (speed > 0) {
                        if (useKmh) {
                            notifyDescription = notifyDescription + " - " + speed + "km/h";
                        } else {
                            notifyDescription = notifyDescription + " - " + speed + "mph";
                        }
                    }
                    NotificationCompat.WearableExtender alertStyle = new NotificationCompat.WearableExtender();
                    alertStyle.setBackground(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.background_wear));
                    // The channel is created before the builder uses its id, since on API 26 and
                    // later a notification needs an existing channel.
                    NotificationChannels.createChannel(context, NotificationChannels.ChannelType.ALERT_CHANNEL);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.ChannelType.ALERT_CHANNEL.getId());
                    // Scales the icon to the system large-icon size while keeping its aspect
                    // ratio: the longer side gets the full dimension and the shorter one is
                    // divided by the ratio. E.g. a bitmap 100 wide and 200 tall, with a 64 by 64
                    // icon size, gives ratio 2.0 and a 32 by 64 result; a square bitmap fills both
                    // sides.
                    Bitmap rawImage = BitmapFactory.decodeResource(context.getResources(), iconResId);
                    Bitmap image;
                    if (rawImage.getHeight() > rawImage.getWidth()) {
                        float ratio = (float) rawImage.getHeight() / rawImage.getWidth();
                        image = Bitmap.createScaledBitmap(rawImage,
                                (int) (context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / ratio),
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                                true);
                    } else if (rawImage.getHeight() < rawImage.getWidth()) {
                        float ratio = (float) rawImage.getWidth() / rawImage.getHeight();
                        image = Bitmap.createScaledBitmap(rawImage,
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                (int) (context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / ratio),
                                true);
                    } else {
                        image = Bitmap.createScaledBitmap(rawImage,
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
                                true);
                    }
                    rawImage.recycle();
                    builder.setContentTitle(title);
                    builder.setContentText(notifyDescription);
                    builder.setLargeIcon(image);
                    builder.setSmallIcon(R.drawable.ic_stat_notify);
                    builder.setLights(Color.BLUE, 200, 300);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setCategory(NotificationCompat.CATEGORY_ALARM);
                    builder.extend(alertStyle);
                    // The notification's own vibration follows the same global switch as the
                    // direct vibration below.
                    if (VibrationController.getInstance().isEnabled()) builder.setVibrate(new long[]{1, 1});
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // The fixed id 2 makes each new alert replace the previous alert
                        // notification instead of stacking.
                        manager.notify(2, builder.build());
                    }
                }
            }
            // Runs for every display mode. API 26 and later take a prebuilt VibrationEffect; older
            // releases get either the raw pattern with repeat index -1, which plays it once
            // without repeating, or a single duration.
            if (VibrationController.getInstance().isEnabled()) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    if (VibrationController.getInstance().isPatternEnabled()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationController.getInstance().getPatternEffect());
                        } else {
                            v.vibrate(VibrationController.getInstance().getPattern(), -1);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationController.getInstance().getOneShotEffect());
                        } else {
                            v.vibrate(VibrationController.getInstance().getDuration());
                        }
                    }
                }
            }
            // Speech uses the alert string, which differs from the on-screen text only for new
            // alerts.
            if (speaker != null) {
                speaker.speakText(alert, audioStream);
            }
            // Sound is requested after speech, on the same stream.
            if (soundSet != null) {
                playAlertSound();
            }
        } catch (Exception e) {
            //ignore any UI exception
        } finally {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
            }
            // release() and the wake lock's release in finally cover both the normal path and a
            // swallowed exception.
            release();
        }
    }

    /**
     * Copies builder values into the presenter: iconRes becomes backgroundRes, categoryLabel
     * becomes title and speedLimit becomes speed. windowManager is fetched every time, since run()
     * needs it for the popup mode.
     */
    private AlertPresenter(AlertBuilder builder) {
        backgroundRes = builder.iconRes;
        speed = builder.speedLimit;
        distance = builder.distance;
        context = builder.context;
        title = builder.categoryLabel;
        category = builder.category;
        newAlert = builder.newAlert;
        soundSet = builder.soundSet;
        soundPlayer = builder.soundPlayer;
        useKmh = builder.useKmh;
        displayMode = builder.displayMode;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The managers are fetched only when screenOn is set; null managers turn the screen-wake
        // step into a no-op.
        if (builder.screenOn) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        } else {
            powerManager = null;
            keyguardManager = null;
        }
        // HUD mode is read through isHud() and stored as mirrored.
        mirrored = builder.isHud();
        wakeLock = builder.wakeLock;
        speaker = builder.speaker;
        overlayView = builder.overlayView;
        durationSeconds = builder.durationSeconds;
        audioStream = builder.audioStream;
        nightMode = builder.nightMode;
    }
}
