/*
 * Stand-in written for this project. It replaces BitmapDescriptorFactory of Google Play services'
 * maps library, which needs a device's Play services and Google's servers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
