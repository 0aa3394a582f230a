package com.zenrotro.speedtrappro;

/**
 * The alert distances of a trap: the first one above a distance, and the next one below it.
 */
public interface SpeedRange {
	public int getLowerBound(int distance);
	public int getUpperBound(int distance);
}
