package com.zenrotro.speedtrappro.map;

import com.zenrotro.speedtrappro.SpeedTrap;

import java.util.List;

/**
 * The interface permitting to listen to service query, delete and add operations.
 */
public interface MarkerListener {

    /**
     * Show markers given map markers results.
     *
     * @param results The query results to show
     */
    void showMarkers(List<SpeedTrap> results);

    /**
     * Remove a marker from map after its point has been deleted from database.
     *
     * @param position The marker position
     */
    void removeMarker(int position);

    /**
     * Called when the database has been loaded or is available.
     */
    void onDataChanged();

    /**
     * Called when a point has been added to database.
     */
    void onPointAdded();
}
