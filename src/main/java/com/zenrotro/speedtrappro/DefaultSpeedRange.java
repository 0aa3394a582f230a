package com.zenrotro.speedtrappro;

/**
 * Ignores the limit and always accepts every speed from 0 to 500.
 */
public class DefaultSpeedRange implements SpeedRange {

	@Override
	public int getLowerBound(int limit) {
		return 0;
	}

	@Override
	public int getUpperBound(int limit) {
		return 500;
	}

}
