package com.zenrotro.speedtrappro;

/**
 * First alarm at 500 m: an alert on entering the range and another at 250 m.
 */
public class MediumAlarmTimer implements SpeedRange {

	@Override
	public int getLowerBound(int distance) {
		return distance > 250 ? 250 : 0;
	}

	@Override
	public int getUpperBound(int distance) {
		return distance < 250 ? 250 : 500;
	}

}
