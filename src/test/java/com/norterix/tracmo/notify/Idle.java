package com.norterix.tracmo.notify;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;

/**
 * Runs the radio and the main looper (50 ms of its clock a round) until a condition holds: cloud
 * answers and Bluetooth replies arrive on it from other threads.
 */
final class Idle {
    private Idle() {
    }

    static void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            StandInBle.flush();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }
}
