/*
 * Sends every touch event to a ScaleGestureDetector before the base class handles it, and passes
 * each finite scale factor and its focus point to the same listener that receives drags and
 * flings. isScaling reports whether a pinch is in progress, which a listener can use to ignore
 * drags during a pinch.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch scaling through ScaleGestureDetector on top of the multi-pointer drag and fling.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ModernGestureDetector extends MultiPointerGestureDetector {

    protected final ScaleGestureDetector scaleDetector;

    public ModernGestureDetector(Context context) {
        super(context);
        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // A factor that is not a finite number is dropped.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                // listener is inherited from the base class and is the same receiver that gets
                // onDrag and onFling.
                listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true accepts every pinch, so the onScale calls that follow are
                // delivered.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees the event first, so by the time the base class reports a drag,
        // isScaling already reflects this event.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
