package com.zenrotro.speedtrappro.map;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.zenrotro.speedtrappro.R;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * This activity will handle google streetview provided by the point marker. It is opened when user selects a point
 * and permit user to explore the surrounding environment of the point.
 */
public class Streetview extends Activity
        implements View.OnSystemUiVisibilityChangeListener, OnStreetViewPanoramaReadyCallback {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideSystemUiLegacy() {
        // updateSystemUi calls this below API 19. Without the sticky flag, the bars return on user
        // interaction, and they are hidden again only when focus comes back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    /**
     * Android kitkat or greater allow us to add an immersive experience to user to see more of the street view
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Called when the window focus is changed. We update the system UI to ensure immersive state when available.
     *
     * @param hasFocus Whether this window is on focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //Ensure immersive hiding is on
        if (hasFocus) {
            updateSystemUi();
        }
    }

    private void updateSystemUi() {
        //Update immersive state given current API
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            hideSystemUiLegacy();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUi();
        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {

        //Configure the panorama and move it to the requested point
        if (panorama != null) {
            panorama.setPanningGesturesEnabled(true);
            panorama.setUserNavigationEnabled(true);
            panorama.setZoomGesturesEnabled(true);
            panorama.setStreetNamesEnabled(true);

            //Get now if there is an intent
            Intent anIntent = getIntent();
            // Both extras are required, and without them the activity finishes. The 0 defaults are
            // never used because presence is checked first.
            if (anIntent != null && anIntent.hasExtra("latitude") && anIntent.hasExtra("longitude")) {
                panorama.setPosition(new LatLng(
                        anIntent.getDoubleExtra("latitude", 0),
                        anIntent.getDoubleExtra("longitude", 0)));
            } else {
                //Quit activity
                finish();
            }
        }
    }

    /**
     * When the activity starts we prepare the streetview fragment and prepare immersive mode on kitkat+
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.street_layout);

        //If the sdk version is kitkat or greater we impose immersive mode with sticky, listening to system UI change
        //and updating the UI in that case
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is registered only from API 19. On older releases the bars are hidden again
            // only when focus returns.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        }

        //Get streetview fragment and start async streetview loading
        StreetViewPanoramaFragment streetFragment = (StreetViewPanoramaFragment)
                this.getFragmentManager().findFragmentById(R.id.street);
        // The layout must hold a StreetViewPanoramaFragment with id street, otherwise this line
        // fails. The ready callback arrives later.
        streetFragment.getStreetViewPanoramaAsync(this);
    }

    /**
     * When system ui changes from full immersive we update UI to go immersive again. This will ensure immersive
     * will become always the state of the UI.
     *
     * @param visibility Current system UI
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The flags are re-applied whenever the system clears any of them.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ||
                (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
            updateSystemUi();
        }
    }
}
