package com.norterix.tracmo.activity;

import android.os.Bundle;

/**
 * About screen. For now it only takes its intents.
 */
public class AboutActivity extends LocaleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
