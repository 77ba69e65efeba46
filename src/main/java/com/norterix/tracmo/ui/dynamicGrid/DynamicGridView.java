package com.norterix.tracmo.ui.dynamicGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Grid of the main screen, fed by a DynamicGridAdapter. In edit mode the adapter shows a delete
 * icon on the cells that can be removed, and a cell whose drag was started follows the finger:
 * each time the finger reaches another movable cell the two change places in the adapter. When
 * the finger is lifted the drop listener is told, so the new order can be saved.
 */
public class DynamicGridView extends GridView {
    private boolean editMode = false;
    /** Position of the dragged cell, or INVALID_POSITION when no cell is dragged. */
    private int dragPosition = INVALID_POSITION;
    private OnDropListener dropListener;

    public interface OnDropListener {
        void onActionDrop();
    }

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDropListener(OnDropListener dropListener) {
        this.dropListener = dropListener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Turns edit mode on and redraws the cells so they show their delete icons. */
    public void startEditMode() {
        editMode = true;
        invalidateViews();
    }

    /** Turns edit mode on and picks up the cell at position, if it may move. */
    public void startEditMode(int position) {
        startEditMode();
        Reorderable reorderable = getReorderable();
        if (reorderable != null && position >= 0 && position < getCount()
                && reorderable.isItemMovable(position)) {
            dragPosition = position;
        }
    }

    /** Turns edit mode off and redraws the cells without delete icons. */
    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        invalidateViews();
    }

    public boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragging()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                Reorderable reorderable = getReorderable();
                if (target != INVALID_POSITION && target != dragPosition && reorderable != null
                        && reorderable.isItemMovable(target)) {
                    reorderable.moveItem(dragPosition, target);
                    dragPosition = target;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                invalidateViews();
                if (dropListener != null) {
                    dropListener.onActionDrop();
                }
                return true;
            default:
                return true;
        }
    }

    private Reorderable getReorderable() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof Reorderable ? (Reorderable) adapter : null;
    }
}
