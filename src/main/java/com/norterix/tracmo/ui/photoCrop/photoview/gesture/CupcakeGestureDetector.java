/*
 * Turns a stream of single-pointer touch events into drag and fling callbacks on a listener.
 * lastX/lastY hold the last reported drag position, and a VelocityTracker lives from each down to
 * its up or cancel. Subclasses choose which pointer is read by overriding getActiveX/getActiveY.
 * setListener must be called before a move passes the touch slop, because listener is called
 * without a null check.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class CupcakeGestureDetector implements GestureDetector2 {

    private VelocityTracker velocityTracker;
    /**
     * False from each down until the finger has moved touchSlop pixels from the down point; once
     * true it stays true until the next down.
     */
    private boolean isDragging;

    float lastX;
    float lastY;

    /**
     * Both values come from ViewConfiguration already scaled for the screen density.
     */
    final float touchSlop;
    final float minimumFlingVelocity;

    protected OnGestureListener listener;

    public CupcakeGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration
                .get(context);
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isScaling() {
        return false;
    }

    float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    Log.i("CupcakeGestureDetector", "Velocity tracker is null");
                }

                lastX = getActiveX(ev);
                lastY = getActiveY(ev);
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                // Deltas are measured from the last reported position, not the previous event, so
                // they keep growing while below the slop: with a slop of 8, a move 5 pixels right
                // reports nothing, and a further 5 pixels gives onDrag(10, 0).
                final float dx = x - lastX, dy = y - lastY;

                if (!isDragging) {

                    isDragging = Math.sqrt((float)(dx * dx + dy * dy)) >= touchSlop;
                }

                if (isDragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    // The tracker gets the down and only the moves after dragging starts, so the
                    // fling speed reflects the drag itself.
                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    if (null != velocityTracker) {

                        lastX = getActiveX(ev);
                        lastY = getActiveY(ev);

                        velocityTracker.addMovement(ev);
                        // Units of 1000 give velocities in pixels per second, the same unit as
                        // minimumFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
                                .getYVelocity();

                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumFlingVelocity) {
                            // Velocities are negated before reaching the listener, so a finger
                            // moving right yields a negative velocityX.
                            listener.onFling(lastX, lastY, -vX,
                                    -vY);
                        }
                    }
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }

        // Returns true for every action, so the caller always treats the event as consumed.
        return true;
    }
}
