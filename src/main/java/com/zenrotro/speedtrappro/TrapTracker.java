/*
 * A foreground Android service that watches GPS fixes and warns the driver about speed traps and
 * similar road points ahead. Location updates arrive on the radarThread looper. While no trap is
 * tracked, onLocationChanged searches the loaded TrapDatabase for the nearest enabled trap inside
 * a heading cone and its category's first-alarm distance; while one is tracked in currentTrap,
 * checkCurrentTrap follows only that trap, queuing alert tasks on audioQueue as it nears and a
 * "ceased" task once it leaves range. Settings are read into fields by loadSettings in onCreate
 * and kept current by onSharedPreferenceChanged. The trap database arrives through
 * onTrapDatabaseLoaded after onStartCommand starts the loader thread.
 */
package com.zenrotro.speedtrappro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.speedtrappro.audio.AudioFocusManager;
import com.zenrotro.speedtrappro.audio.AudioFocusType;
import com.zenrotro.speedtrappro.broadcast.AlertBroadcaster;
import com.zenrotro.speedtrappro.bt.QueuedSpeaker;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;
import com.zenrotro.speedtrappro.notification.NotificationChannels;
import com.zenrotro.speedtrappro.permission.PermissionHelper;
import com.zenrotro.speedtrappro.player.AlertSoundSet;
import com.zenrotro.speedtrappro.player.AudioPlayer;
import com.zenrotro.speedtrappro.twilight.TwilightScheduler;
import com.zenrotro.speedtrappro.widget.WakeLockHelper;
import com.zenrotro.speedtrappro.worker.LooperThread;
import com.zenrotro.speedtrappro.worker.TaskDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * The service is its own location listener, TextToSpeech init listener and preference listener,
 * and it is handed to DatabaseLoader in onCreate so the loaded database comes back through
 * onTrapDatabaseLoaded.
 */
