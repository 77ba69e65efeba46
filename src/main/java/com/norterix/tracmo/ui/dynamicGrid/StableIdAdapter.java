package com.norterix.tracmo.ui.dynamicGrid;

import android.widget.BaseAdapter;

import java.util.HashMap;

/**
 * Provides some basic stable id facilities to an adapter.
 */
public abstract class StableIdAdapter extends BaseAdapter implements Reorderable {
    private HashMap<Object, Integer> stableIds = new HashMap<Object, Integer>();

    private int nextStableId = 0;

    /**
     * Assign the given object a stable id. Lookups use a HashMap keyed by the object.
     */
    protected void assignStableId(Object object) {
        // Ids only grow and are never reused, even after release or clear. Assigning an object
        // again replaces its earlier id.
        stableIds.put(object, nextStableId++);
    }

    /**
     * Clears all the stable ids.
     */
    protected void clearStableIds() {
        stableIds.clear();
    }

    /**
     * Returns the stable id for the given position, or -1 for an invalid position.
     */
    public final long getItemId(int position) {

        // Bounds come from the id map's size, not getCount, so they agree only while each item has
        // exactly one id entry.
        boolean validPos = (position >= 0) && (position < stableIds.size());
        if (validPos) {
            Object key = getItem(position);
            Integer id = stableIds.get(key);
            return id == null ? -1L : id;
        } else
            return -1L;
    }

    /**
     * Release a no longer needed id.
     */
    protected void releaseStableId(Object object) {
        stableIds.remove(object);
    }

    public final boolean hasStableIds() {
        return true;
    }
}
