package com.zenrotro.speedtrappro;

/**
 * First alarm at 250 m: one alert on entering the range.
 */
public class DefaultSpeedRange implements SpeedRange {

	@Override
	public int getLowerBound(int distance) {
		return 0;
	}

	@Override
	public int getUpperBound(int distance) {
		return 500;
	}

}
