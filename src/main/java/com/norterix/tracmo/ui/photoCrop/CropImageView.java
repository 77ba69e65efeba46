/*
 * Keeps one Matrix as the only record of where the bitmap sits. resetMatrix builds it when the
 * bitmap or the view size changes; onDrag, onScale and each fling step post a change and then call
 * keepFrameCovered, which shifts the picture back over the frame and hands the matrix to the view.
 * Touches reach these callbacks through the GestureDetector2 from GestureDetectorFactory, with
 * this view as its listener. onDraw darkens the area outside the frame, and getCroppedBitmap
 * inverts the matrix to find the frame in bitmap pixels.
 */
package com.norterix.tracmo.ui.photoCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.norterix.tracmo.ui.photoCrop.photoview.gesture.GestureDetector2;
import com.norterix.tracmo.ui.photoCrop.photoview.gesture.GestureDetectorFactory;
import com.norterix.tracmo.ui.photoCrop.photoview.gesture.OnGestureListener;
import com.norterix.tracmo.ui.photoCrop.photoview.scroller.DefaultScroller;
import com.norterix.tracmo.ui.photoCrop.photoview.scroller.GingerbreadScroller;
import com.norterix.tracmo.ui.photoCrop.photoview.scroller.HoneycombScroller;
import com.norterix.tracmo.ui.photoCrop.photoview.scroller.ScrollerBase;

/**
 * Shows a bitmap under a square crop frame: drag moves it, pinch zooms it (up to MAX_ZOOM times
 * the smallest scale) and a fling keeps it sliding. The picture always covers the frame, so
 * getCroppedBitmap() returns the square of the picture that the frame shows.
 */
public class CropImageView extends ImageView implements OnGestureListener {

    /**
     * onScale keeps the scale between minScale and minScale * MAX_ZOOM, so a picture fitted at 0.5
     * can zoom up to 2.0.
     */
    private static final float MAX_ZOOM = 4f;
    /** Part of the view's shorter side that the frame takes. */
    private static final float FRAME_SIZE = 0.85f;

