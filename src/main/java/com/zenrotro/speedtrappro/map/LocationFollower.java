package com.zenrotro.speedtrappro.map;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * This class implements a {@link com.google.android.gms.maps.LocationSource} to allow camera to pan while updating
 * location reported on the {@link com.google.android.gms.maps.GoogleMap}.
 */
public class LocationFollower implements LocationSource, LocationListener {

    private LocationManager locationManager;
    private GoogleMap map;
    private LocationSource.OnLocationChangedListener callback;

    public LocationFollower(GoogleMap map, LocationManager locationManager) {
        this.map = map;
        this.locationManager = locationManager;
    }

    /**
     * Deactivate location dispatching and stop location updates.
     */
    @Override
    public void deactivate() {
        callback = null;
        // Stops the GPS updates registered in activate.
        locationManager.removeUpdates(this);
    }

    /**
     * Activate continuous location watching for camera panning.
     *
     * @param listener The location listener to activate
     */

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // Uses GPS only, with updates at most every 5000 ms and only after 30 m of movement.
        // requestLocationUpdates throws SecurityException if location permission is not granted.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 30, this);
        callback = listener;
    }

    /**
     * When location is reported the provided {@see LocationSource.OnLocationChangedListener} is notified. If location
     * provides bearing, the latter is directly set to be map bearing.
     *
     * @param location The new user location.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The map's location layer gets the fix first, and then the camera follows the same fix.
        callback.onLocationChanged(location);

        //If we have bearing update it on the maps
        if (location.hasBearing()) {
            CameraPosition oldPos = map.getCameraPosition();
            // The builder starts from the current camera, so values not replaced here carry over.
            CameraPosition pos = new CameraPosition.Builder(oldPos)
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .bearing(location.getBearing())
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
        } else {
            //Otherwise just center on user location keeping previous orientation
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
