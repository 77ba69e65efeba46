/*
 * Gives each item category key a string resource for its label, and fixes the order the categories
 * are listed in.
 */
package com.norterix.tracmo.Object;

import com.norterix.tracmo.R;

import java.util.HashMap;

public class CategoryConst {
    public static final HashMap<String, Integer> categoryLabelIds = new HashMap<String, Integer>() {
        {
            put("key",  R.string.category_key );
            put("wallet",  R.string.category_wallet);
            put("bag",  R.string.category_bag );
            put("pet", R.string.category_pet);
            put("kid", R.string.category_kid);
            put("auto",  R.string.category_auto);
            put("sensor", R.string.category_sensor);
            put("other", R.string.category_other);
        }
    };

    /**
     * A HashMap has no iteration order, so this array supplies the display order. Every key here
     * also appears in the label map, so a lookup by any element returns a label.
     */
    public static final String[] categoryKeys = new String[] {"key", "wallet", "bag", "pet", "kid", "auto", "sensor", "other"};


}
