/*
 * Adapts OverScroller to the ScrollerBase calls; the field is protected so a subclass can drive
 * the same OverScroller. computeScrollOffset does an extra advance first only while pendingReset
 * is set, and that clears the flag.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GingerbreadScroller extends ScrollerBase {

    protected final OverScroller scroller;
    private boolean pendingReset = false;

    public GingerbreadScroller(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        if (pendingReset) {
            scroller.computeScrollOffset();  // force updating to computed scroll offsets
            pendingReset = false;
        }
        return scroller.computeScrollOffset();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    /**
     * overX and overY are how far a fling may run past the bounds before OverScroller springs
     * back.
     */
    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX,
                                        int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX
                , overY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

}
