package com.norterix.tracmo.activity;

import android.os.Bundle;

/**
 * Pairs a G3 tracker (extras G3Product, G3SelectMode, G3MajorMinorId; in power control mode
 * "extra" true and key_extra_power, returned under request code 33). For now it only takes its intents.
 */
public class AddG3Activity extends LocaleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
