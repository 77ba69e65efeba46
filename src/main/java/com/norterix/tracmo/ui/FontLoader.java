/*
 * Replaces the platform's named font families with four fonts read from the app's assets.
 * applyFonts builds a map from family name to Typeface through createTypeface, then registerFonts
 * writes it into Typeface's private static state by reflection, so later lookups of those family
 * names get the asset fonts. The context must give access to the assets, and the change affects
 * the whole process.
 */
package com.norterix.tracmo.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FontLoader {

    private Context context;

    public FontLoader(Context context) {
        this.context = context;
    }

    public void applyFonts() {

        Map<String, Typeface> newMap = new HashMap<String, Typeface>();
        // Each style int is passed unchanged to Typeface.create as the style for that asset.
        newMap.put("sans-serif", createTypeface("Muli.ttf", 9));
        newMap.put("sans-serif-bold", createTypeface("Muli-Bold.ttf", 1));
        newMap.put("sans-serif-light", createTypeface("Muli-Light.ttf", 4));
        newMap.put("sans-serif-extra-light", createTypeface("Muli-ExtraLight.ttf", 5));

        registerFonts(newMap);
    }

    private void registerFonts(Map<String, Typeface> newMap) {
        // From Lollipop on, the entries are merged into the static sSystemFontMap; older releases
        // take the per-field path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field staticField = Typeface.class
                        .getDeclaredField("sSystemFontMap");
                staticField.setAccessible(true);
                Map<String, Typeface> typefaceMap = (Map<String, Typeface>) staticField.get(null);
                // putAll overwrites any existing family with the same name and keeps the others.
                if (typefaceMap != null)
                    typefaceMap.putAll(newMap);
                else {
                    typefaceMap = newMap;
                }
                staticField.set(null, typefaceMap);
                staticField.setAccessible(false);
            } catch (Exception e) {
                // Any reflection failure, such as a missing field, is only logged and the fonts
                // stay as they were.
                Log.e("TypefaceUtil", "Cannot set custom fonts");
            }
        } else {
            try {
                // A missing field stops the loop; entries set before it remain in place.
                Iterator<Map.Entry<String, Typeface>> iterator = newMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Typeface> entry = iterator.next();
                    Field staticField = Typeface.class
                            .getDeclaredField(entry.getKey());
                    staticField.setAccessible(true);
                    staticField.set(null, entry.getValue());
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    private Typeface createTypeface(String name, int style) {
        // Typeface.createFromAsset throws if the file under fonts/ cannot be read.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
        Typeface typeface = Typeface.create(tf, style);
        return typeface;
    }
}
