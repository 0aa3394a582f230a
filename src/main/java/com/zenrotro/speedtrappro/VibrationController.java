package com.zenrotro.speedtrappro;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.VibrationEffect;

/**
 * The vibration settings of the two profiles, alert and ceased, shared by the tracker that sets
 * them and the presenters that vibrate. A profile with more than one repeat vibrates a pattern of
 * on and silence periods; otherwise it vibrates once for its on period.
 */
public class VibrationController {
	private static VibrationController instance;

	private boolean vibrate;
	private int alertPeriod;
	private int alertRepeat;
	private int alertSilencePeriod;
	private int ceasedPeriod;
	private int ceasedRepeat;
	private int ceasedSilencePeriod;

	public static synchronized VibrationController getInstance() {
		if (instance == null) {
			instance = new VibrationController();
		}
		return instance;
	}

	/**
	 * Index 0 is a zero delay, odd indexes vibrate for on and even ones wait for silence.
	 */
	private static long[] buildPattern(int repeat, int silence, int on) {
		long[] pattern = new long[2 * repeat + 1];
		for (int i = 1; i < pattern.length; i++) {
			pattern[i] = (i % 2 == 0) ? silence : on;
		}
		return pattern;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public void setBarAlertVibPeriod(int period) {
		alertPeriod = period;
	}

	public void setNpAlertVibRepeat(int repeat) {
		alertRepeat = repeat;
	}

	public void setBarAlertVibSilencePeriod(int period) {
		alertSilencePeriod = period;
	}

	public void setBarCeasedVibPeriod(int period) {
		ceasedPeriod = period;
	}

	public void setNpCeasedVibRepeat(int repeat) {
		ceasedRepeat = repeat;
	}

	public void setBarCeasedVibSilencePeriod(int period) {
		ceasedSilencePeriod = period;
	}

	public boolean isEnabled() {
		return vibrate;
	}

	public boolean isPatternEnabled() {
		return alertRepeat > 1;
	}

	public long[] getPattern() {
		return buildPattern(alertRepeat, alertSilencePeriod, alertPeriod);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public VibrationEffect getPatternEffect() {
		return VibrationEffect.createWaveform(getPattern(), -1);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public VibrationEffect getOneShotEffect() {
		return VibrationEffect.createOneShot(alertPeriod, VibrationEffect.DEFAULT_AMPLITUDE);
	}

	public long getDuration() {
		return alertPeriod;
	}

	public boolean isCeasedPatternEnabled() {
		return ceasedRepeat > 1;
	}

	public long[] getCeasedPattern() {
		return buildPattern(ceasedRepeat, ceasedSilencePeriod, ceasedPeriod);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public VibrationEffect getCeasedPatternEffect() {
		return VibrationEffect.createWaveform(getCeasedPattern(), -1);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public VibrationEffect getCeasedOneShotEffect() {
		return VibrationEffect.createOneShot(ceasedPeriod, VibrationEffect.DEFAULT_AMPLITUDE);
	}

	public long getCeasedDuration() {
		return ceasedPeriod;
	}
}
