/*
 * Shows a list of M1 items loaded through M1Presenter, with a hint, pull-to-refresh and a
 * scan-nearby button that both reload it. onCreate leaves early when the "extra" string is missing
 * or TracMoApp.gridAdapter is null. Otherwise, for modes outside a skip list, it checks activation
 * through CloudClient2 behind a progress dialog. The cloudClient field links this to onNewIntent,
 * which runs authenticate and then discovery only when activateXim has created that client.
 */
package com.norterix.tracmo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.cloud.CloudClient2
import com.norterix.tracmo.ui.M1Presenter
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog
import com.norterix.tracmo.util.TracMoUtils

class M1Activity : LocaleBaseActivity() {

    private var activityContext: Context? = null
    val tag = ChooseTracActivity::class.java.simpleName
    private var loadingDialog: WaitingDialog? = null
    private var cloudClient: CloudClient2? = null
    private lateinit var mode: M1Presenter
    private var hintLayout: ConstraintLayout? = null
    private var extraMode: String? = null

    /**
     * Wraps the base context with localizedContext before super, so resources resolve in the
     * chosen locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleBaseActivity.localizedContext(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_m1)

        activityContext = this
        extraMode = intent.getStringExtra("extra")
        // onBackPressed does not leave onCreate, so return right after it when "extra" is
        // missing.
        if (extraMode == null) {
            onBackPressed()
            return
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // This check runs after the toolbar listener is set, and the rest of the screen is only
        // built when gridAdapter is non-null.
        if (TracMoApp.gridAdapter == null) {
            finish()
            return
        }

        hintLayout = findViewById(R.id.clM1Hint)
        val xim = findViewById<RelativeLayout>(R.id.rl_xim)
        // The hint is made visible right after this call, and the activation callback also sets it
        // visible when it returns.
        activateXim()
        hintLayout!!.visibility = View.VISIBLE
        xim.visibility = View.VISIBLE

        setupRecycler()
        setupHint()
        setupScanButton()
    }

    private fun activateXim() {
        // these modes skip the cloud activation check
        if (extraMode == "silent-mode" || extraMode == "scene-mode" || extraMode == "M1-mode" || extraMode == "webhook-mode") {
            return
        }

        // With no network, an error message is shown and cloudClient stays null, so later new
        // intents skip the cloud chain.
        if (!TracMoUtils.isNetworkAvailable(activityContext)) {
            UiUtils.showMessage(activityContext, 0, R.string.caution_c_internal_error)
            return
        }
        cloudClient = CloudClient2(this, this, extraMode)
        loadingDialog = UiUtils.showProgress(loadingDialog, this)
        cloudClient!!.isActivated(object : CloudClient2.Callback2 {
            override fun onResult(result: Boolean?, msg: String?) {
                // A null result is logged as is before the progress dialog is dismissed.
                TracMoUtils.logInfo(tag, "xim isActivated: $result")
                UiUtils.dismissProgress(loadingDialog, activityContext)
                hintLayout!!.visibility = View.VISIBLE
            }

        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        TracMoUtils.logInfo(tag, "onNewIntent")
        setIntent(intent)
        // cloudClient is null for skipped modes or when there was no network, so in those cases a
        // new intent only replaces the stored intent.
        if (cloudClient == null) return
        loadingDialog = UiUtils.showProgress(loadingDialog, activityContext)
        cloudClient!!.authenticate(object : CloudClient2.Callback2 {
            override fun onResult(result: Boolean?, msg: String?) {
                // Only null counts as failure, so a false result still goes on to discovery. Both
                // branches dismiss the progress dialog, so it never stays on screen.
                if (result != null) {
                    cloudClient!!.discovery(object : CloudClient2.Callback2 {
                        override fun onResult(result: Boolean?, msg: String?) {
                            UiUtils.dismissProgress(loadingDialog, activityContext)
                        }
                    })
                } else {
                    UiUtils.dismissProgress(loadingDialog, activityContext)
                }
            }

        })
    }

    private fun setupHint() {
        val m1Hint = findViewById<TextView>(R.id.tvM1Hint)
        val appName = getString(R.string.app_name)
        m1Hint.text = getString(R.string.m1_page_hint, appName, "Station")
    }

    private fun setupRecycler() {
        val recycler: RecyclerView = findViewById(R.id.recyclerView)
        val animationView = findViewById<View>(R.id.animation_view)
        val textModel = findViewById<TextView>(R.id.txt_no_m1)

        mode = M1Presenter(this, recycler, animationView, textModel)

        val pullToRefresh = findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        pullToRefresh.setOnRefreshListener {
            // Loads with tid "0" and true, then clears the refreshing spinner at once instead of
            // waiting for the load to end.
            if (pullToRefresh.isRefreshing) {
                val tid = "0"
                mode.loadM1(tid, true)
                pullToRefresh.isRefreshing = false
            }
        }
    }

    private fun setupScanButton() {
        val button = findViewById<Button>(R.id.btnScanNear)
        // Makes the same load call as pull-to-refresh, plus an analytics event with an empty
        // bundle.
        button.setOnClickListener {
            val tid = "0"
            mode.loadM1(tid, true)

            val bundle = Bundle()
            TracMoApp.analytics.logEvent("m1_scan_nearby", bundle)
        }
    }
}
