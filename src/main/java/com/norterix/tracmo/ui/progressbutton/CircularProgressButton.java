package com.norterix.tracmo.ui.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that shows the progress of a running operation as an arc around its centre. Progress runs
 * from 0 (idle) to 100 (complete); -1 marks an error. The arc is drawn only while the progress is
 * between 1 and 99.
 */
public class CircularProgressButton extends AppCompatButton {

    public static final int ERROR_STATE_PROGRESS = -1;
    public static final int IDLE_STATE_PROGRESS = 0;
    public static final int SUCCESS_STATE_PROGRESS = 100;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress = IDLE_STATE_PROGRESS;

    public CircularProgressButton(Context context) {
        super(context);
        initArcPaint();
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initArcPaint();
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initArcPaint();
    }

    private void initArcPaint() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        arcPaint.setColor(getCurrentTextColor());
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside -1..100 are clamped into that range.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(ERROR_STATE_PROGRESS, Math.min(SUCCESS_STATE_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > IDLE_STATE_PROGRESS && progress < SUCCESS_STATE_PROGRESS) {
            float inset = arcPaint.getStrokeWidth() / 2;
            float size = Math.min(getWidth(), getHeight()) - 2 * inset;
            float left = (getWidth() - size) / 2;
            float top = (getHeight() - size) / 2;
            arcBounds.set(left, top, left + size, top + size);
            // starts at 12 o'clock and runs clockwise
            canvas.drawArc(arcBounds, -90, 360f * progress / SUCCESS_STATE_PROGRESS, false, arcPaint);
        }
    }
}
