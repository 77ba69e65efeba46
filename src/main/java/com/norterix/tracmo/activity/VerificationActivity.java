package com.norterix.tracmo.activity;

import android.os.Bundle;

/**
 * Verification screen for the entered email ("psd"). For now it only takes its intents.
 */
public class VerificationActivity extends LocaleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
