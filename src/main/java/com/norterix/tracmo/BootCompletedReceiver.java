/*
 * Starts the tracker background service whenever this receiver gets a broadcast, without checking
 * the intent's action. On Android O and later it uses the foreground-service start call, and
 * before that a plain start.
 */
package com.norterix.tracmo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.norterix.tracmo.bluetooth.TracService;

/**
 * detect the system boot, then start service
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootCompletedReceiver", "G3 BootCompleted onReceive");
        final Intent serviceIntent = new Intent(context, TracService.class);
        Intent matterIntent = new Intent(context, FcmListenerService.class);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // From Android O on, a service launched from a broadcast must be started as a
                // foreground service. Older versions accept startService. Because run() is called
                // directly, the start happens on the receiver's own thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }).run();
    }
}
