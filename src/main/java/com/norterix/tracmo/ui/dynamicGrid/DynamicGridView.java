package com.norterix.tracmo.ui.dynamicGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the main screen, fed by a DynamicGridAdapter. In edit mode the adapter shows a delete
 * icon on the cells that can be removed.
 */
public class DynamicGridView extends GridView {
    private boolean editMode = false;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Turns edit mode on and redraws the cells so they show their delete icons. */
    public void startEditMode() {
        editMode = true;
        invalidateViews();
    }

    /** Turns edit mode off and redraws the cells without delete icons. */
    public void stopEditMode() {
        editMode = false;
        invalidateViews();
    }
}