public class TrapTracker extends Service implements LocationListener,
		TextToSpeech.OnInitListener, TrapListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean mobileAutoveloxEnabled;
	private boolean fixedAutoveloxEnabled;
	private boolean boxEnabled;
	private boolean speedEnabled;
	/**
	 * Percentage tolerance over the limit, applied only when speedEnabled is set: 5 means an alert
	 * needs a speed above 105% of the limit.
	 */
	private int barSpeed;
	private LocationManager locationManager;
	private DatabaseLoader databaseThread;
	private TextToSpeech tts;
	/**
	 * Set only by onInit and applyTtsLocale; while false, SpeakRunnable does nothing and alerts
	 * never take the speech path.
	 */
	private boolean ttsReady;
	private boolean speechEnabled;
	private boolean alarmSoundEnabled;
	private boolean overtakingEnabled;
	private boolean tutorEnabled;
	private boolean trafficLightEnabled;
	private boolean ztlEnabled;
	// converts km/h (or mph) to m/s
	private float speedFactor = 0.2777778F;
	private LocaleChangeReceiver localeReceiver;
	private RingerModeReceiver ringerReceiver;
	/**
	 * Written only by RingerModeReceiver, which exists only while the auto_mute preference is on.
	 * When true it blocks both the speech and the sound path, though alert tasks are still queued.
	 */
	private boolean ringerSilent;
	/**
	 * Indexed by TrapType ordinal, like firstAlarmDistances and barAngles, and sized from values()
	 * so every category has a slot.
	 */
	private SpeedRange[] alarmTimers = new SpeedRange[TrapType.values().length];
	private boolean screenOn;
	private boolean notificationEnabled;
	private boolean gpsWarning;
	private PowerManager.WakeLock wakeLock;
	private boolean alertAppInstalled;
	private AlertMode adviceMode;
	private int audioStream;
	/**
	 * Static so other classes can ask through isRunning; set true at the end of onCreate and false
	 * in onDestroy.
	 */
	private static boolean running;
	private int popupDuration;
	private boolean hudEnabled;
	private Handler handler;
	private QueuedSpeaker speaker;
	private AudioPlayer audioPlayer;
	private AlertSoundSet soundSettings;
	private boolean useKmh;
	private LooperThread radarThread;
	private TrapDatabase trapDatabase;
	/**
	 * Previous provider status, kept so onStatusChanged reacts to transitions rather than to each
	 * repeated report.
	 */
	private int lastGpsStatus = LocationProvider.AVAILABLE;
	/**
	 * The trap being followed; null means the next usable fix runs a fresh search. Cleared through
	 * stopTrap, or directly in raiseAlert's exception handler.
	 */
	private SpeedTrap currentTrap;
	/**
	 * Language last applied to the TTS engine, compared against the device locale when the
	 * configuration changes.
	 */
	private Locale locale;
	private int maxTutorSpeed;
	private boolean autoShutdownEnabled;
	private int autoShutdownMinutes;
	private TaskDispatcher audioQueue;
	private WindowManager windowManager;
	/**
	 * When set, raiseAlert returns early for any trap whose isAdjusted() is true.
	 */
	private boolean onceAlert;
	/**
	 * First-alarm distance in metres per TrapType ordinal, parsed from string preferences;
	 * isTrapInRange ignores traps at or beyond it.
	 */
	private int[] firstAlarmDistances = new int[TrapType.values().length];
	/**
	 * Full cone width in degrees per TrapType ordinal; isTrapInRange uses half of it on each side
	 * of the heading.
	 */
	private int[] barAngles = new int[TrapType.values().length];
	/**
	 * Heading taken only from fixes faster than 0.55 m/s (just under 2 km/h); slower fixes keep
	 * the previous heading for the cone checks.
	 */
	private float lastBearing;
	/**
	 * Inflated once in onCreate and reused for every alert; onDestroy removes them from the window
	 * manager.
	 */
	private View alertView;
	private View ceasedView;
	private TwilightScheduler twilightTracker;

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Speaks one fixed message; posted to the main-thread handler for GPS status announcements.
	 * TTS readiness is checked when it runs, not when it is posted.
	 */
	private class SpeakRunnable implements Runnable {
		private String message;

		public SpeakRunnable(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			if (!ttsReady)
				return;
			speaker.speakText(message, audioStream);
		}

	}

	/**
	 * Normal mode clears ringerSilent, silent and vibrate modes set it, and any other value leaves
	 * it unchanged. A broadcast without the extra is treated as normal.
	 */
	private class RingerModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
				return;
			}
			int mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE,
					AudioManager.RINGER_MODE_NORMAL);
			switch (mode) {
			case AudioManager.RINGER_MODE_NORMAL:
				ringerSilent = false;
				break;
			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
				ringerSilent = true;
				break;
			}
		}
	}

	/**
	 * On a configuration change, reapplies the TTS language only when the device's primary locale
	 * differs from the one last applied and TTS is ready. From API 24 the primary locale comes
	 * from getLocales().get(0); older releases read the single locale field.
	 */
	private class LocaleChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					if (tts != null && ttsReady && locale != null) {
						if (!locale.equals(getResources().getConfiguration()
								.getLocales().get(0))) {
							applyTtsLocale(getResources().getConfiguration()
									.getLocales().get(0));
						}
					}
				} catch (Exception e) {
				}
			} else {
				if (tts != null && ttsReady && locale != null) {
					if (!locale.equals(getResources().getConfiguration().locale)) {
						applyTtsLocale(getResources().getConfiguration().locale);
					}
				}
			}
		}
	}

	/**
	 * Called only from checkCurrentTrap with currentTrap. Gates run in order: once-only mode, the
	 * trap's own distance stepping through tryAdvance, then the speed check. Only then is the wake
	 * lock taken and an alert task queued. A SpeedTrapException drops the tracked trap so the next
	 * fix searches again.
	 */
	@SuppressLint("WakelockTimeout")
	private void raiseAlert(Location location, SpeedTrap trap, float distance) {
		try {
			if (onceAlert && trap.isAdjusted())
				return;
			// Truncated to whole metres, so 349.8 m becomes 349; the same value goes to
			// tryAdvance, the alert and the broadcast.
			int intDistance = (int) distance;
			if (!trap.tryAdvance(intDistance))
				return;
			// Tutor traps compare against maxTutorSpeed instead of the trap's own limit. With the
			// defaults 130 km/h and barSpeed 5: 130 × 0.2777778 × 105 / 100 ≈ 37.9 m/s, so slower
			// drivers hear nothing.
			if (speedEnabled) {
				if (trap.getCategory() == TrapType.TUTOR) {
					if (location.getSpeed() < maxTutorSpeed * speedFactor
							* (barSpeed + 100) / 100.0f)
						return;
				} else {
					// Here the value from getSpeedLimit() is the figure scaled. For example, 50 in
					// km/h with barSpeed 5 gives about 14.6 m/s.
					if (location.getSpeed() < trap.getSpeedLimit()
							* speedFactor * (barSpeed + 100) / 100.0f)
						return;
				}
			}
			// The lock is reference counted, so every alert adds one hold. It is passed to the
			// builder through setWakeLock, and onDestroy releases it repeatedly until no hold is
			// left.
			wakeLock.acquire();
			AlertPresenter.AlertBuilder alertBuilder = new AlertPresenter.AlertBuilder(
					getApplicationContext());
			alertBuilder.fromTrap(trap);
			alertBuilder.setDistance(intDistance);
			alertBuilder.setHud(hudEnabled);
			alertBuilder.setScreenOn(screenOn);
			alertBuilder.setWakeLock(wakeLock);
			alertBuilder.setDisplayMode(adviceMode);
			alertBuilder.setUseKmh(useKmh);
			alertBuilder.setDurationSeconds(popupDuration);
			// True only the first time this trap is alerted, since markNotified runs below after
			// the task is queued.
			alertBuilder.setNewAlert(!trap.isNotified());
			alertBuilder.setAudioStream(audioStream);
			alertBuilder.setNightMode(twilightTracker.getState() == TwilightScheduler.TwilightState.NIGHT);
			alertBuilder.setOverlayView(alertView);
			// Speech takes priority over the alarm sound, and neither is used while the ringer is
			// silenced. The third branch still queues the task, just without a speaker or sounds
			// attached.
			if (ttsReady && speechEnabled && !ringerSilent) {
				alertBuilder.setSpeaker(speaker);
				audioQueue.enqueue(alertBuilder.build());
			} else if (alarmSoundEnabled && !ringerSilent) {
				alertBuilder.setSounds(soundSettings, audioPlayer);
				audioQueue.enqueue(alertBuilder.build());
			} else {
				audioQueue.enqueue(alertBuilder.build());
			}

			// In popup mode a dismiss task for the same overlay view is queued right behind the
			// alert on the same dispatcher.
			if (adviceMode == AlertMode.POPUP) {
				audioQueue.enqueue(new OverlayDismissTask(alertView,
						windowManager));
			}
			// From here on the trap counts as notified: later alerts are not marked new, and
			// checkCurrentTrap will issue a ceased alert when it leaves range.
			trap.markNotified();
			if (alertAppInstalled) {
				AlertBroadcaster.broadcastAlertRaised(getApplicationContext(),
						intDistance, trap);
			}
		} catch (SpeedTrapException e) {
			// Resets currentTrap, which is the same object as trap for the only caller.
			currentTrap.reset();
			currentTrap = null;
		}
	}

	/**
	 * When the lang resource is "default", US English is used whatever locale is passed in. On
	 * failure ttsReady goes false and the recorded locale is left unchanged. On success the locale
	 * actually in effect is recorded: through getLanguage up to API 20, and through the current
	 * Voice afterwards, falling back to US when there is no voice or the call throws.
	 */
	private void applyTtsLocale(Locale locale) {
		if (getResources().getString(R.string.lang).compareTo("default") == 0) {
			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				ttsReady = false;
			} else {
				this.locale = Locale.US;
				ttsReady = true;
			}
		} else {
			int result = tts.setLanguage(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				ttsReady = false;
			} else {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
					this.locale = tts.getLanguage();
				} else {
					try {
						Voice voice = tts.getVoice();
						if (voice != null) {
							this.locale = voice.getLocale();
						} else {
							this.locale = Locale.US;
						}
					} catch (Exception e) {
						this.locale = Locale.US;
					}
				}

				ttsReady = true;
			}
		}
	}

	/**
	 * A trap is accepted only when three things hold. Its bearing from the fix must lie in a cone
	 * centred on gpsBearing. It must be closer than its category's firstAlarmDistances value. For
	 * valid traps, getDirection(), tested as an angle, must also fit the cone. A bar angle of 60
	 * gives 30 degrees either side. distance[0] is written only when this returns true.
	 */
	private boolean isTrapInRange(final Location location, SpeedTrap t,
			final float gpsBearing, final Float[] distance) {

		Location trapLocation = t.getLocation();
		float bearing = location.bearingTo(trapLocation);
		final float halfAngle;
		// Once the trap's limit is reached the cone widens to 179 degrees, nearly a half-plane, so
		// the trap keeps counting as ahead until it is close to abeam.
		if (t.isLimitReached()) {
			halfAngle = 89.5f;
		} else {
			halfAngle = barAngles[t.getCategory().ordinal()] / 2.0f;
		}
		// These can leave 0–360; heading 350 with half-angle 30 gives 380 and 320. This works
		// because isAngleBetween normalizes differences rather than the raw bounds, and
		// bearingTo's −180..180 result is handled the same way.
		float right = gpsBearing + halfAngle;
		float left = gpsBearing - halfAngle;
		boolean isInRange = isAngleBetween(bearing, right, left);
		if (isInRange) {
			float currentDistance = location.distanceTo(trapLocation);
			// distanceTo returns metres, the unit of the array. With the default
			// "500", a trap counts from just under 500 m.
			if (currentDistance < firstAlarmDistances[t.getCategory().ordinal()]) {
				if (t.isValid()) {
					// One-way traps match one direction only. Invalid traps, and direction types
					// that are neither one-way nor both ways, skip the heading check.
					if (t.isOneWay()) {
						boolean temp = isAngleBetween(t.getDirection(), right,
								left);
						if (!temp) {
							return false;
						}
					} else {
						if (t.isBothWays()) {
							// accept both the trap direction and its opposite
							boolean temp = isAngleBetween(t.getDirection(),
									right, left);
							boolean temp2 = isAngleBetween(
									(t.getDirection() + 180) % 360, right, left);
							if (temp == false && temp2 == false) {
								return false;
							}
						}
					}
				}
				distance[0] = currentDistance;
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the trap's own state and stops tracking it, so onLocationChanged returns to
	 * searching.
	 */
	private void stopTrap(final SpeedTrap t) {
		t.reset();
		currentTrap = null;
		return;
	}

	/**
	 * Runs once from onCreate and ends by registering the change listener, so every later edit
	 * arrives through onSharedPreferenceChanged instead. It needs soundSettings, audioPlayer,
	 * speaker and twilightTracker already built.
	 */
	private void loadSettings() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults from every preference XML are written only while this flag is unset.
		// setDefaultValues does not overwrite values that are already stored.
		if (!preferences.getBoolean("_has_set_default_values", false)) {
			PreferenceManager.setDefaultValues(this, R.xml.settings, true);
			PreferenceManager.setDefaultValues(this, R.xml.box, true);
			PreferenceManager.setDefaultValues(this, R.xml.fixed, true);
			PreferenceManager.setDefaultValues(this, R.xml.mobile, true);
			PreferenceManager.setDefaultValues(this, R.xml.overtaking, true);
			PreferenceManager.setDefaultValues(this, R.xml.trafficlight, true);
			PreferenceManager.setDefaultValues(this, R.xml.tutor, true);
			PreferenceManager.setDefaultValues(this, R.xml.ztl, true);
			PreferenceManager.setDefaultValues(this, R.xml.vibration, true);
			PreferenceManager.setDefaultValues(this, R.xml.auto_shutdown, true);
		}
		speedEnabled = preferences.getBoolean("speed_enabled", false);
		barSpeed = preferences.getInt("bar_speed", 5);
		final String speedUnit = preferences.getString("speed_unit", "kmh");
		// Any value other than "kmh" is treated as miles per hour; 0.44704 converts mph to m/s.
		if (speedUnit.equals("kmh")) {
			speedFactor = 0.2777778F;
			useKmh = true;
		} else {
			speedFactor = 0.44704F;
			useKmh = false;
		}
		// Distances are stored as strings and parsed here. The same mapping applies to each
		// category below: 250 selects DefaultSpeedRange, 500 selects MediumAlarmTimer, and any
		// other value, such as 1000, selects SlowAlarmTimer.
		firstAlarmDistances[TrapType.AUTOVELOX_FIXED.ordinal()] = Integer
				.valueOf(preferences.getString("fixed_first_alarm", "500"));
		switch (firstAlarmDistances[TrapType.AUTOVELOX_FIXED.ordinal()]) {
		case 250:
			alarmTimers[TrapType.AUTOVELOX_FIXED.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.AUTOVELOX_FIXED.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.AUTOVELOX_FIXED.ordinal()] = new SlowAlarmTimer();
		}

		firstAlarmDistances[TrapType.AUTOVELOX_MOBILE.ordinal()] = Integer
				.valueOf(preferences.getString("mobile_first_alarm", "500"));
		switch (firstAlarmDistances[TrapType.AUTOVELOX_MOBILE.ordinal()]) {
		case 250:
			alarmTimers[TrapType.AUTOVELOX_MOBILE.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.AUTOVELOX_MOBILE.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.AUTOVELOX_MOBILE.ordinal()] = new SlowAlarmTimer();
		}

		firstAlarmDistances[TrapType.BOX.ordinal()] = Integer.valueOf(preferences
				.getString("box_first_alarm", "500"));
		switch (firstAlarmDistances[TrapType.BOX.ordinal()]) {
		case 250:
			alarmTimers[TrapType.BOX.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.BOX.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.BOX.ordinal()] = new SlowAlarmTimer();
		}

		firstAlarmDistances[TrapType.OVERTAKING.ordinal()] = Integer
				.valueOf(preferences
						.getString("overtaking_first_alarm", "500"));
		switch (firstAlarmDistances[TrapType.OVERTAKING.ordinal()]) {
		case 250:
			alarmTimers[TrapType.OVERTAKING.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.OVERTAKING.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.OVERTAKING.ordinal()] = new SlowAlarmTimer();
		}

		firstAlarmDistances[TrapType.TUTOR.ordinal()] = Integer
				.valueOf(preferences.getString("tutor_first_alarm", "500"));
		switch (firstAlarmDistances[TrapType.TUTOR.ordinal()]) {
		case 250:
			alarmTimers[TrapType.TUTOR.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.TUTOR.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.TUTOR.ordinal()] = new SlowAlarmTimer();
		}

		firstAlarmDistances[TrapType.TRAFFIC_LIGHT.ordinal()] = Integer
				.valueOf(preferences.getString("traffic_light_first_alarm",
						"500"));
		switch (firstAlarmDistances[TrapType.TRAFFIC_LIGHT.ordinal()]) {
		case 250:
			alarmTimers[TrapType.TRAFFIC_LIGHT.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.TRAFFIC_LIGHT.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.TRAFFIC_LIGHT.ordinal()] = new SlowAlarmTimer();
		}

		firstAlarmDistances[TrapType.ZTL.ordinal()] = Integer
				.valueOf(preferences.getString("ztl_first_alarm", "500"));
		switch (firstAlarmDistances[TrapType.ZTL.ordinal()]) {
		case 250:
			alarmTimers[TrapType.ZTL.ordinal()] = new DefaultSpeedRange();
			break;
		case 500:
			alarmTimers[TrapType.ZTL.ordinal()] = new MediumAlarmTimer();
			break;
		default:
			alarmTimers[TrapType.ZTL.ordinal()] = new SlowAlarmTimer();
		}

		// Full cone widths in degrees, 60 by default, giving 30 degrees either side of the
		// heading.
		barAngles[TrapType.AUTOVELOX_FIXED.ordinal()] = preferences.getInt(
				"fixed_bar_angle", 60);
		barAngles[TrapType.AUTOVELOX_MOBILE.ordinal()] = preferences.getInt(
				"mobile_bar_angle", 60);
		barAngles[TrapType.BOX.ordinal()] = preferences.getInt("box_bar_angle",
				60);
		barAngles[TrapType.OVERTAKING.ordinal()] = preferences.getInt(
				"overtaking_bar_angle", 60);
		barAngles[TrapType.TUTOR.ordinal()] = preferences.getInt(
				"tutor_bar_angle", 60);
		barAngles[TrapType.TRAFFIC_LIGHT.ordinal()] = preferences.getInt(
				"traffic_light_bar_angle", 60);
		barAngles[TrapType.ZTL.ordinal()] = preferences.getInt("ztl_bar_angle",
				60);

		// 0 disables both speech and sound, 2 selects the alarm sound, and every other value,
		// including the default 1, selects speech.
		final int soundAdvice = Integer.valueOf(preferences.getString(
				"sound_advice", "1"));
		switch (soundAdvice) {
		case 0:
			speechEnabled = false;
			alarmSoundEnabled = false;
			break;
		default:
			speechEnabled = true;
			alarmSoundEnabled = false;
			break;
		case 2:
			speechEnabled = false;
			alarmSoundEnabled = true;
			break;
		}
		// A popup duration that is not a number falls back to 5 seconds.
		try {
			popupDuration = Integer.parseInt(preferences.getString(
					"popup_duration", "5"));
		} catch (NumberFormatException e) {
			popupDuration = 5;
		}
		// The stored value is used as an index into AlertMode.values(), so it depends on the
		// enum's declaration order.
		adviceMode = AlertMode.values()[Integer.valueOf(preferences.getString(
				"visual_advice", "1"))];

		// Each category gets a sound URI, defaulting to the system alarm sound; the ceased sound
		// defaults to the notification sound.
		soundSettings.setBoxSound(preferences.getString("sound_box",
				"content://settings/system/alarm_alert"));
		soundSettings.setFixedSound(preferences.getString(
				"sound_fixed_autovelox",
				"content://settings/system/alarm_alert"));
		soundSettings.setMobileSound(preferences.getString(
				"sound_mobile_autovelox",
				"content://settings/system/alarm_alert"));
		soundSettings.setOvertakingSound(preferences.getString(
				"sound_overtaking", "content://settings/system/alarm_alert"));
		soundSettings.setTrafficLightSound(preferences.getString(
				"sound_traffic_light", "content://settings/system/alarm_alert"));
		soundSettings.setTutorSound(preferences.getString("sound_tutor",
				"content://settings/system/alarm_alert"));
		soundSettings.setZtlSound(preferences.getString("sound_ztl",
				"content://settings/system/alarm_alert"));
		soundSettings.setCeasedSound(preferences.getString(
				"sound_ceased_alarm",
				"content://settings/system/notification_sound"));

		fixedAutoveloxEnabled = preferences.getBoolean(
				"autovelox_fixed_enabled", true);
		mobileAutoveloxEnabled = preferences.getBoolean(
				"autovelox_mobile_enabled", true);
		boxEnabled = preferences.getBoolean("box_enabled", true);
		overtakingEnabled = preferences.getBoolean("overtaking_enabled", true);
		tutorEnabled = preferences.getBoolean("tutor_enabled", true);
		trafficLightEnabled = preferences.getBoolean("traffic_light_enabled",
				true);
		ztlEnabled = preferences.getBoolean("ztl_enabled", true);
		screenOn = preferences.getBoolean("screen_on", false);
		// The ringer receiver is registered only when auto mute is on; otherwise ringerSilent
		// stays false.
		if (preferences.getBoolean("auto_mute", false)) {
			ringerReceiver = new RingerModeReceiver();
			IntentFilter filter = new IntentFilter(
					AudioManager.RINGER_MODE_CHANGED_ACTION);
			registerReceiver(ringerReceiver, filter);
		}
		hudEnabled = preferences.getBoolean("hud", false);
		gpsWarning = preferences.getBoolean("gps_warning", false);
		notificationEnabled = preferences.getBoolean("ceased_alarm", true);
		VibrationController vibController = VibrationController.getInstance();
		vibController.setVibrate(preferences.getBoolean("vibrate", false));
		vibController.setBarAlertVibPeriod(preferences.getInt(
				"bar_alert_vib_period", 700));
		vibController.setNpAlertVibRepeat(preferences.getInt(
				"np_alert_vib_repeat", 0));
		vibController.setBarAlertVibSilencePeriod(preferences.getInt(
				"bar_alert_vib_silence_period", 0));
		vibController.setBarCeasedVibPeriod(preferences.getInt(
				"bar_ceased_vib_period", 200));
		vibController.setNpCeasedVibRepeat(preferences.getInt(
				"np_ceased_vib_repeat", 1));
		vibController.setBarCeasedVibSilencePeriod(preferences.getInt(
				"bar_ceased_vib_silence_period", 300));
		// Indexes AudioFocusType.values() in declaration order; the speaker and the audio player
		// get the same focus type.
		final AudioFocusType focusType = AudioFocusType.values()[Integer
				.valueOf(preferences.getString("focus_type", "0"))];
		audioPlayer.setFocusType(focusType);
		speaker.setFocusType(focusType);
		maxTutorSpeed = preferences.getInt("max_tutor_speed", 130);
		autoShutdownMinutes = preferences.getInt("auto_shutdown_pref", 5);
		autoShutdownEnabled = preferences.getBoolean("auto_shutdown_enabled",
				false);

		speaker.setBluetoothMono(preferences.getBoolean("bluetooth_mono",
				false));
		audioPlayer.setBluetoothMono(preferences.getBoolean("bluetooth_mono",
				false));

		// Default 3 is AudioManager.STREAM_MUSIC; the stream number is passed unchanged to alert
		// builders and spoken messages.
		this.audioStream = Integer.parseInt(preferences.getString(
				"audio_stream", "3"));
		this.twilightTracker.setMode(Integer.parseInt(preferences.getString(
				"night_mode", "0")));

		onceAlert = preferences.getBoolean("once_alert", false);
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Static, so it can be called with any context. FLAG_NO_CREATE returns null when no matching
	 * PendingIntent exists, so there is nothing to cancel. The intent matches the one
	 * scheduleAutoShutdown uses: same receiver, request code 0.
	 */
	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (sender != null) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(android.content.Context.ALARM_SERVICE);
			if (alarmManager != null) {
				alarmManager.cancel(sender);
			}
		}
	}

	/**
	 * Sets a one-shot RTC_WAKEUP alarm that fires AlarmReceiver autoShutdownMinutes from now; 5
	 * minutes gives 300000 ms. Reusing the same PendingIntent with FLAG_UPDATE_CURRENT makes a
	 * repeated call replace the earlier alarm rather than add one.
	 */
	private void scheduleAutoShutdown() {
		if (!autoShutdownEnabled)
			return;
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null)
			return;
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ autoShutdownMinutes * 60000, sender);
	}

	/**
	 * Called first in onCreate to put the service in the foreground with notification id 1. The
	 * channel is created before the builder uses its id. Tapping the notification opens
	 * MainActivity on top of its declared parent stack.
	 */
	@SuppressLint("NewApi")
	private void startForegroundNotification() {
		final Resources res = getResources();
		NotificationChannels.createChannel(this, NotificationChannels.ChannelType.ONGOING);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this, NotificationChannels.ChannelType.ONGOING.getId());
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(res.getString(R.string.running));
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		builder.setTicker(res.getString(R.string.ticker));
		Intent notificationIntent = new Intent(this, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		startForeground(1, builder.build());
	}

	/**
	 * Schedules shutdown while GPS is off or no location manager exists yet; otherwise cancels any
	 * pending shutdown.
	 */
	private void updateShutdownAlarm() {
		if ((locationManager == null)
				|| !locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))
			scheduleAutoShutdown();
		else
			cancelAlarm(this);
	}

	/**
	 * Started-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The database is stored even when empty. In that case a toast is posted to the main-thread
	 * handler and the service stops itself.
	 */
	@Override
	public void onTrapDatabaseLoaded(TrapDatabase db) {
		this.trapDatabase = db;
		if (trapDatabase.count() == 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							R.string.database_empty, Toast.LENGTH_LONG).show();

				}
			});
			stopSelf();
		}
	}

	/**
	 * Maps any angle into (−180, 180]. Java's % keeps the sign of the dividend: 370 gives 10, −190
	 * gives −190 and then 170, and 540 gives exactly 180, which is kept.
	 */
	public float normalizeAngle(float angle) {
		angle = angle % 360.0f;
		if (angle > 180.0f)
			angle -= 360.0f;
		else if (angle <= -180.0f)
			angle += 360.0f;
		return angle;
	}

	/**
	 * The middle lies between the two bounds when they sit on opposite sides of it and the arc
	 * through it spans at most 180 degrees, with 0.01 of slack. Example: middle 10, from 40, to
	 * −20 gives 30 and −30, sum 60, so true. Middle 200 gives −160 and 140, sum 300, so false. A
	 * bound that coincides with the middle also counts.
	 */
	public boolean isAngleBetween(float middle, float from, float to) {
		float rightDiff = normalizeAngle(from - middle);
		float leftDiff = normalizeAngle(to - middle);
		// offset for rounding errors
		if (Math.signum(rightDiff) != Math.signum(leftDiff)
				&& Math.abs(rightDiff) + Math.abs(leftDiff) - 180.0f <= 0.01f) {
			return true;
		}
		if (rightDiff == 0 || leftDiff == 0)
			return true;
		return false;
	}

	/**
	 * The order matters: the foreground notification comes first, then the overlay views, worker
	 * threads, which are created here but started in onStartCommand, the TTS engine, whose init
	 * completes later in onInit, and the audio objects. loadSettings runs after its dependencies
	 * exist, and running is set only at the end.
	 */
	@Override
	public void onCreate() {
		startForegroundNotification();
		VibrationController.getInstance();
		TextViewPair pair;
		// Each overlay keeps its TextViewPair as a view tag keyed by its own layout id; the ceased
		// overlay fills only the second view.
		alertView = View.inflate(this, R.layout.custom_overlay_alert, null);
		pair = new TextViewPair();
		pair.setFirstView((TextView) alertView
				.findViewById(R.id.toast_alert_sign));
		pair.setSecondView((TextView) alertView
				.findViewById(R.id.toast_alert_text));
		alertView.setTag(R.layout.custom_overlay_alert, pair);
		ceasedView = View.inflate(this, R.layout.custom_overlay_ceased, null);
		pair = new TextViewPair();
		pair.setSecondView((TextView) ceasedView
				.findViewById(R.id.toast_ceased_text));
		ceasedView.setTag(R.layout.custom_overlay_ceased, pair);
		radarThread = new LooperThread("trapRadar");
		databaseThread = new DatabaseLoader(
				SpeedTrapPro.fromContext(getApplication()).getPoiDatabase(),
				this);
		// Created on the main thread during onCreate, so posted runnables run on the main looper
		// even when posted from the radar thread.
		handler = new Handler();
		audioQueue = new TaskDispatcher();
		audioQueue.start();
		// Initialization is asynchronous: ttsReady stays false until onInit reports success.
		tts = new TextToSpeech(getApplicationContext(), this);
		speaker = new QueuedSpeaker(getApplicationContext(),
				new AudioFocusManager(getApplicationContext(), tts), tts);
		audioPlayer = new AudioPlayer(getApplicationContext());
		localeReceiver = new LocaleChangeReceiver();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(localeReceiver, filter);
		lastBearing = 0;
		ringerReceiver = null;
		// soundSettings, audioPlayer, speaker and twilightTracker must exist before
		// loadSettings, which calls setters on all four.
		soundSettings = new AlertSoundSet();
		alertAppInstalled = AlertBroadcaster.isAlertAppInstalled(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"SpeedTrap:SpeedTrapService");
		// Each acquire needs its own release; onDestroy relies on this by releasing in a loop.
		wakeLock.setReferenceCounted(true);
		twilightTracker = new TwilightScheduler(this);

		loadSettings();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		updateShutdownAlarm();
		// The same REFRESH broadcast is sent again from onDestroy, so local listeners hear both
		// start and stop.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.zenrotro.speedtrappro.REFRESH"));
		running = true;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Stops updates and background work, then releases every remaining wake-lock hold, since
	 * several alerts may each have acquired one. Overlay removals ignore exceptions for views that
	 * are not attached.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.zenrotro.speedtrappro.REFRESH"));
		stopForeground(true);
		if (localeReceiver != null)
			unregisterReceiver(localeReceiver);
		if (ringerReceiver != null)
			unregisterReceiver(ringerReceiver);
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		audioPlayer.stop();
		radarThread.quitLooper();
		databaseThread.cancel();
		try {
			// A SecurityException from missing location permission is ignored so teardown
			// continues.
			locationManager.removeUpdates(this);
		} catch (SecurityException e) {
		}
		tts.shutdown();
		while (wakeLock.isHeld())
			wakeLock.release();
		running = false;
		audioQueue.shutdown();
		try {
			windowManager.removeView(alertView);
		} catch (Exception e) {
		}
		try {
			windowManager.removeView(ceasedView);
		} catch (Exception e) {
		}
		twilightTracker.stop();
	}

	/**
	 * With the lang resource set to "default", US English is requested. Otherwise no language is
	 * set and the engine's current language or voice locale is recorded, with US as the fallback.
	 * Unlike applyTtsLocale, readiness also requires speaker.isEngineAvailable.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			if (getResources().getString(R.string.lang).compareTo("default") == 0) {
				int result = tts.setLanguage(Locale.US);
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					ttsReady = false;
				} else {
					this.locale = Locale.US;
					if (!speaker.isEngineAvailable(tts)) {
						ttsReady = false;
					} else {
						ttsReady = true;
					}
				}
			} else {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
					this.locale = tts.getLanguage();
				} else {
					try {
						Voice voice = tts.getVoice();
						if (voice != null) {
							this.locale = voice.getLocale();
						} else {
							this.locale = Locale.US;
						}
					} catch (Exception e) {
						this.locale = Locale.US;
					}
				}
				if (!speaker.isEngineAvailable(tts)) {
					ttsReady = false;
				} else {
					ttsReady = true;
				}
			}
		} else {
			ttsReady = false;
		}
	}

	/**
	 * Runs on the radarThread looper. Fixes before the database loads, or without both bearing and
	 * speed, are ignored. A tracked trap is only rechecked. Otherwise candidates are walked from
	 * the end of the list, categories switched off are skipped, and the nearest in-range trap
	 * farther than 30 m becomes currentTrap.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		// A one-element array serves as the out-parameter that isTrapInRange fills with the
		// distance.
		final Float[] currentDistance = new Float[1];
		twilightTracker.updateFromLocation(location);
		if (trapDatabase != null) {
			if (location.hasBearing() && location.hasSpeed()) {
				if (location.getSpeed() > 0.55f)
					lastBearing = location.getBearing();
				if (currentTrap != null) {
					checkCurrentTrap(location);
				} else {
					List<SpeedTrap> nearTraps = trapDatabase
							.findTrapsNear(location);
					final ListIterator<SpeedTrap> it = nearTraps
							.listIterator(nearTraps.size());
					float minDistance = Float.MAX_VALUE;
					while (it.hasPrevious()) {
						SpeedTrap t = it.previous();
						switch (t.getCategory()) {
						case AUTOVELOX_FIXED:
							if (!fixedAutoveloxEnabled)
								continue;
							break;
						case AUTOVELOX_MOBILE:
							if (!mobileAutoveloxEnabled)
								continue;
							break;
						case BOX:
							if (!boxEnabled)
								continue;
							break;
						case OVERTAKING:
							if (!overtakingEnabled)
								continue;
							break;
						case TRAFFIC_LIGHT:
							if (!trafficLightEnabled)
								continue;
							break;
						case TUTOR:
							if (!tutorEnabled)
								continue;
							break;
						case ZTL:
							if (!ztlEnabled)
								continue;
							break;
						default:
						}

						if (isTrapInRange(location, t, lastBearing,
								currentDistance)) {
							// Candidates at 20, 120 and 300 m pick 120: anything within 30 m is
							// never chosen. Because the comparison is strict, of two equal
							// distances the first one visited, the later one in the list, wins.
							if (currentDistance[0] > 30
									&& currentDistance[0] < minDistance) {
								minDistance = currentDistance[0];
								currentTrap = t;
							}
						}
					}
					if (currentTrap != null) {
						// The timer chosen from this category's first-alarm distance is attached
						// to the trap before it is tracked; the result of checkRetries is not used
						// here.
						currentTrap
								.setDistanceRange(alarmTimers[currentTrap
										.getCategory().ordinal()]);
						currentTrap.checkRetries();
					}
				}
			}
		}
	}

	/**
	 * Losing GPS drops the tracked trap, broadcasting ceased only when it had been alerted, with
	 * no spoken or shown ceased alert, and arms the shutdown alarm.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (currentTrap != null) {
			if (alertAppInstalled && currentTrap.isNotified())
				AlertBroadcaster.broadcastAlertCeased(getApplicationContext());
			stopTrap(currentTrap);
		}
		scheduleAutoShutdown();
	}

	/**
	 * Same drop of the tracked trap as on disable, but any pending shutdown alarm is cancelled.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		if (currentTrap != null) {
			if (alertAppInstalled && currentTrap.isNotified())
				AlertBroadcaster.broadcastAlertCeased(getApplicationContext());
			stopTrap(currentTrap);
		}
		cancelAlarm(this);
	}

	/**
	 * Each key updates only its own field, mirroring loadSettings. First-alarm keys rebuild the
	 * category's timer with the same 250/500/other mapping. Changes to the timer take effect at
	 * the next trap search, since a tracked trap keeps the range set when it was picked.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		switch (key) {
		case "speed_enabled":
			speedEnabled = sharedPreferences.getBoolean(key, false);
			break;
		case "speed_unit":
			final String speedUnit = sharedPreferences.getString(key, "kmh");
			if (speedUnit.equals("kmh")) {
				speedFactor = 0.2777778F;
				useKmh = true;
			} else {
				speedFactor = 0.44704F;
				useKmh = false;
			}
			break;
		case "autovelox_fixed_enabled":
			fixedAutoveloxEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "autovelox_mobile_enabled":
			mobileAutoveloxEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "box_enabled":
			boxEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "overtaking_enabled":
			overtakingEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "tutor_enabled":
			tutorEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "traffic_light_enabled":
			trafficLightEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "ztl_enabled":
			ztlEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "screen_on":
			screenOn = sharedPreferences.getBoolean("screen_on", false);
			break;
		// Turning auto mute on registers a new ringer receiver; turning it off unregisters one
		// only if it exists.
		case "auto_mute":
			if (sharedPreferences.getBoolean(key, false)) {
				ringerReceiver = new RingerModeReceiver();
				IntentFilter filter = new IntentFilter(
						AudioManager.RINGER_MODE_CHANGED_ACTION);
				registerReceiver(ringerReceiver, filter);
			} else {
				if (ringerReceiver != null) {
					unregisterReceiver(ringerReceiver);
					ringerReceiver = null;
				}
			}
			break;
		case "hud":
			hudEnabled = sharedPreferences.getBoolean(key, false);
			break;
		case "gps_warning":
			gpsWarning = sharedPreferences.getBoolean(key, false);
			break;
		case "ceased_alarm":
			notificationEnabled = sharedPreferences.getBoolean(key, true);
			break;
		case "fixed_first_alarm":
			firstAlarmDistances[TrapType.AUTOVELOX_FIXED.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.AUTOVELOX_FIXED.ordinal()]) {
			case 250:
				alarmTimers[TrapType.AUTOVELOX_FIXED.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.AUTOVELOX_FIXED.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.AUTOVELOX_FIXED.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "mobile_first_alarm":
			firstAlarmDistances[TrapType.AUTOVELOX_MOBILE.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.AUTOVELOX_MOBILE.ordinal()]) {
			case 250:
				alarmTimers[TrapType.AUTOVELOX_MOBILE.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.AUTOVELOX_MOBILE.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.AUTOVELOX_MOBILE.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "box_first_alarm":
			firstAlarmDistances[TrapType.BOX.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.BOX.ordinal()]) {
			case 250:
				alarmTimers[TrapType.BOX.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.BOX.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.BOX.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "overtaking_first_alarm":
			firstAlarmDistances[TrapType.OVERTAKING.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.OVERTAKING.ordinal()]) {
			case 250:
				alarmTimers[TrapType.OVERTAKING.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.OVERTAKING.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.OVERTAKING.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "tutor_first_alarm":
			firstAlarmDistances[TrapType.TUTOR.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.TUTOR.ordinal()]) {
			case 250:
				alarmTimers[TrapType.TUTOR.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.TUTOR.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.TUTOR.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "traffic_light_first_alarm":
			firstAlarmDistances[TrapType.TRAFFIC_LIGHT.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.TRAFFIC_LIGHT.ordinal()]) {
			case 250:
				alarmTimers[TrapType.TRAFFIC_LIGHT.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.TRAFFIC_LIGHT.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.TRAFFIC_LIGHT.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "ztl_first_alarm":
			firstAlarmDistances[TrapType.ZTL.ordinal()] = Integer
					.valueOf(sharedPreferences.getString(key, "500"));
			switch (firstAlarmDistances[TrapType.ZTL.ordinal()]) {
			case 250:
				alarmTimers[TrapType.ZTL.ordinal()] = new DefaultSpeedRange();
				break;
			case 500:
				alarmTimers[TrapType.ZTL.ordinal()] = new MediumAlarmTimer();
				break;
			default:
				alarmTimers[TrapType.ZTL.ordinal()] = new SlowAlarmTimer();
			}
			break;
		case "fixed_bar_angle":
			barAngles[TrapType.AUTOVELOX_FIXED.ordinal()] = sharedPreferences
					.getInt(key, 60);
			break;
		case "mobile_bar_angle":
			barAngles[TrapType.AUTOVELOX_MOBILE.ordinal()] = sharedPreferences
					.getInt(key, 60);
			break;
		case "box_bar_angle":
			barAngles[TrapType.BOX.ordinal()] = sharedPreferences.getInt(key,
					60);
			break;
		case "overtaking_bar_angle":
			barAngles[TrapType.OVERTAKING.ordinal()] = sharedPreferences
					.getInt(key, 60);
			break;
		case "tutor_bar_angle":
			barAngles[TrapType.TUTOR.ordinal()] = sharedPreferences
					.getInt(key, 60);
			break;
		case "traffic_light_bar_angle":
			barAngles[TrapType.TRAFFIC_LIGHT.ordinal()] = sharedPreferences
					.getInt(key, 60);
			break;
		case "ztl_bar_angle":
			barAngles[TrapType.ZTL.ordinal()] = sharedPreferences.getInt(key,
					60);
			break;
		case "sound_advice":
			int soundAdvice = Integer.valueOf(sharedPreferences.getString(key,
					"1"));
			switch (soundAdvice) {
			case 0:
				speechEnabled = false;
				alarmSoundEnabled = false;
				break;
			default:
				speechEnabled = true;
				alarmSoundEnabled = false;
				break;
			case 2:
				speechEnabled = false;
				alarmSoundEnabled = true;
				break;
			}
			break;
		case "sound_box":
			soundSettings.setBoxSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_fixed_autovelox":
			soundSettings.setFixedSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_mobile_autovelox":
			soundSettings.setMobileSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_overtaking":
			soundSettings.setOvertakingSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_traffic_light":
			soundSettings.setTrafficLightSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_tutor":
			soundSettings.setTutorSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_ztl":
			soundSettings.setZtlSound(sharedPreferences.getString(key,
					"content://settings/system/alarm_alert"));
			break;
		case "sound_ceased_alarm":
			soundSettings.setCeasedSound(sharedPreferences.getString(key,
					"content://settings/system/notification_sound"));
			break;
		case "popup_duration":
			try {
				popupDuration = Integer.parseInt(sharedPreferences.getString(
						key, "5"));
			} catch (NumberFormatException e) {
				popupDuration = 5;
			}
			break;
		case "visual_advice":
			adviceMode = AlertMode.values()[Integer.valueOf(sharedPreferences
					.getString(key, "1"))];
			break;
		case "vibrate":
			VibrationController.getInstance().setVibrate(
					sharedPreferences.getBoolean(key, false));
			break;
		case "bar_speed":
			barSpeed = sharedPreferences.getInt(key, 5);
			break;
		case "bar_alert_vib_period":
			VibrationController.getInstance().setBarAlertVibPeriod(
					sharedPreferences.getInt(key, 700));
			break;
		case "np_alert_vib_repeat":
			VibrationController.getInstance().setNpAlertVibRepeat(
					sharedPreferences.getInt(key, 1));
			break;
		case "bar_alert_vib_silence_period":
			VibrationController.getInstance().setBarAlertVibSilencePeriod(
					sharedPreferences.getInt(key, 200));
			break;
		case "bar_ceased_vib_period":
			VibrationController.getInstance().setBarCeasedVibPeriod(
					sharedPreferences.getInt(key, 200));
			break;
		case "np_ceased_vib_repeat":
			VibrationController.getInstance().setNpCeasedVibRepeat(
					sharedPreferences.getInt(key, 1));
			break;
		case "bar_ceased_vib_silence_period":
			VibrationController.getInstance().setBarCeasedVibSilencePeriod(
					sharedPreferences.getInt(key, 300));
			break;
		case "focus_type":
			final AudioFocusType focusType = AudioFocusType.values()[Integer
					.valueOf(sharedPreferences.getString("focus_type", "0"))];
			speaker.setFocusType(focusType);
			audioPlayer.setFocusType(focusType);
			break;
		case "max_tutor_speed":
			this.maxTutorSpeed = sharedPreferences.getInt(key, 130);
			break;
		// Enabling goes through updateShutdownAlarm, so the alarm is armed only while GPS is off;
		// disabling cancels any pending one.
		case "auto_shutdown_enabled":
			autoShutdownEnabled = sharedPreferences.getBoolean(key, false);
			if (autoShutdownEnabled)
				updateShutdownAlarm();
			else
				cancelAlarm(this);
			break;
		// Only stored here; an alarm already set keeps its original time until it is rescheduled.
		case "auto_shutdown_pref":
			autoShutdownMinutes = sharedPreferences.getInt(key, 5);
			break;
		case "bluetooth_mono":
			speaker.setBluetoothMono(sharedPreferences
					.getBoolean(key, false));
			audioPlayer.setBluetoothMono(sharedPreferences.getBoolean(
					"bluetooth_mono", false));
			break;
		case "audio_stream":
			this.audioStream = Integer.parseInt(sharedPreferences.getString(
					"audio_stream", "3"));
			break;
		case "night_mode":
			this.twilightTracker.setMode(Integer.parseInt(sharedPreferences
					.getString("night_mode", "0")));
			break;
		case "once_alert":
			onceAlert = sharedPreferences.getBoolean("once_alert", false);
		}

	}

	/**
	 * Can run repeatedly. The loader starts only while no database is loaded and it is not already
	 * running, and the radar thread starts only once. Missing location permission, including
	 * background location from API 29, or missing permission to draw over other apps stops the
	 * service without restart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((trapDatabase == null) && (!databaseThread.isAlive()))
			databaseThread.start();
		if (!radarThread.isAlive())
			radarThread.start();

		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		if (!PermissionHelper.checkPermissions(this,
				permissions.toArray(new String[0]), R.string.tap_here)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				stopSelf();
				return START_NOT_STICKY;
			}
		}

		try {
			// Removing first keeps repeated start commands from stacking registrations. Fixes are
			// requested every 2000 ms or 5 m and delivered on radarThread's looper, which must
			// already be started above.
			locationManager.removeUpdates(this);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 2000, 5.0f, this,
					radarThread.getLooper());
		} catch (SecurityException e) {
			stopSelf();
			return START_NOT_STICKY;
		}
		WakeLockHelper.releaseWakeLock();
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// The shutdown alarm is scheduled only on a change away from AVAILABLE, and cancelled only
		// when AVAILABLE comes back; one unavailable state following another keeps it.
		if (status != LocationProvider.AVAILABLE
				&& lastGpsStatus == LocationProvider.AVAILABLE)
			scheduleAutoShutdown();
		else if (status == LocationProvider.AVAILABLE)
			cancelAlarm(this);
		// Only a drop from AVAILABLE straight to OUT_OF_SERVICE ends tracking and optionally
		// announces the loss. Only a return from OUT_OF_SERVICE announces recovery, so a recovery
		// from temporary unavailability is silent.
		if (status == LocationProvider.OUT_OF_SERVICE
				&& lastGpsStatus == LocationProvider.AVAILABLE) {
			if (currentTrap != null) {
				if (alertAppInstalled && currentTrap.isNotified())
					AlertBroadcaster
							.broadcastAlertCeased(getApplicationContext());
				stopTrap(currentTrap);
			}
			if (gpsWarning)
				handler.post(new SpeakRunnable(getResources().getString(
						R.string.gps_out_of_order)));
		} else {
			if (status == LocationProvider.AVAILABLE
					&& lastGpsStatus == LocationProvider.OUT_OF_SERVICE) {
				if (gpsWarning)
					handler.post(new SpeakRunnable(getResources().getString(
							R.string.gps_available)));
			}
		}
		lastGpsStatus = status;
	}

	/**
	 * Out of range, the trap is released unless its limit is reached and shouldSkip() is false, in
	 * which case tracking continues silently. On release, an alerted trap first gets a ceased
	 * alert, if enabled, and a ceased broadcast. In range, an alert is raised only when
	 * checkRetries() allows it, after resetting an expired trap's alert distance to the current
	 * one.
	 */
	@SuppressLint("WakelockTimeout")
	public void checkCurrentTrap(final Location location) {
		final Float[] currentDistance = new Float[1];
		if (!isTrapInRange(location, currentTrap, lastBearing, currentDistance)) {
			if (!currentTrap.isLimitReached() || currentTrap.shouldSkip()) {
				if (currentTrap.isNotified()) {
					if (notificationEnabled) {
						// Takes one wake-lock hold per ceased alert, handed to the builder as in
						// raiseAlert.
						wakeLock.acquire();
						CeasedPresenter.CeasedAlertBuilder ceasedAlertBuilder = new CeasedPresenter.CeasedAlertBuilder(
								getApplicationContext());
						ceasedAlertBuilder.setScreenOn(screenOn);
						ceasedAlertBuilder.setHud(hudEnabled);
						ceasedAlertBuilder.setWakeLock(wakeLock);
						ceasedAlertBuilder.setCeasedView(ceasedView);
						ceasedAlertBuilder.setAudioStream(audioStream);
						ceasedAlertBuilder.setDurationSeconds(popupDuration);
						ceasedAlertBuilder.setNightMode(twilightTracker
								.getState() == TwilightScheduler.TwilightState.NIGHT);
						ceasedAlertBuilder.setAdviceMode(adviceMode);
						// Same audio choice as raiseAlert: speech first, then alarm sound, and
						// otherwise the task is queued without audio.
						if (ttsReady && speechEnabled && !ringerSilent) {
							ceasedAlertBuilder
									.setSpeaker(speaker);
							audioQueue.enqueue(ceasedAlertBuilder.build());
						} else if (alarmSoundEnabled && !ringerSilent) {
							ceasedAlertBuilder.setSounds(soundSettings,
									audioPlayer);
							audioQueue.enqueue(ceasedAlertBuilder.build());
						} else {
							audioQueue.enqueue(ceasedAlertBuilder.build());
						}
						if (adviceMode == AlertMode.POPUP) {
							audioQueue.enqueue(new OverlayDismissTask(
									ceasedView, windowManager));
						}
					}
					// The broadcast goes out for any alerted trap, even when ceased alerts are
					// switched off.
					if (alertAppInstalled)
						AlertBroadcaster
								.broadcastAlertCeased(getApplicationContext());
				}
				stopTrap(currentTrap);
			}
		} else if (currentTrap.checkRetries()) {
			if (currentTrap.isExpired()) {
				try {
					// Unboxes the Float and truncates to whole metres, as raiseAlert does.
					currentTrap.setAlertDistance((int) (float) currentDistance[0]);
				} catch (SpeedTrapException e) {
					stopTrap(currentTrap);
					return;
				}
				currentTrap.clearExpired();
			}
			raiseAlert(location, currentTrap, currentDistance[0]);
		}
	}
}
