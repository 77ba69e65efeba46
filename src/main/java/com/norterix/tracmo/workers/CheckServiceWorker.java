package com.norterix.tracmo.workers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.util.TracMoUtils;

/**
 * Periodic watchdog scheduled by TracService ("CheckServiceWork", every 15 minutes): starts
 * TracService again when it is not running.
 */
public class CheckServiceWorker extends Worker {
    private static final String TAG = "CheckServiceWorker";

    public CheckServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (TracService.getInstance() != null && TracMoUtils.isServiceRunning(TracService.class, context)) {
            return Result.success();
        }
        TracMoUtils.logWarning(TAG, "TracService not running, start it");
        Intent serviceIntent = new Intent(context, TracService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            // Android 12+ may refuse a foreground service start from the background; the next
            // period tries again.
            TracMoUtils.logError(TAG, e.toString());
        }
        return Result.success();
    }
}
