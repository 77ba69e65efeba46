/*
 * Runs the welcome screen: a three-image pager with dot indicators that moves on every five
 * seconds, plus sign-in and sign-up buttons. onCreate starts TracService if it is not running, may
 * store a placeholder push token and replace the cloud client, then sets up the pager. Both
 * buttons go through checkTokenThenLaunch. It opens SignUpActivity at once when a gcm_token is
 * stored, or else shows a loading state and waits on a preference observable for one. The pager
 * timer and that wait are kept in compositeDisposable, which onDestroy disposes.
 */
package com.norterix.tracmo.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.bluetooth.TracService
import com.norterix.tracmo.cloud.CloudClient
import com.norterix.tracmo.util.showCubitagMigrationDialog
import com.norterix.tracmo.util.TracMoUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

class FrontActivity : Activity() {

    private val TAG = FrontActivity::class.java.simpleName
    /**
     * Holds the auto-advance timer and any pending token wait, so onDestroy can stop both
     * together.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    private val btn_sign_in by lazy { findViewById<Button>(ViewIds.btn_sign_in) }
    private val btn_sign_up by lazy { findViewById<Button>(ViewIds.btn_sign_up) }
    private val lottieWaitFcm by lazy { findViewById<LottieAnimationView>(ViewIds.lottieWaitFcm) }
    private val tlDots by lazy { findViewById<TabLayout>(ViewIds.tlDots) }
    private val tvLoadingDesc by lazy { findViewById<TextView>(ViewIds.tvLoadingDesc) }
    private val vp2Pics by lazy { findViewById<ViewPager2>(ViewIds.vp2Pics) }

    class ImageViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_front_images, parent, false)
        )

    class ImageAdapter(private val imgList: List<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = imgList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ImageViewHolder(parent)

        /**
         * Stores the page index as the view's tag.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.run {
                this.tag = position
                findViewById<ImageView>(R.id.ivSwipeImg).setImageResource(imgList[position])

            }
        }
    }

    private fun setupPager() {
        val imgList = arrayListOf(R.drawable.ins_welcome_page_1, R.drawable.ins_welcome_page_2, R.drawable.ins_welcome_page_3)

        vp2Pics.adapter = ImageAdapter(imgList)
        // The first setup gives page 0 the hollow dot and every other page the solid one. The
        // selection listener below then moves the hollow icon to whichever tab is selected, so
        // hollow marks the current page.
        TabLayoutMediator(tlDots, vp2Pics) { tab, position ->
            when (position) {
                0 ->
                    tab.setIcon(resources.getDrawable(R.drawable.ind_page_control_hollow, null))
                else ->
                    tab.setIcon(resources.getDrawable(R.drawable.ind_page_control_solid, null))
            }
        }.attach()
        tlDots.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setIcon(R.drawable.ind_page_control_solid)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.setIcon(R.drawable.ind_page_control_hollow)
                // Keeps the pager on the page of the tapped dot.
                vp2Pics.currentItem = tab.position
            }
        })

        // The following codes make auto move Pictures
        val autoMover = Observable.interval(5, 5, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                vp2Pics.currentItem = (vp2Pics.currentItem + 1) % imgList.size
            }
        compositeDisposable.add(autoMover)
    }

    /**
     * Hides both buttons while the token wait runs, so the user cannot tap again and start a
     * second wait.
     */
    private fun showLoading() {
        btn_sign_in.visibility = View.GONE
        btn_sign_up.visibility = View.GONE
        tvLoadingDesc.visibility = View.VISIBLE
        lottieWaitFcm.visibility = View.VISIBLE
    }

    // Shows the sign buttons again once the token is there, so they work when the user comes back.
    private fun hideLoading() {
        btn_sign_in.visibility = View.VISIBLE
        btn_sign_up.visibility = View.VISIBLE
        tvLoadingDesc.visibility = View.GONE
        lottieWaitFcm.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_front)


