/*
 * Each edit is a cloud request built from the Station JSON handed in by the starting screen, with
 * a Bearer token read from shared preferences. Replies come back on the main thread, and every
 * request goes into one CompositeDisposable that onDestroy clears. A rename is sent when the
 * keyboard's Done is pressed, or when the user leaves with a changed name; stationName then tracks
 * the last saved name, so the same name is not sent twice. Removal asks for confirmation, then
 * unassigns the Station and returns to the main screen. One WaitingDialog is shown during each
 * request.
 */
package com.norterix.tracmo.Station.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.Station.services.StationUnassignService
import com.norterix.tracmo.Station.services.UpdateStationNameService
import com.norterix.tracmo.Station.views.IndoorEditFragment
import com.norterix.tracmo.Station.views.StationBottomFragment
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.activity.MainActivity
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.T4Id
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.data.T4Name
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Edit screen for one Station, started with the Station as JSON in the StationKeys.t4Info extra
 * (StationActivity, StationDisplayActivity): its photo (StationBottomFragment), its name, its Wi-Fi
 * (StationWifiActivity for an existing Station), its indoor map (IndoorEditFragment), its
 * information (StationInfoActivity), and removing it from the account.
 */
class StationEditActivity : LocaleBaseActivity() {

    private val logTag = StationEditActivity::class.java.simpleName
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val rlEditPhoto by lazy { findViewById<RelativeLayout>(ViewIds.rlEditPhoto) }
    private val ivStationEditPic by lazy { findViewById<ImageView>(ViewIds.ivStationEditPic) }
    private val etStationName by lazy { findViewById<EditText>(ViewIds.etStationName) }
    private val btnStationWifi by lazy { findViewById<Button>(ViewIds.btnStationWifi) }
    private val btnIndoor by lazy { findViewById<Button>(ViewIds.btnIndoor) }
    private val btnStationInfo by lazy { findViewById<Button>(ViewIds.btnStationInfo) }
    private val btnDeactivate by lazy { findViewById<Button>(ViewIds.btnDeactivate) }

    /**
     * Holds the rename and remove requests; clearing it in onDestroy stops their callbacks from
     * running once the screen is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * One waiting dialog for both requests. UiUtils.showProgress gets it and returns the dialog to
     * keep here, and dismissProgress takes it back.
     */
    private var progress: WaitingDialog? = null

    /**
     * The extra is required: if the starting screen leaves it out, the !! throws on first use,
     * which is in onCreate. The same text is passed on unchanged to the photo sheet and to the
     * Wi-Fi and information screens.
     */
    private val stationJson: String by lazy { intent.getStringExtra(StationKeys.t4Info)!! }
    /**
     * Parsed once, on first use; T4_ID, t4Name and photo are the fields read here.
     */
    private val stationInfo: T4Info by lazy { Gson().fromJson(stationJson, T4Info::class.java) }
    /**
     * The last name known to be saved: the parsed t4Name at first, then each name the server
     * accepts. isNameChanged compares against it, and the removal message shows it.
     */
    private var stationName = ""

    /**
     * Read again on every request, so a token stored after the screen opened is still used.
     */
    private val token: String
        get() = "Bearer " + getSharedPreferences("TCLOUD_SP", MODE_PRIVATE).getString("access_token", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_edit)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Circle-cropped, with the Station icon shown until the photo has loaded.
        Glide.with(this)
            .load(stationInfo.photo)
            .apply(RequestOptions.circleCropTransform())
            .apply(RequestOptions().placeholder(R.drawable.icon_station))
            .into(ivStationEditPic)
        rlEditPhoto.setOnClickListener {
            // Hosted here, the sheet sets the Station's photo.
            StationBottomFragment().apply {
                // The sheet gets the same Station JSON, which tells it which Station to change.
                arguments = Bundle().apply { putString(StationKeys.t4Info, stationJson) }
            }.show(supportFragmentManager, StationBottomFragment::class.java.simpleName)
        }

