/*
 * Stand-in written for this project. It replaces OnMapReadyCallback of Google Play services' maps
 * library, which needs a device's Play services and Google's servers.
 */
package com.google.android.gms.maps;

/**
 * Receives the map of a SupportMapFragment once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
