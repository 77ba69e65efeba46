/*
 * Stand-in for Firebase (com.google.firebase, not served here): a push service cannot be had on this
 * machine. initializeApp gives the app a push token, once, and hands it to the app's
 * FirebaseMessagingService as the push service would.
 */
package com.google.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseApp(context);
            FirebaseMessaging messaging = FirebaseMessaging.attach(instance.context);
            new Handler(Looper.getMainLooper()).post(messaging::issueTokenIfNone);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
