/*
 * Static helpers for reordering a list and for measuring half of a view's height or width.
 */
package com.norterix.tracmo.ui.dynamicGrid;

import android.view.View;

import java.util.List;

public class GridUtils {

    public static <T> void moveElement(List<T> items, final int itemPosition, final int newPosition) {
        // Removes the item, then inserts it, so newPosition counts positions after the removal.
        // For [A,B,C], moving 0 to 2 gives [B,C,A].
        final T item = items.remove(itemPosition);
        items.add(newPosition, item);
    }

    public static float getHalfHeight(final View v) {
        // The height is halved by integer division before becoming a float, so a height of 7 gives
        // 3.0.
        return Math.abs((v.getBottom() - v.getTop()) / 2);
    }

    public static float getHalfWidth(final View v) {
        return Math.abs((v.getRight() - v.getLeft()) / 2);
    }
}
