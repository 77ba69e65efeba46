package com.norterix.tracmo.ui.photoCrop.photoview.scroller;

/**
 * Common face of the fling scrollers, so callers need not know which Scroller backs them.
 */
public abstract class ScrollerBase {

    public abstract boolean computeScrollOffset();

    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract boolean isFinished();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                               int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);
}
