package com.norterix.tracmo.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.airbnb.lottie.LottieAnimationView;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.util.LottieAnimationUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.time.Duration;
import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class ZzLottieProbeTest {
    @Test
    public void probe() throws Exception {
        StandInBle.install();
        AddG3Activity a = Robolectric.buildActivity(AddG3Activity.class).setup().get();
        LottieAnimationView v = a.findViewById(R.id.lottieAMSLoading);
        android.view.View decor = a.getWindow().getDecorView();
        System.out.println("PROBE decor vis=" + decor.getVisibility() + " winvis=" + decor.getWindowVisibility() + " root=" + decor.getViewRootImpl() + " appVisible=" + org.robolectric.util.ReflectionHelpers.getField(decor.getViewRootImpl(), "mAppVisible") + " attachInfoWinVis=" + org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo"), "mWindowVisibility") + " first=" + org.robolectric.util.ReflectionHelpers.getField(decor.getViewRootImpl(), "mFirst"));
        a.findViewById(R.id.clAMSConnect).setVisibility(android.view.View.VISIBLE);
        LottieAnimationUtils.initLottieAni(v, 1, 20);
        final boolean[] done = {false};
        LottieAnimationUtils.lottieFinalRound(v, 221, 290, () -> { done[0] = true; return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("PROBE " + i + " comp=" + (v.getComposition() != null) + " anim=" + v.isAnimating() + " frame=" + v.getFrame() + " shown=" + v.isShown() + " done=" + done[0] + " drawableVisible=" + v.getDrawable().isVisible() + " AMS anim=" + ((LottieAnimationView) a.findViewById(R.id.lottieAMS)).isAnimating() + " AMSvis=" + ((LottieAnimationView) a.findViewById(R.id.lottieAMS)).getDrawable().isVisible() + " AMSframe=" + ((LottieAnimationView) a.findViewById(R.id.lottieAMS)).getFrame() + " winvis=" + v.getWindowVisibility() + " attached=" + v.isAttachedToWindow());
        }
    }
}
