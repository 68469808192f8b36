/*
 * Stand-in written for this project. It replaces CameraUpdate of Google Play services' maps
 * library, which needs a device's Play services and Google's servers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move: the position the camera ends at.
 */
public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
