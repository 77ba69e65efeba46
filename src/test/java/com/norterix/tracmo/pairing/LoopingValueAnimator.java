package com.norterix.tracmo.pairing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.animation.ValueAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ValueAnimator shadow turns an endless repeat into one repeat. The add screens loop
 * an animation until the next step arrives (LottieAnimationUtils.lottieNextPercent) and move on
 * when it ends, so with that shadow the chain stops; this one keeps the repeat count as set.
 */
@Implements(ValueAnimator.class)
public class LoopingValueAnimator extends ShadowValueAnimator {
    @RealObject
    private ValueAnimator realObject;

    @Implementation
    @Override
    protected void setRepeatCount(int count) {
        reflector(Reflector.class, realObject).setRepeatCount(count);
    }

    @ForType(ValueAnimator.class)
    interface Reflector {
        @Direct
        void setRepeatCount(int count);
    }
}
