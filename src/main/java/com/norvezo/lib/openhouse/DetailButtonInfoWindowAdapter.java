package com.norvezo.lib.openhouse;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Builds a marker's info window from the <code>detail_info_window</code> layout: the marker's
 * title and snippet. A click on the window is handled by the map's info-window listener.
 */
public class DetailButtonInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater mInflater;

    public DetailButtonInfoWindowAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View window = mInflater.inflate(R.layout.detail_info_window, null);
        ((TextView) window.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) window.findViewById(R.id.snippet)).setText(marker.getSnippet());
        return window;
    }

    /**
     * Not used: getInfoWindow builds the whole window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
