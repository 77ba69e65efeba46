/*
 * A Robolectric test of the Station Wi-Fi set-up screen when the Station refuses a password.
 * RxJava's computation scheduler is swapped for a hand-turned TestScheduler, so the test can step
 * right up to the 30-second wait and then past it. After the failure message, a retry with the
 * right password must reach the location step, adding exactly one back-stack entry. A second
 * Station's set-up, back on the normal scheduler, must also reach that step.
 */
package com.norterix.tracmo.station

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.views.WifiMapFragment
import com.norterix.tracmo.Station.views.WifiPwdFragment
import com.norterix.tracmo.station.StationSupport.HOME_PASSWORD
import com.norterix.tracmo.station.StationSupport.HOME_WIFI
import com.norterix.tracmo.station.StationSupport.until
import com.norterix.tracmo.ui.MessageDialog
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.devices.StandInBle
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WrongWifiPasswordTest {

    @After
    fun realTime() {
        // This also resets the handler when the test fails before its own reset further down, so
        // later tests don't inherit the hand-turned clock.
        RxJavaPlugins.setComputationSchedulerHandler(null)
    }

    @Test
    fun theStationRefusesAWrongPasswordAndTheRetryAndTheNextStationSucceed() {
        StationSupport.signIn("wrong-password@example.com")
        val station = StationSupport.stationNearby("A4:CF:12:00:00:02")
        val controller = StationSupport.wifiSetup()
        val screen = controller.get()
        StationSupport.toPasswordStep(screen, HOME_WIFI)

        // The 30-second wait for the Station runs on a clock the test turns.
        val clock = TestScheduler()
        // The handler has to be in place before the password is submitted, so the wait that the
        // click starts is scheduled on this clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        screen.findViewById<EditText>(R.id.etPwd).setText("wrong horse")
        screen.findViewById<Button>(R.id.btnWifiPwdOK).performClick()
        StandInBle.flush()
        until("the Station's answer") { station.joinAttempts == listOf(HOME_WIFI) }
        // This is one second short of 30, so neither the failure dialog nor the end of the loading
        // animation may appear yet.
        clock.advanceTimeBy(29, TimeUnit.SECONDS)
        until("nothing") { true }
        // This passes either when no dialog was ever opened or when the latest one is already
        // dismissed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.lottieLoadingState).visibility)

        // This brings the clock to 29 + 1 = 30 seconds, which must raise the failure.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        until("the failure message") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog() is MessageDialog)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.lottieLoadingState).visibility)
        assertTrue(StationSupport.shown(screen) is WifiPwdFragment)
        assertNull(station.connectedSsid)
        // The cloud id checked here is "T4-" followed by the Station's address with its colons
        // removed.
        assertNull(StationSupport.cloudStation("T4-A4CF12000002"))

        // A retry with the right password opens the location step once.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
        // The depth before the retry lets the check below prove the retry pushed one step, not
        // two.
        val steps = screen.supportFragmentManager.backStackEntryCount
        screen.findViewById<EditText>(R.id.etPwd).setText(HOME_PASSWORD)
        screen.findViewById<Button>(R.id.btnWifiPwdOK).performClick()
        until("the location step") { StationSupport.shown(screen) is WifiMapFragment }
        // Pending main-looper work runs first, so a late extra fragment transaction would show up
        // in the count.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HOME_WIFI, station.connectedSsid)
        assertEquals(steps + 1, screen.supportFragmentManager.backStackEntryCount)
        // The setup's timers and BLE link end with the screen.
        controller.pause().stop().destroy()

        // The next Station's set-up reaches its location step too.
        RxJavaPlugins.setComputationSchedulerHandler(null)
        val next = StationSupport.stationNearby("A4:CF:12:00:00:03")
        val nextController = StationSupport.wifiSetup()
        StationSupport.toPasswordStep(nextController.get(), HOME_WIFI)
        nextController.get().findViewById<EditText>(R.id.etPwd).setText(HOME_PASSWORD)
        nextController.get().findViewById<Button>(R.id.btnWifiPwdOK).performClick()
        until("the next Station's location step") { StationSupport.shown(nextController.get()) is WifiMapFragment }
        assertEquals(HOME_WIFI, next.connectedSsid)
        nextController.pause().stop().destroy()
    }
}
