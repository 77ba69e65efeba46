/*
 * Contract for an adapter whose items can be moved to new positions. It also reports whether each
 * position is movable and how many columns the grid has.
 */
package com.norterix.tracmo.ui.dynamicGrid;

public interface Reorderable {

    void moveItem(int oldPosition, int newPosition);

    boolean isItemMovable(int position);

    int getColumnCount();
}
