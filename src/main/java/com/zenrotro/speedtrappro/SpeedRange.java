package com.zenrotro.speedtrappro;

/**
 * Lower and upper speed bounds derived from a given limit.
 */
public interface SpeedRange {
	public int getLowerBound(int limit);
	public int getUpperBound(int limit);
}
