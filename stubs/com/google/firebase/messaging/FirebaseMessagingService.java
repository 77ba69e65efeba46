/*
 * Stand-in for Firebase's FirebaseMessagingService (not served here): the base class of the app's push
 * receiver. FirebaseMessaging hands it tokens and messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    void attach(Context context) {
        attachBaseContext(context);
        onCreate();
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
