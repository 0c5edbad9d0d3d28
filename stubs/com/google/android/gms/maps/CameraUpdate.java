// Stand-in for the Google Maps renderer (it needs Google Play services on a device): a camera
// move; a null zoom keeps the zoom the camera has.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition(mTarget, mZoom != null ? mZoom : camera.zoom);
    }
}
