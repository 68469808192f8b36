/*
 * Stand-in written for this project. It replaces FirebaseAnalytics, which needs Google's servers.
 * It records nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

/**
 * The app's one analytics instance.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
