/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt here): it hands
 * the results of the login screen back to the callback that LoginManager registered on it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // No Facebook login screen is ever started here, so no result is ours.
                    return false;
                }
            };
        }
    }
}
