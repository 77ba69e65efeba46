/*
 * Contract for touch-gesture detectors: feed events, query scaling, attach the result listener.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.gesture;

import android.view.MotionEvent;

public interface GestureDetector2 {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setListener(OnGestureListener listener);

}
