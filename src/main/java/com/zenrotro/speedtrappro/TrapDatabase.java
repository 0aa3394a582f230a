package com.zenrotro.speedtrappro;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The traps of PoiDatabase held in memory, with the searches by position that the tracker and the
 * map make.
 */
public class TrapDatabase {
	/**
	 * The largest first alarm distance that the settings offer, in metres: every trap the tracker
	 * may alert for lies within it.
	 */
	static final float SEARCH_RADIUS = 1000;

	private final List<SpeedTrap> traps = new ArrayList<>();

	public synchronized int count() {
		return traps.size();
	}

	public synchronized void addTrap(float lat, float lon, int speedLimit, TrapType type, long id, boolean userAdded,
			int direction, int dirType) {
		traps.add(new SpeedTrap(lat, lon, speedLimit, type, id, userAdded, direction, dirType));
	}

	/**
	 * Removes the traps at these coordinates, whose row is about to be deleted.
	 */
	public synchronized void removeTrapsAt(float lat, float lon) {
		for (int i = traps.size() - 1; i >= 0; i--) {
			SpeedTrap trap = traps.get(i);
			if (trap.getLatitude() == lat && trap.getLongitude() == lon) {
				traps.remove(i);
			}
		}
	}

	/**
	 * The traps within SEARCH_RADIUS of the location.
	 */
	public synchronized List<SpeedTrap> findTrapsNear(Location location) {
		List<SpeedTrap> near = new ArrayList<>();
		float[] distance = new float[1];
		// A degree of latitude is about 111 km; the box is checked before the exact distance.
		double latSpan = SEARCH_RADIUS / 111000.0;
		double lonSpan = latSpan / Math.max(0.01, Math.cos(Math.toRadians(location.getLatitude())));
		for (SpeedTrap trap : traps) {
			if (Math.abs(trap.getLatitude() - location.getLatitude()) > latSpan
					|| Math.abs(trap.getLongitude() - location.getLongitude()) > lonSpan) {
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					trap.getLatitude(), trap.getLongitude(), distance);
			if (distance[0] <= SEARCH_RADIUS) {
				near.add(trap);
			}
		}
		return near;
	}

	/**
	 * The n traps nearest to the position, nearest first.
	 */
	public synchronized List<SpeedTrap> queryNearby(final float lat, final float lon, int n) {
		final List<SpeedTrap> sorted = new ArrayList<>(traps);
		final float[] keys = new float[sorted.size()];
		final List<Integer> order = new ArrayList<>();
		float[] distance = new float[1];
		for (int i = 0; i < keys.length; i++) {
			Location.distanceBetween(lat, lon, sorted.get(i).getLatitude(), sorted.get(i).getLongitude(), distance);
			keys[i] = distance[0];
			order.add(i);
		}
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(keys[a], keys[b]);
			}
		});
		List<SpeedTrap> nearest = new ArrayList<>();
		for (int i = 0; i < order.size() && i < n; i++) {
			nearest.add(sorted.get(order.get(i)));
		}
		return nearest;
	}
}
