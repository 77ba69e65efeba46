/*
 * Runs CheckServiceWorker once through WorkManager, with no service started beforehand, and checks
 * that it starts TracService.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.workers.CheckServiceWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The periodic check brings the service back when it is not running. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    @Test
    public void theCheckStartsTheServiceWhenItIsNotRunning() {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(CheckServiceWorker.class));
        // peekNextStartedService only looks at the queue of started services, leaving the intent
        // for getNextStartedService to take on the next line.
        Tag.until("the service is started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The component's class name shows which service the worker started.
        assertEquals(TracService.class.getName(), started.getComponent().getClassName());
    }
}
