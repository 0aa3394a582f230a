package com.zenrotro.speedtrappro;

/**
 * First alarm beyond 500 m: an alert on entering the range, then at 500 m and at 250 m.
 */
public class SlowAlarmTimer implements SpeedRange {

	@Override
	public int getLowerBound(int distance) {
		return distance > 500 ? 500 : distance > 250 ? 250 : 0;
	}

	@Override
	public int getUpperBound(int distance) {
		return distance < 250 ? 250 : distance < 500 ? 500 : distance + 1;
	}

}