        stationName = stationInfo.t4Name
        etStationName.setText(stationName)
        // Returning false leaves the action unconsumed, so the keyboard's own Done handling still
        // runs after the rename starts.
        etStationName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) rename()
            false
        }

        btnStationWifi.setOnClickListener {
            // With isExistingT4 true, the Wi-Fi flow ends in WifiMapFragment with a location
            // update for this Station instead of binding a new one.
            Intent(this, StationWifiActivity::class.java)
                .putExtra(StationKeys.isExistingT4, true)
                .putExtra(StationKeys.t4Info, stationJson)
                .also { startActivity(it) }
        }
        btnIndoor.setOnClickListener {
            IndoorEditFragment().show(supportFragmentManager, IndoorEditFragment::class.java.simpleName)
        }
        // The string resource is formatted with the product word "Station"; the remove button and
        // its dialog title do the same.
        btnStationInfo.text = getString(R.string.station_info, "Station")
        btnStationInfo.setOnClickListener {
            Intent(this, StationInfoActivity::class.java)
                .putExtra(StationKeys.t4Info, stationJson)
                .also { startActivity(it) }
        }
        btnDeactivate.text = getString(R.string.station_remove, "Station")
        btnDeactivate.setOnClickListener { confirmRemove() }
    }

    override fun onDestroy() {
        // Disposing the pending requests first means their onSuccess and onError, which touch
        // views and dialogs, do not run after this point.
        disposables.clear()
        UiUtils.dismissProgress(progress, this)
        super.onDestroy()
    }

    /** A changed name is saved before the screen closes. */
    override fun onBackPressed() {
        // If the rename fails, the callback is not called, so the screen stays open with the
        // failure message and the typed name.
        if (isNameChanged()) rename { super.onBackPressed() } else super.onBackPressed()
    }

    private fun isNameChanged(): Boolean {
        val name = etStationName.text.toString().trim()
        // Trimmed text that is empty, or equal to the saved name, counts as no change. Clearing
        // the field keeps the old name, and " Home " against a saved "Home" sends nothing.
        return name.isNotEmpty() && name != stationName
    }

    private fun rename(then: () -> Unit = {}) {
        // The check is repeated here because the Done key calls rename directly, without checking
        // first.
        if (!isNameChanged()) return
        val name = etStationName.text.toString().trim()
        progress = UiUtils.showProgress(progress, this)
        // singleOrError turns the service's stream into one reply: a stream with no item, or more
        // than one, ends in onError and is shown through failed. The call runs on the io
        // scheduler, and its results come back on the main thread.
        disposables.add(RetrofitClient.retrofit.create(UpdateStationNameService::class.java)
            .updateStationNameWithRx(token, ApiConstants.apiVersion, T4Name(stationInfo.T4_ID, name))
            .singleOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { failed(it.toString()) },
                onSuccess = {
                    Log.i(logTag, it.toString())
                    UiUtils.dismissProgress(progress, this)
                    if (it.code == 200) {
                        // Recorded only after a 200 reply, so a back press after this closes the
                        // screen without sending a second request.
                        stationName = name
                        StationUtil.fetchStationMain(applicationContext)
                        then()
                    } else {
                        // Any other code shows the server's info text, and the callback is not
                        // called.
                        failed(it)
                    }
                }))
    }

    private fun confirmRemove() {
        MessageDialog(this).apply {
            setTitle(getString(R.string.station_remove, "Station"))
            setMessage(getString(R.string.station_remove_confirm, stationName))
            // The confirmation dialog is dismissed before remove starts, so only the waiting
            // dialog stays on screen.
            setPositiveButton(R.string.remove, MessageDialog.PositiveClickListener { dialog ->
                dialog.dismiss()
                remove()
            })
            setNegativeButton(R.string.cancel, MessageDialog.NegativeClickListener { dialog -> dialog.dismiss() })
            show()
        }
    }

    private fun remove() {
        progress = UiUtils.showProgress(progress, this)
        // Same request pattern as rename: one reply, sent on io, handled on the main thread, with
        // errors going through failed.
        disposables.add(RetrofitClient.retrofit.create(StationUnassignService::class.java)
            .unAssignStationWithRx(token, ApiConstants.apiVersion, T4Id(stationInfo.T4_ID))
            .singleOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { failed(it.toString()) },
                onSuccess = {
                    Log.i(logTag, it.toString())
                    UiUtils.dismissProgress(progress, this)
                    if (it.code == 200) {
                        StationUtil.fetchStationMain(applicationContext)
                        // The Station's screens showed it: back to the main screen, as they go back.
                        Intent(this, MainActivity::class.java).apply {
                            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the
                            // front, finishes the screens above it, and hands it this intent
                            // instead of creating a new instance. Assigning flags replaces any
                            // earlier flags, and SINGLE_TOP is then added to them.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }.also { startActivity(it) }
                        // Also finished here directly, for the case where MainActivity was not
                        // below it in the task and CLEAR_TOP removed nothing.
                        finish()
                    } else {
                        failed(it)
                    }
                }))
    }

    /**
     * A failed ServerResponse shows its info text, which may be null.
     */
    private fun failed(response: ServerResponse) = failed(response.info)

    private fun failed(message: String?) {
        Log.e(logTag, "Station edit failed: $message")
        // Needed on the onError path, which reaches here without the dismiss that onSuccess does.
        UiUtils.dismissProgress(progress, this)
        UiUtils.showMessage(this, getString(R.string.failed), message)
    }
}