    private final GestureDetector2 gestureDetector;
    /**
     * Every move or zoom is posted onto this matrix and then passed to setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * The crop square in view coordinates; it stays empty until the view has a size, which onDraw
     * and getCroppedBitmap check.
     */
    private final RectF frame = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /**
     * The scale at which the picture's shorter side just fills the frame; any lower scale would
     * leave part of the frame uncovered.
     */
    private float minScale = 1f;
    /**
     * Kept so that a new touch can stop a running fling; null when there is none.
     */
    private FlingRunnable fling;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX the view draws through setImageMatrix, so the matrix alone decides where the
        // picture sits.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = GestureDetectorFactory.create(context, this);
        // Translucent black with alpha 0x99 (about 60%).
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, so 6 px on a screen with density 3.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The scroller for flings, chosen by API level as GestureDetectorFactory chooses detectors. */
    private static ScrollerBase createScroller(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new DefaultScroller(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new GingerbreadScroller(context);
        } else {
            return new HoneycombScroller(context);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        // A new bitmap drops any earlier zoom and pan and is fitted again.
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /** Places the frame in the middle and fits the picture's shorter side to it, centred. */
    private void resetMatrix() {
        int w = getWidth(), h = getHeight();
        // Before layout the size is 0; the frame stays empty, and onSizeChanged calls this again
        // once the view has a size.
        if (w == 0 || h == 0) return;
        float side = Math.min(w, h) * FRAME_SIZE;
        frame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
        matrix.reset();
        if (bitmap != null) {
            // The larger ratio makes the shorter side match the frame: a 1000x500 bitmap with a
            // 425 px frame gives max(0.425, 0.85) = 0.85, so the height fills the frame and the
            // width overhangs.
            minScale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
            matrix.postScale(minScale, minScale);
            matrix.postTranslate((w - bitmap.getWidth() * minScale) / 2f, (h - bitmap.getHeight() * minScale) / 2f);
        }
        setImageMatrix(matrix);
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The x scale stands for both axes because every postScale here uses equal x and y
        // factors.
        return values[Matrix.MSCALE_X];
    }

    /** Where the picture is drawn now, in view coordinates. */
    private RectF getDisplayRect() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Moves the picture back so that it covers the frame. */
    private void keepFrameCovered() {
        RectF rect = getDisplayRect();
        float dx = 0, dy = 0;
        // If an edge has moved inside the frame, the picture shifts by that gap, e.g. a left edge
        // at 40 with the frame at 30 gives dx = -10.
        if (rect.left > frame.left) dx = frame.left - rect.left;
        else if (rect.right < frame.right) dx = frame.right - rect.right;
        if (rect.top > frame.top) dy = frame.top - rect.top;
        else if (rect.bottom < frame.bottom) dy = frame.bottom - rect.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap the touch is not consumed.
        if (bitmap == null) return false;
        // A new finger-down stops a running fling, so the picture follows the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && fling != null) {
            fling.cancel();
            fling = null;
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drags are ignored during a pinch, so the two gestures do not both move the picture.
        if (gestureDetector.isScaling()) return;
        matrix.postTranslate(dx, dy);
        keepFrameCovered();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        fling = new FlingRunnable(getContext());
        fling.start(Math.round(velocityX), Math.round(velocityY));
        postOnAnimation(fling);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // At scale 2 with minScale 1, a factor of 3 gives min(4, 6) = 4, and postScale then
        // multiplies by 4 / 2 = 2 about the focus point.
        float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * scaleFactor));
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        keepFrameCovered();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame.isEmpty()) return;
        int w = getWidth(), h = getHeight();
        // The four bands around the frame: top and bottom span the full width, left and right only
        // the frame's height, so no area is darkened twice.
        canvas.drawRect(0, 0, w, frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, w, h, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /** The part of the picture inside the frame, at the picture's own resolution; null without one. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null || frame.isEmpty()) return null;
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels.
        matrix.invert(inverse);
        RectF src = new RectF(frame);
        inverse.mapRect(src);
        int left = Math.max(0, Math.round(src.left));
        int top = Math.max(0, Math.round(src.top));
        // Rounding can reach past the bitmap, so the side is cut to what remains: left 600 in a
        // 1000-wide bitmap with a side of 426 gives 400.
        int side = Math.min(Math.round(Math.min(src.width(), src.height())),
                Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top));
        if (side <= 0) return null;
        return Bitmap.createBitmap(bitmap, left, top, side, side);
    }

    /** Slides the picture on after a fling, within the positions where it still covers the frame. */
    private class FlingRunnable implements Runnable {
        private final ScrollerBase scroller;
        private int currentX, currentY;

        FlingRunnable(Context context) {
            scroller = createScroller(context);
        }

        void start(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            // The scroll position is the frame's offset inside the picture.
            currentX = Math.round(frame.left - rect.left);
            currentY = Math.round(frame.top - rect.top);
            // The offset can range from 0 to the amount the picture overhangs the frame, so the
            // slide ends where the frame is still covered.
            int maxX = Math.max(0, Math.round(rect.width() - frame.width()));
            int maxY = Math.max(0, Math.round(rect.height() - frame.height()));
            scroller.fling(currentX, currentY, velocityX, velocityY, 0, maxX, 0, maxY, 0, 0);
        }

        void cancel() {
            // Once the scroller is forced to finish, the next run returns without posting itself
            // again.
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (scroller.isFinished() || !scroller.computeScrollOffset()) return;
            int newX = scroller.getCurrX();
            int newY = scroller.getCurrY();
            // The offset grows as the picture moves left, so the picture moves by minus the
            // change: an offset going from 10 to 25 translates it by -15.
            matrix.postTranslate(currentX - newX, currentY - newY);
            keepFrameCovered();
            currentX = newX;
            currentY = newY;
            // Runs again on the next animation frame until the scroller finishes.
            postOnAnimation(this);
        }
    }
}
