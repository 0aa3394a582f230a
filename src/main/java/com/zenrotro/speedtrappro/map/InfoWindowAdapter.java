package com.zenrotro.speedtrappro.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.SpeedTrap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * The adapter that handles the creation of the infowindow for a {@link com.google.android.gms.maps.GoogleMap}.
 */
public class InfoWindowAdapter extends ContextWrapper implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater = null;

    public InfoWindowAdapter(Context context, LayoutInflater inflater) {
        super(context);
        this.inflater = inflater;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getInfoWindow(Marker marker) {
        //Create a format without localization for decimal values
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // A dot separator is used regardless of locale, with at most six fractional digits. For
        // example, 45.1234567 is shown as 45.123457.
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#.######");
        formatter.setDecimalFormatSymbols(otherSymbols);

        //Create a compatible infowindow
        View container = inflater.inflate(R.layout.info_window_layout, null);
        TextView textView = (TextView) container.findViewById(R.id.titleInfoWindow);
        // The marker tag must be a SpeedTrap. Any other tag throws ClassCastException, and a null
        // tag fails at getLongitude.
        SpeedTrap item = (SpeedTrap) marker.getTag();

        //Write coordinates
        textView.setText("Long " + formatter.format(item.getLongitude()) + " Lat " +
                formatter.format(item.getLatitude()));

        //Put point category text
        textView = (TextView) container.findViewById(R.id.categoryInfoWindow);
        textView.setText(item.getCategoryLabel(this));

        //Put direction when available
        if (item.isValid()) {
            textView = (TextView) container.findViewById(R.id.directionInfoWindow);

            String direction = null;
            // When neither direction type applies, the direction row keeps its layout's default visibility.
            if (item.isOneWay()) direction = getString(R.string.one_direction) + " " + item.getDirection();
            else if (item.isBothWays()) direction = getString(R.string.both_direction) + " " + item.getDirection();

            //Set direction text and make visible
            if (direction != null) {
                // A degree sign is appended after the direction.
                textView.setText(direction + "\u00b0");
                textView.setVisibility(View.VISIBLE);
            }
        }

        //Put snippet information
        textView = (TextView) container.findViewById(R.id.snippetInfoWindow);
        textView.setText(marker.getSnippet());

        return container;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
