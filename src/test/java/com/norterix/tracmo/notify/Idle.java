package com.norterix.tracmo.notify;

import com.norterix.tracmo.Waits;

import java.util.function.BooleanSupplier;

/**
 * Runs the radio and the main looper (50 ms of its clock a round) until a condition holds: cloud
 * answers and Bluetooth replies arrive on it from other threads.
 */
final class Idle {
    private Idle() {
    }

    static void until(String what, BooleanSupplier condition) {
        Waits.radioUntil(what, 30, condition);
    }
}
