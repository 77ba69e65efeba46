/*
 * Receives detector results: drag deltas, fling start point and speed, and scale steps.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.gesture;

public interface OnGestureListener {
    // onDrag的坐标为相对前一次事件
    void onDrag(float dx, float dy);

    // onFling的坐标为当前的绝对坐标，速率为px/秒
    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
