// Stand-in for the maps library's location value (outside code no registry serves): a latitude
// and longitude pair, with the constructor the project calls.
package com.maps.lib.location;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
