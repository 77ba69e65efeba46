package com.norterix.tracmo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;

/** The waits the test folders share: cloud answers and Bluetooth replies arrive on the main looper from other threads. */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper (its clock stands still) until the condition holds; fails after that many seconds. */
    public static void until(String what, int seconds, BooleanSupplier condition) {
        run(what, seconds, false, condition);
    }

    /**
     * Runs the stand-in radio and the main looper, 50 ms of its clock a round, until the condition
     * holds; fails after that many seconds.
     */
    public static void radioUntil(String what, int seconds, BooleanSupplier condition) {
        run(what, seconds, true, condition);
    }

    private static void run(String what, int seconds, boolean radio, BooleanSupplier condition) {
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end && !condition.getAsBoolean(); ) {
            if (radio) {
                StandInBle.flush();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(radio ? 5 : 10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting: " + what, condition.getAsBoolean());
    }
}
