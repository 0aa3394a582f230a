/*
 * Keeps three bitmap caches in a headless fragment that survives activity recreation, so the
 * cached icons outlive a rotation. getInstance looks the fragment up by tag and adds a new one
 * only when none is found.
 */
package com.zenrotro.speedtrappro.map;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * A fragment that is retained across configuration changes to keep the {@link BitmapCache}s across orientation
 * change.
 */
public class MarkerCacheFragment extends Fragment {

    /**
     * The cache fields start null until a caller assigns them.
     */
    public BitmapCache fixedIconCache;
    public BitmapCache mobileIconCache;
    public BitmapCache boxIconCache;

    public static MarkerCacheFragment getInstance(FragmentManager manager) {
        MarkerCacheFragment fragment = (MarkerCacheFragment)
                manager.findFragmentByTag("MarkerCacheFragment");

        if(fragment == null) {
            fragment = new MarkerCacheFragment();
            manager.beginTransaction().add(fragment, "MarkerCacheFragment").commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this object, and so its cache fields, when the activity is
        // recreated.
        this.setRetainInstance(true);
    }
}
