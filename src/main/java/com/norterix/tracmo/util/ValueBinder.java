/*
 * Wraps one fixed object in a Binder; getValue returns it.
 */
package com.norterix.tracmo.util;

import android.os.Binder;

public class ValueBinder extends Binder {
    private final Object value;

    public ValueBinder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
