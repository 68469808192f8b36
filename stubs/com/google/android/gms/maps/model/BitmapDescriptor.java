/*
 * Stand-in written for this project. It replaces BitmapDescriptor of Google Play services' maps
 * library, which needs a device's Play services and Google's servers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
