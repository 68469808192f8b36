/*
 * Stand-in written for this project. It replaces LocationRequest of Google Play services' location
 * library, which needs a device's Play services.
 */
package com.google.android.gms.location;

/**
 * How often updates are wanted (ms): about every interval, never more often than the fastest
 * interval. The stand-in uses both the GPS and network providers whatever the priority.
 */
public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;
    long fastestInterval;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
