package com.norterix.tracmo.activity;

import android.os.Bundle;

/**
 * Sign-in / sign-up screen ("extra": 1 sign up, 2 sign in). For now it only takes its intents.
 */
public class SignUpActivity extends LocaleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
