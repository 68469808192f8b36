/*
 * Stand-in written for this project. It replaces FirebaseMessagingService of Firebase Cloud
 * Messaging, which needs Google's servers: nothing here receives tokens or messages, so
 * onNewToken and onMessageReceived run only when called.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's messaging service; subclasses override the two callbacks.
 */
public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
