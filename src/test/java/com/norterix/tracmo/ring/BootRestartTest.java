/*
 * Delivers a boot-completed intent straight to BootCompletedReceiver and checks that the next
 * service it started is TracService. No tracker or account is involved.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norterix.tracmo.BootCompletedReceiver;
import com.norterix.tracmo.bluetooth.TracService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In a JVM of its own: the service threads of BackgroundServiceTest's other tests outlive them. */
@RunWith(RobolectricTestRunner.class)
public class BootRestartTest {

    @Test
    public void afterBootTheServiceIsStarted() {
        new BootCompletedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Returns null if nothing was started, in which case the test fails on the line below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TracService.class.getName(), started.getComponent().getClassName());
    }
}
