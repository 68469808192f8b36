/*
 * Stand-in written for this project. It replaces LatLng of Google Play services' maps library,
 * which needs a device's Play services and Google's servers.
 */
package com.google.android.gms.maps.model;

/**
 * A point on the map in degrees.
 */
public final class LatLng {

    final double latitude;
    final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
