/*
 * Swipe-to-refresh layout that allows the pull gesture only when the dynamic_grid view's first
 * child sits exactly at dgv_padding_top.
 */
package com.norterix.tracmo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norterix.tracmo.R;

public class ScrollableSwipeRefreshLayout extends SwipeRefreshLayout {
    public ScrollableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean canChildScrollUp() {
        ViewGroup view = (ViewGroup) findViewById(R.id.dynamic_grid);
        // Throws NullPointerException if dynamic_grid is missing or has no children; any other top
        // counts as scrolled.
        boolean canScroll = view.getChildAt(0).getTop() != getResources()
                .getDimensionPixelSize(R.dimen.dgv_padding_top);
        return canScroll;
    }
}
