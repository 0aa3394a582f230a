/*
 * Speaks a warning through text-to-speech when the GPS provider is off, then stops itself a minute
 * later. onCreate reads the audio preferences and starts the TextToSpeech engine, whose
 * asynchronous onInit decides whether speech is ready; onStartCommand either speaks at once or
 * leaves pendingGpsOff for onInit to act on. Both share ready and pendingGpsOff under the
 * service's own lock. A TTS failure, or focus loss, error, shutdown or suspend in the speaker,
 * sets stopping and stops the service.
 */
package com.zenrotro.speedtrappro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrotro.speedtrappro.bt.QueuedSpeaker;
import com.zenrotro.speedtrappro.audio.AudioFocusManager;
import com.zenrotro.speedtrappro.audio.AudioFocusType;
import com.zenrotro.speedtrappro.notification.NotificationChannels;

import java.util.Locale;

public class WarningGPSService extends Service implements TextToSpeech.OnInitListener {

	private SpeakingWarner warner;
	private TextToSpeech tts;
	private boolean ready;
	private boolean pendingGpsOff;
	private boolean gpsTimedOut;
	private GpsTimeout gpsTimeout;
	private Handler handler;
	private int audioStream;
	/**
	 * Set before every self-stop so that a later start command does not speak again and only
	 * stops.
	 */
	private boolean stopping;

	private class GpsTimeout implements Runnable
	{
		@Override
		public void run()
		{
			// Marks the timeout as fired so onDestroy skips removing it.
			stopping = true;
			gpsTimedOut = true;
			stopSelf();
		}
	}

	@SuppressLint("NewApi")
	private void startForegroundNotification()
	{
		final Resources resources = getResources();

		final NotificationChannels.ChannelType channelType = NotificationChannels.ChannelType.ONGOING;
		NotificationChannels.createChannel(this, channelType);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelType.getId());
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setContentTitle("Speed Trap Pro");
		builder.setContentText(resources.getString(R.string.running));
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		Notification notification = builder.build();
		// The channel must exist before this notification is posted on Android O and later.
		startForeground(2, notification);
	}

	@Override
	public void onCreate() {
		ready = false;
		pendingGpsOff = false;
		gpsTimedOut = false;
		stopping = false;

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored string is an index into AudioFocusType, 0 when unset.
		final int ftIndex = Integer.valueOf(sp.getString("focus_type", "0")).intValue();
		final AudioFocusType focusType = AudioFocusType.values()[ftIndex];
		// Stream number passed with each spoken warning; 3 when unset.
		audioStream = Integer.parseInt(sp.getString("audio_stream", "3"));

		// Passing this as listener means onInit runs later, so ready stays false until the engine
		// reports success.
		tts = new TextToSpeech(this, this);
		final AudioFocusManager audioFocusManager = new AudioFocusManager(this, tts);
		warner = new SpeakingWarner(this, audioFocusManager, tts);
		warner.setFocusType(focusType);

		final boolean bluetoothMono = sp.getBoolean("bluetooth_mono", false);
		// When bluetooth_mono is set, speech waits for the Bluetooth link.
		warner.setBluetoothMono(bluetoothMono);

		gpsTimeout = new GpsTimeout();
		handler = new Handler();
		super.onCreate();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundNotification();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!gpsTimedOut) {
			// A timeout still pending would otherwise call stopSelf after the service is gone.
			handler.removeCallbacks(gpsTimeout);
		}
		tts.shutdown();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			stopForeground(true);
		}
	}

	@Override
	public void onInit(int status) {
		synchronized(this) {
			if (status == TextToSpeech.SUCCESS) {
				// When the lang resource is "default" the engine is set to US English; otherwise
				// its language is left as it is.
				if (getResources().getString(R.string.lang).compareTo("default") == 0) {
					int result = tts.setLanguage(Locale.US);

					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						ready = false;

						/*
						 * If local language is not supported by tts engine,
						 * stop service and speed trap speak activation
						 */

						stopping = true;
						stopSelf();
						return;
					} else {
						if (warner.isEngineAvailable(tts) == false) {
							Log.d("Trappola", "reg fallita");
							ready = false;
							stopping = true;
							stopSelf();
							return;
						} else {
							ready = true;
						}
					}
				} else {
					if (warner.isEngineAvailable(tts) == false) {
						Log.d("Trappola", "reg fallita");
						ready = false;
						stopping = true;
						stopSelf();
						return;
					} else {
						ready = true;
					}
				}

				// A start command that came before the engine was ready left this flag, so the
				// warning is spoken now and the 60000 ms timeout starts here.
				if (pendingGpsOff) {
					String toSay = getResources().getString(R.string.gps_off);
					warner.speakText(toSay, audioStream);
					handler.postDelayed(gpsTimeout, 60000);
				}
			} else {
				ready = false;

				/* TTS engine initialization failed: stop the service */

				stopping = true;
				stopSelf();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LocationManager locationManager  = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// A missing LocationManager, an enabled GPS provider or a stop already under way all lead
		// to the else branch and stop the service.
		if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !stopping) {
			// Shares the lock with onInit so the check of ready and the setting of pendingGpsOff
			// cannot interleave with initialization.
			synchronized(this) {
				if (ready) {
					String toSay = getResources().getString(R.string.gps_off);
					warner.speakText(toSay, audioStream);
					handler.postDelayed(gpsTimeout, 60000);
				} else {
					pendingGpsOff = true;
				}
			}
		} else {
			stopping = true;
			stopSelf();
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it unless a new
		// start arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Speaker whose focus-loss, shutdown, error and suspend callbacks each run the base behaviour,
	 * then stop the service.
	 */
	private class SpeakingWarner extends QueuedSpeaker {

		public SpeakingWarner(Context context, AudioFocusManager audioFocusManager,
			TextToSpeech tts)
		{
			super(context, audioFocusManager, tts);
		}

		@Override
		public void onFocusLost() {
			super.onFocusLost();
			stopping = true;
			stopSelf();
		}

		@Override
		protected void onShutdown() {
			super.onShutdown();
			stopping = true;
			stopSelf();
		}

		@Override
		protected void onError() {
			super.onError();
			stopping = true;
			stopSelf();
		}

		@Override
		protected void onSuspend() {
			super.onSuspend();
			stopping = true;
			stopSelf();
		}
	}
}
