/*
 * Stand-in written for this project. It replaces LocationListener of Google Play services'
 * location library, which needs a device's Play services.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates asked for with FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
