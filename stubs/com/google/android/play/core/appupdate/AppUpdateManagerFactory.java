/*
 * Stand-in for Play Core's in-app updates (an app-store service, not served here): the store answers
 * that no update is available, unless a test's own call to setAvailableVersionForTest says otherwise.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManagerFactory {
    private static volatile int availableVersionCode;

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return () -> new Task<>(availableVersionCode > 0
                ? new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, availableVersionCode)
                : new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0));
    }

    /** For tests only: the store offers this version code (0: no update). */
    public static void setAvailableVersionForTest(int versionCode) {
        availableVersionCode = versionCode;
    }
}
