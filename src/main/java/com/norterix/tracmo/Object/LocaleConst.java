/*
 * Lists the language codes the app offers and maps each code to a java.util.Locale. The offered
 * list depends on which brand flavor the build runs as.
 */
package com.norterix.tracmo.Object;

import android.util.SparseArray;

import com.norterix.tracmo.BrandKeys;
import com.norterix.tracmo.TracMoApp;

import java.util.HashMap;
import java.util.Locale;

public class LocaleConst {
    /**
     * Keys are display positions and the values are codes. The brand check runs once, at class
     * initialization, so BrandKeys.brandKey and TracMoApp.flavorSuffix must already hold their
     * final values by then. This field is not final and can be replaced.
     */
    public static SparseArray<String> localeCodes = new SparseArray<String>() {
        {
            put(0,  "en-us" );
            put(1,  "zh-tw");
            // When the brand key matches the flavor suffix, Japanese is left out and the list is 0
            // en-us, 1 zh-tw, 2 fr-fr, 3 de-de. Otherwise ja-jp takes position 2, so French moves
            // to 3 and German to 4.
            if(BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
                put(2, "fr-fr" );
                put(3, "de-de");
            } else {
                put(2, "ja-jp");
                put(3,  "fr-fr" );
                put(4, "de-de");
            }
        }
    };

    /**
     * Covers all five codes, including ja-jp, whichever brand is active, so every value in
     * localeCodes resolves here.
     */
    public static final HashMap<String, Locale> localesByCode = new HashMap<String, Locale>() {
        {
            // Locale.ENGLISH has no country, unlike the other four entries.
            put("en-us",  Locale.ENGLISH );
            put("zh-tw",  Locale.TRADITIONAL_CHINESE);
            put("ja-jp",  Locale.JAPAN );
            put("fr-fr", Locale.FRANCE);
            put("de-de", Locale.GERMANY);
        }
    };
}
