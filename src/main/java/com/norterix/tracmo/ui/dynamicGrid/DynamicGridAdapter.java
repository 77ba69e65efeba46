/*
 * Holds the grid's items in its own list and keeps StableIdAdapter's id map in step with it.
 * Adding or inserting assigns a new id, removing releases one, and clearing drops them all, with
 * each change followed by notifyDataSetChanged. moveItem reorders items without touching ids, so
 * an item keeps its id wherever it moves.
 */
package com.norterix.tracmo.ui.dynamicGrid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter backed by a list of items with stable ids that can be reordered.
 */
public abstract class DynamicGridAdapter extends StableIdAdapter {
    private ArrayList<Object> items = new ArrayList<Object>();
    private int columnCount;

    protected DynamicGridAdapter(Context context, int columnCount) {
        this.columnCount = columnCount;
    }

    public void addItem(Object item) {
        assignStableId(item);
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy. Changes made through it skip id assignment and
     * notification.
     */
    public List<Object> getItems() {
        return items;
    }

    public void insertItem(int position, Object item) {
        assignStableId(item);
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        clearStableIds();
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItem(Object item) {
        // Removes the first equal element. The id is released even when no element was found.
        items.remove(item);
        releaseStableId(item);
        notifyDataSetChanged();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public void moveItem(int oldPosition, int newPosition) {

        // A newPosition at or past the count is ignored; with 5 items, moving to 5 does nothing.
        if (newPosition < getCount()) {
            GridUtils.moveElement(items, oldPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isItemMovable(int position) {
        return true;
    }
}
