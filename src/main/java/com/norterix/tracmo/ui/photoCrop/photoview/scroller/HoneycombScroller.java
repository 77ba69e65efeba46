/*
 * Same OverScroller wrapper, but computeScrollOffset advances the scroller directly, skipping the
 * parent's pendingReset step.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HoneycombScroller extends GingerbreadScroller {

    public HoneycombScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
