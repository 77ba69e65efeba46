/*
 * Single-method callback reporting a success flag together with a message string.
 */
package com.norterix.tracmo.callback;

public interface ResultCallback {

    void onResult(Boolean isSuccess, String message);
}
