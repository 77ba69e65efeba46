/*
 * Applies the language code saved under "language" in the "TCLOUD_SP" preferences to every
 * activity that extends this class, by wrapping the base context in attachBaseContext. An empty or
 * missing code keeps the system context unchanged.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norterix.tracmo.Object.LocaleConst;

import java.util.Locale;

/**
 * This class is writing for maintain user locale setting.
 */
public class LocaleBaseActivity extends AppCompatActivity
{

    /**
     * The default is an empty string, so without a saved code the context is returned untouched.
     */
    public static Context localizedContext(Context context) {
        SharedPreferences pref = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
        String langCode = pref.getString("language", "");
        if (langCode.isEmpty()) {
            return context;
        } else {
            return createLocaleContext(context, langCode);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizedContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The Locale is looked up by code and also set as the JVM default. A copied configuration gets
     * it through setLocale on N and later, or the legacy field before. From N_MR1 a new
     * configuration context is returned; before that the existing resources are updated in place
     * and the original context is returned.
     */
    private static Context createLocaleContext(Context context, String langCode) {
        Locale locale = LocaleConst.localesByCode.get(langCode);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration newConfig = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newConfig.setLocale(locale);
        } else {
            newConfig.locale = locale;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context = context.createConfigurationContext(newConfig);
        } else {
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return context;
    }

}
