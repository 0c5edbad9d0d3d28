// Stand-in for the Google Maps renderer (it needs Google Play services on a device). It keeps
// the markers, the camera and the listeners, and draws no map: each marker is a plain view of
// its icon in the fragment's view. A click on a marker shows its info window there, and a click
// on the window goes to the info-window listener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private View mInfoWindow;

    GoogleMap(ViewGroup view) {
        mView = view;
    }

    public void clear() {
        mView.removeAllViews();
        mInfoWindow = null;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        final ImageView pin = new ImageView(mView.getContext());
        pin.setImageResource(options.getIcon().resourceId);
        pin.setContentDescription(options.getTitle());
        pin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfoWindow(marker, pin);
            }
        });
        mView.addView(pin);
        return marker;
    }

    private void showInfoWindow(final Marker marker, View pin) {
        if (mInfoWindow != null) {
            mView.removeView(mInfoWindow);
        }
        View window = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(mView.getContext());
            text.setText(marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mView.addView(window, mView.indexOfChild(pin) + 1);
        mInfoWindow = window;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.applyTo(mCamera);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The stand-in has no device location to show, so this changes nothing. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }
}
