package com.norterix.tracmo.activity;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Advanced alert settings of one device, opened with its id in "extra_id". For now it only takes
 * its intents and holds the transmit power table that ListActivity shows.
 */
public class AdvSettingActivity extends LocaleBaseActivity {

    /** String resource ids of the power labels, in the same order as powerLevels. */
    public static final SparseArray<Integer> powerLabelResIds = new SparseArray<>();

    /** Power bytes, index for index with powerLabelResIds. */
    public static final List<Byte> powerLevels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
