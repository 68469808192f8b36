/*
 * Stand-in written for this project. It replaces Trace of Firebase Performance Monitoring, which
 * needs Google's servers. It is timed locally and sent nowhere.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

/**
 * A named span of time, begun with start().
 */
public final class Trace {

    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }
}
