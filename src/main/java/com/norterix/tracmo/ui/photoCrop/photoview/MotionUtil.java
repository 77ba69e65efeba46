package com.norterix.tracmo.ui.photoCrop.photoview;

import android.view.MotionEvent;

/**
 * Helpers for reading packed MotionEvent action values.
 */
public final class MotionUtil {

    private MotionUtil() {
    }

    /**
     * Returns the pointer index packed into a pointer down/up action, e.g. 1 for the second
     * finger's ACTION_POINTER_UP.
     */
    public static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
