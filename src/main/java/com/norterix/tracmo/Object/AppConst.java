/*
 * Holds two fixed lookup tables keyed by the same mode string, one giving a display-label string
 * resource and the other an icon drawable resource. A screen can take one key and read both tables
 * to show a labelled icon.
 */
package com.norterix.tracmo.Object;

import com.norterix.tracmo.R;

import java.util.HashMap;

public class AppConst {
    /**
     * Maps each mode key to the string resource shown as its label. The anonymous subclass fills
     * the map in an instance initializer when the class loads, and an unknown key returns null.
     */
    public static final HashMap<String, Integer> modeLabelIds = new HashMap<String, Integer>() {
        {
            put("silent-mode",  R.string.silent_mode );
            put("scene-mode",  R.string.scenes_mode);
            put("M1-mode",  R.string.m1_mode );
            put("webhook-mode", R.string.webhook_mode);
            put("alexa-skill", R.string.alexa);
            put("ifttt",  R.string.ifttt);
            put("nest", R.string.nest);
            put("hue",  R.string.hue);
            put("lifx",  R.string.lifx);
            put("faq",  R.string.faq_btn);
        }
    };

    /**
     * Uses the same ten keys as the label map, so a key found in one is found in the other. "hue"
     * and "lifx" both map to the same blank icon.
     */
    public static final HashMap<String, Integer> modeIconIds = new HashMap<String, Integer>() {
        {
            put("silent-mode",  R.drawable.apps_silent );
            put("scene-mode",  R.drawable.apps_scene);
            put("M1-mode",  R.drawable.xim_m1 );
            put("webhook-mode", R.drawable.apps_webhook);
            put("alexa-skill", R.drawable.xim_amazon_alexa);
            put("ifttt",  R.drawable.xim_ifttt);
            put("nest", R.drawable.xim_nest);
            put("hue",  R.drawable.apps_blank);
            put("lifx",  R.drawable.apps_blank);
            put("faq",  R.drawable.apps_faq);
        }
    };

}