        TracMoUtils.logInfo(TAG, TracMoUtils.isServiceRunning(TracService::class.java, this).toString() + "_isMyServiceRunning")
        // TracService is started only when the running check reports that it is not running.
        if (!TracMoUtils.isServiceRunning(TracService::class.java, this)) {
            TracMoUtils.logInfo(TAG, "start service")
            val tracServiceIntent = Intent(this, TracService::class.java)
            val thread =  Thread (Runnable { startService(tracServiceIntent) })
            thread.run()
        }


        // Acts only when the serial is exactly 8 characters long, no push token is stored and the
        // cloud service is not logged in. In that case it stores "mobileIdFlag" as the token and
        // replaces the shared cloud client with a new one built on the application context.
        val preference = getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE)
        val tokenPreference = preference.getString(CloudClient.pushTokenPrefKey, null)
        val mobileId = Build.SERIAL
        if (mobileId.length == 8 && tokenPreference == null) {
            var isLogin = TracMoApp.getInstance().cloudService.isLoggedIn()
            TracMoUtils.logDebug(TAG, "isLogin: $isLogin")
            isLogin = TracMoApp.getInstance().cloudService.isLoggedIn()
            if (!isLogin) {
                preference.edit().putString(CloudClient.pushTokenPrefKey, "mobileIdFlag").apply()
                TracMoApp.getInstance().cloudService = CloudClient(this.applicationContext)
            }
        }
        setupPager()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Sign-in passes flow 2 and sign-up passes flow 1, both to SignUpActivity. The number reaches
     * it as the "extra" intent extra.
     */
    fun onButtonClick(v: View) {
        when (v.id) {
            R.id.btn_sign_in -> checkTokenThenLaunch(SignUpActivity::class.java, 2)
            R.id.btn_sign_up -> {
                when ("Tracmo") {
                    "Cubitag" -> showCubitagMigrationDialog(this)
                    else -> checkTokenThenLaunch(SignUpActivity::class.java, 1)
                }
            }
        }
    }

    // check if GCM Token exists. If yes, launch Sign activity. If not, get GcmToken,
    // till it returns something
    private fun checkTokenThenLaunch(targetClass: Class<*>, whichSignFlow: Int) {
        // Get GcmToken and print it
        val preference = getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE)
        val rxPreference = RxSharedPreferences.create(preference)
        // The observable from this preference emits the current value on subscribe and again on
        // every change. That lets the wait below react to a token written later.
        val gcmTokenPref = rxPreference.getString("gcm_token")

        Log.i(TAG, "Before: " + (preference.getString("gcm_token", null) ?: "null"))
        val tokenPreference = preference.getString("gcm_token", null)

        // If there is no token string
        if (tokenPreference.isNullOrEmpty()) {
            // filter drops null and empty values, and take(1) ends the stream at the first real
            // token, so the target activity opens only once per wait.
            showLoading()
            // Wait until GCM token is not null
            val disposable = gcmTokenPref.asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter { it != null && it.isNotEmpty() }
                .take(1)
                .subscribe {
                    Log.i(TAG, "After: $it")
                    if (it != null && it.isNotEmpty()) {
                        // Launch the activity when the token is back
                        hideLoading()
                        launchActivity(targetClass, whichSignFlow)
                    }
                }
            // Adding the wait here means leaving the screen before a token arrives disposes it in
            // onDestroy, and nothing is launched afterwards.
            compositeDisposable.add(disposable)
        } else {
            // Launch activity immediately
            launchActivity(targetClass, whichSignFlow)
        }
    }

    /**
     * Starts the target with whichSignFlow under the "extra" key; this activity stays on the back
     * stack.
     */
    private fun launchActivity(targetClass: Class<*>, whichSignFlow: Int) {
        val signIntent = Intent(this@FrontActivity, targetClass)
        signIntent.putExtra("extra", whichSignFlow)
        startActivity(signIntent)
    }

}
