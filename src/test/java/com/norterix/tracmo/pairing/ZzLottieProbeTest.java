package com.norterix.tracmo.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.airbnb.lottie.LottieAnimationView;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.util.LottieAnimationUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.time.Duration;
import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class ZzLottieProbeTest {
    @Test
    public void probe() throws Exception {
        StandInBle.install();
        AddG3Activity a = Steps.show(AddG3Activity.class, new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddG3Activity.class));
        LottieAnimationView v = a.findViewById(R.id.lottieAMSLoading);
        v.addAnimatorListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator x) { System.out.println("PROBE END " + v.getMinFrame() + "/" + v.getMaxFrame() + " " + v.getFrame()); }
            @Override public void onAnimationStart(android.animation.Animator x) { System.out.println("PROBE START " + v.getMinFrame() + "/" + v.getMaxFrame()); }
        });
        a.findViewById(R.id.clAMSConnect).setVisibility(android.view.View.VISIBLE);
        System.out.println("PROBE enabled=" + org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.util.ReflectionHelpers.getField(v, "lottieDrawable"), "animationsEnabled") + " vis=" + v.getDrawable().isVisible());
        LottieAnimationUtils.initLottieAni(v, 1, 20);
        LottieAnimationUtils.lottieNextPercent(v, 21, 40, true);
        final boolean[] done = {false};
        for (int i = 0; i < 60; i++) {
            if (i == 10) LottieAnimationUtils.lottieFinalRound(v, 221, 290, () -> { done[0] = true; System.out.println("PROBE DONE"); return kotlin.Unit.INSTANCE; });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            System.out.println("PROBE " + i + " anim=" + v.isAnimating() + " frame=" + v.getFrame() + " range=" + v.getMinFrame() + "/" + v.getMaxFrame() + " rc=" + v.getRepeatCount() + " done=" + done[0] + " vis=" + v.getDrawable().isVisible());
        }
    }
}
