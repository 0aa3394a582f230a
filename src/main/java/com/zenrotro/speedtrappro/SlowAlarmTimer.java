package com.zenrotro.speedtrappro;

/**
 * First alarm beyond 500 m: an alert on entering the range, then at 500 m and at 250 m.
 */
public class SlowAlarmTimer implements SpeedRange {

	@Override
	public int getLowerBound(int limit) {
		return limit > 500 ? 500 : limit > 250 ? 250 : 0;
	}

	@Override
	public int getUpperBound(int limit) {
		return limit < 250 ? 250 : limit < 500 ? 500 : limit + 1;
	}

}
