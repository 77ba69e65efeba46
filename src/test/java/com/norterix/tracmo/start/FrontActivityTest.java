/*
 * Checks FrontActivity's welcome pager and its two entry buttons. The Rx computation scheduler is
 * swapped for a TestScheduler so the pager's turns can be stepped by hand, and resetRx undoes the
 * swap after each test. Sign in with no push token hides its button, shows a loading text and
 * starts nothing until the token is issued; sign up with a token starts SignUpActivity at once.
 */
package com.norterix.tracmo.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.FrontActivity;
import com.norterix.tracmo.activity.SignUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The welcome pager, and Sign in / Sign up opening SignUpActivity once a push token exists. */
@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void thePagerTurnsAndSignInWaitsForThePushToken() {
        // The handler must be installed before the activity is built, so that timers the activity
        // creates on the computation scheduler use this clock.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        shadowOf(Looper.getMainLooper()).idle();
        // No push token yet: the push service has not answered
        FirebaseMessaging.getInstance().deleteToken();
        // The token is cleared both from the messaging instance and from the GCM_TOKEN store, so
        // neither source can hand one over.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).edit().clear().commit();

        ActivityController<FrontActivity> controller = Robolectric.buildActivity(FrontActivity.class).setup();
        FrontActivity activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.vp2Pics);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tlDots)).getTabCount());
        // After 5 seconds page 1; after 10 more (15 in all) page 0, which fits one step every 5
        // seconds wrapping after page 2 of 3.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        activity.findViewById(R.id.btn_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLoadingDesc).getVisibility());
        // Nothing is started while the token is missing; the click is held, not dropped, as the
        // start after the token is issued shows.
        assertNull(shadowOf(activity).getNextStartedActivity());

        FirebaseMessaging.getInstance().issueTokenIfNone();
        Intent signIn = Screen.nextStarted(activity);
        assertEquals(SignUpActivity.class.getName(), signIn.getComponent().getClassName());
        // Mode 2 marks sign-in, against mode 1 for the sign-up button.
        assertEquals(2, signIn.getIntExtra("extra", 0));
        // back from there, the buttons work again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_in).getVisibility());
        // a later token refresh opens nothing more
        FirebaseMessaging.getInstance().deleteToken();
        FirebaseMessaging.getInstance().issueTokenIfNone();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void signUpOpensSignUpActivityAtOnceWithAToken() {
        // Idling first lets a push token arrive, so the click below starts SignUpActivity without
        // any waiting; mode 1 is sign-up.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<FrontActivity> controller = Robolectric.buildActivity(FrontActivity.class).setup();
        controller.get().findViewById(R.id.btn_sign_up).performClick();
        Intent signUp = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(1, signUp.getIntExtra("extra", 0));
        controller.pause().stop().destroy();
    }
}
