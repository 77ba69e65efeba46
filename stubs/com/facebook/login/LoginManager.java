/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt here): it keeps
 * whether a Facebook login is held, and logOut() drops it.
 */
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;
    private boolean loggedIn;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        loggedIn = false;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
