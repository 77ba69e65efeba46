/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt here): it keeps
 * whether a Facebook login is held, and logOut() drops it. Facebook can't be reached from here, so
 * a login attempt ends in the registered callback's onError, as the SDK reports a failed login.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private boolean loggedIn;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                target.onError(new FacebookException("Facebook sign-in is not available on this machine")));
    }

    public void logOut() {
        loggedIn = false;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
