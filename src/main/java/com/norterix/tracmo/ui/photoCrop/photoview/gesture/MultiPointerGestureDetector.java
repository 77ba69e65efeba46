/*
 * Extends the single-pointer detector so drags follow one chosen pointer while several are down.
 * Each event first updates activePointerId, then resolves it to activePointerIndex, which the
 * overridden getActiveX/getActiveY read when the base class computes deltas.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.norterix.tracmo.ui.photoCrop.photoview.MotionUtil;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiPointerGestureDetector extends CupcakeGestureDetector {

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Masking strips the pointer-index bits so secondary-pointer actions are recognised here;
        // the base switch uses the raw action, so those events match none of its cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionUtil.getPointerIndex(action);
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked pointer lifts, tracking moves to index 1 if it was index 0
                    // and to index 0 otherwise. lastX/lastY move to that pointer, so the next
                    // delta starts from where it is and does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }
        // With no active pointer the lookup uses pointer id 0; findPointerIndex gives -1 when the
        // id is absent from this event.
        activePointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId
                : 0);
        return super.onTouchEvent(ev);
    }

    @Override
    float getActiveX(MotionEvent ev) {
        // If the indexed read throws, for example for an index of -1, the first pointer's
        // coordinate is used instead.
        try {
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    @Override
    float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

}
