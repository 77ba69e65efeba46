package com.norterix.tracmo.util;

import android.content.Context;
import android.content.Intent;

import com.norterix.tracmo.R;

public class AppUtils {

    /** Shares the app's store page through the system chooser. */
    public static void share(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, appName));
    }
}
