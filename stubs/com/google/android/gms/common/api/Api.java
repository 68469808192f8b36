/*
 * Stand-in written for this project. It replaces Api of Google Play services, which needs a
 * device's Play services.
 */
package com.google.android.gms.common.api;

/**
 * A service a GoogleApiClient can be built with, such as LocationServices.API.
 */
public final class Api {
}
