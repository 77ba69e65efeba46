/*
 * Stand-in for Firebase Cloud Messaging (not served here). It keeps this install's push token and
 * delivers tokens and messages to the app's FirebaseMessagingService (the service registered for
 * com.google.firebase.MESSAGING_EVENT), as the push service would: deliver() is how a push reaches it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
    public static final String INSTANCE_ID_SCOPE = "FCM";
    private static final String PREFS = "firebase_messaging_stand_in";
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging attach(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new FirebaseMessaging(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Task<String> getToken() {
        return Tasks.forResult(issueTokenIfNone());
    }

    public Task<Void> deleteToken() {
        prefs().edit().remove("token").apply();
        return Tasks.forResult(null);
    }

    /** Makes this install's token on first use and tells the app's service about it. */
    public synchronized String issueTokenIfNone() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("token", token).apply();
            FirebaseMessagingService service = service();
            if (service != null) service.onNewToken(token);
        }
        return token;
    }

    /** A push message arriving: handed to the app's FirebaseMessagingService. */
    public void deliver(RemoteMessage message) {
        FirebaseMessagingService service = service();
        if (service == null) throw new IllegalStateException("no FirebaseMessagingService registered");
        service.onMessageReceived(message);
    }

    private FirebaseMessagingService service() {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) return null;
        try {
            FirebaseMessagingService service = (FirebaseMessagingService) Class
                    .forName(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attach(context);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
