/*
 * Picks a gesture detector by the running SDK level: the single-pointer one before ECLAIR, the
 * multi-pointer one before FROYO, and ModernGestureDetector from FROYO on. It attaches the
 * listener before returning the detector.
 */
package com.norterix.tracmo.ui.photoCrop.photoview.gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

    public static GestureDetector2 create(Context context, OnGestureListener listener) {
        GestureDetector2 detector;

        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector = new CupcakeGestureDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector = new MultiPointerGestureDetector(context);
        } else {
            detector = new ModernGestureDetector(context);
        }

        detector.setListener(listener);
        return detector;
    }

}
