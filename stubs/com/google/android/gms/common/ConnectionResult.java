/*
 * Stand-in written for this project. It replaces ConnectionResult of Google Play services, which
 * needs a device's Play services. The stand-in client never fails to connect, so none is made.
 */
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
