/*
 * Shows the five things the user can add (Cubitag, Leaf, Station, M1 and this phone) and sends
 * each tap to its setup flow. onCreate loads the layout, calls StationUtil.fetchStationMain, then
 * sets up the toolbar and the list. setupPortalList fills PortalItemAdapter, and the order of that
 * list is what the adapter's position checks rely on. Taps on the first three rows go through
 * launchIntent, which can stop at a Bluetooth-enable request or a no-internet dialog. M1 needs at
 * least one Station saved in Paper storage. The phone row registers this phone with the cloud
 * service and opens EditActivity once that succeeds.
 */
package com.norterix.tracmo.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.polidea.rxandroidble2.RxBleClient
import com.norterix.tracmo.Object.TObject
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.TracMoApplication
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.bluetooth.TracService
import com.norterix.tracmo.callback.ResultCallback
import com.norterix.tracmo.constant.MainSequenceStore
import com.norterix.tracmo.constant.showErrorDialog
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.valueObjects.PortalItem

import io.paperdb.Paper

class AddPortalActivity : LocaleBaseActivity() {

    /**
     * Resolved on first access, which happens in setupPortalList after onCreate has called
     * setContentView.
     */
    private val rvItems by lazy { findViewById<RecyclerView>(ViewIds.rvItems) }
    /**
     * These extension properties look up the row's child views on every read; nothing is cached in
     * the holder.
     */
    private val View.ivIconImage get() = findViewById<ImageView>(ViewIds.ivIconImage)
    private val View.tvTitle get() = findViewById<TextView>(ViewIds.tvTitle)
    private val View.tvDescription get() = findViewById<TextView>(ViewIds.tvDescription)

    /**
     * Asks the cloud service to mark this phone as trackable, with the progress dialog showing
     * meanwhile. Only when the callback reports success is the phone stored locally and added to
     * the grid.
     */
    private fun registerPhonePortal() {
        val phoneObject = TObject(1, TracMoUtils.getDeviceIdentifier())
        phoneObject.name = TracMoUtils.getDeviceName()

        val progressDialog = UiUtils.showProgress(null, this)
        TracMoApp.getInstance().cloudService.updateDeviceTrackable(true, phoneObject.id, object : ResultCallback {
            override fun onResult(isSuccess: Boolean?, message: String?) {
                // The order on success is: store at main index 0, read the stored entry back,
                // insert it into the grid at 0, save the main UI, send the phone location and push
                // the name to the cloud using the stored entry's id. Only then is the progress
                // dialog closed and EditActivity opened.
                if (isSuccess!!) {
                    TracMoApp.getInstance().dataStore.insertMain(phoneObject, 0, null)
                    val alias = TracMoApp.getInstance().dataStore.queryMain(phoneObject)
                    TracMoApp.gridAdapter.insertItem(0, alias)

                    MainActivity.saveMainUi(this@AddPortalActivity)
                    TracService.getInstance().sendPhoneLocation()
                    TracMoApp.getInstance().cloudService.updateDeviceContent("name", alias!!.id, alias.name, null)

                    UiUtils.dismissProgress(progressDialog, this@AddPortalActivity)
                    val intent = Intent(this@AddPortalActivity, EditActivity::class.java)
                    intent.putExtra("NewlyAddedPhone", true)
                    intent.putExtra("extra", 1)
                    // Position 0 matches the slot used by insertMain and gridAdapter.insertItem
                    // above.
                    intent.putExtra("position", 0)

                    this@AddPortalActivity.startActivity(intent)
                } else {
                    // On failure nothing is stored; the progress dialog closes and the callback's
                    // message is shown as is.
                    UiUtils.dismissProgress(progressDialog, this@AddPortalActivity)
                    UiUtils.showMessage(this@AddPortalActivity, null, message)
                }
            }
        })
    }

    /**
     * Rows are recycled, so a holder hidden for the phone row may later be bound to another
     * position. onBindViewHolder therefore always restores a row before it decides whether to hide
     * it again.
     */
    inner class PortalItemAdapter(private val portalItemList: List<PortalItem>) :
        RecyclerView.Adapter<PortalItemAdapter.PortalItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortalItemHolder =
            PortalItemHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_portal, parent, false)
            )

        override fun onBindViewHolder(holder: PortalItemHolder, position: Int) {
            // Undoes any earlier hideItem on this recycled holder, so only the phone row can end
            // up hidden.
            showItem(holder)
            // hide the phone item if this phone is already added
            if (position == 4) {
                // Index 4 is the fifth entry added in setupPortalList, the phone. Reordering that
                // list without changing this index would hide the wrong row.
                val deviceId = TracMoUtils.getDeviceIdentifier()
                if (MainSequenceStore.hasKey(deviceId, this@AddPortalActivity))
                    hideItem(holder)
            }

            val item = portalItemList[position]
            holder.itemView.run {
                ivIconImage.setImageResource(item.iconPic)
                tvTitle.text = item.title
                // A null desc hides the description.
                if (item.desc != null) {
                    tvDescription.text = item.desc
                    tvDescription.visibility = View.VISIBLE
                } else tvDescription.visibility = View.GONE

                // The branches below are keyed by list position, with the same indices as
                // setupPortalList. The intent always targets the tapped item's activityTo.
                this.setOnClickListener {
                    val intent = Intent(this.context, item.activityTo)
                    when (position) {
                        // The Cubitag and Leaf branches differ only in the logged device_type and
                        // the G3Product extra. Both open AddG3Activity with the same mode and
                        // new-tag flags.
                        0 -> {  // Cubitag
                            val params = Bundle()
                            params.putString("device_type", "G3")
                            TracMoApp.analytics.logEvent("g3_add", params)
                            intent.putExtra("G3Product", "Cubitag")
                            intent.putExtra("G3SelectMode", 3)
                            intent.putExtra("NewAddDeviceTag", true)
                            // Passing true makes launchIntent check Bluetooth and network before
                            // starting the activity.
                            launchIntent(intent, true)
                        }
                        1 -> {  // Leaf
                            val params = Bundle()
                            params.putString("device_type", "G3S")
                            TracMoApp.analytics.logEvent("g3_add", params)
                            intent.putExtra("G3Product", "Leaf")
                            intent.putExtra("G3SelectMode", 3)
                            intent.putExtra("NewAddDeviceTag", true)
                            launchIntent(intent, true)
                        }
                        2 -> {  // Station
                            val params = Bundle()
                            TracMoApp.analytics.logEvent("t4_add", params)
                            intent.putExtra(StationKeys.isExistingT4, false)
                            launchIntent(intent, true)
                        }
                        3 -> {  // M1
                            // Reads the saved Station list and falls back to an empty list. With
                            // no saved Station, an error dialog naming Cubitag and Station is
                            // shown instead of opening M1Activity.
                            val t4List = Paper.book().read(StationKeys.savedT4, ArrayList<Any>())!!
                            if (t4List.size == 0) {
                                showErrorDialog(
                                    context.getString(
                                        R.string.err_msg_require_t4,
                                        "Cubitag",
                                        "Station"
                                    ),
                                    this@AddPortalActivity,
                                    "",
                                    {}
                                )
                            } else {
                                val params = Bundle()
                                TracMoApp.analytics.logEvent("m1_device_add", params)
                                intent.putExtra("extra", "M1-mode")
                                // Passing false starts M1Activity without the Bluetooth and
                                // network checks.
                                launchIntent(intent, false)
                            }
                        }
                        4 -> {  // Phone
                            val params = Bundle()
                            TracMoApp.analytics.logEvent("trackable_phone_add", params)
                            registerPhonePortal()
                        }
                    }
                } // End setOnClickListener

            }
        }

        /**
         * When supportCheck is true, a disabled Bluetooth adapter is handled first: the system
         * enable request starts with request code 2, and the target activity is not started by
         * this call. Next, a missing network shows the no-internet dialog. Otherwise, or whenever
         * supportCheck is false, the intent starts directly.
         */
        private fun launchIntent(intent: Intent, supportCheck: Boolean) {
            if (supportCheck && TracMoApplication.rxBleClient.state == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2)
            } else if (supportCheck && !TracMoUtils.isNetworkAvailable(this@AddPortalActivity)) {
                showErrorDialog(
                    getString(R.string.caution_c_no_internet),
                    this@AddPortalActivity,
                    null,
                    {}
                )

            } else {
                startActivity(intent)
            }
        }

        /**
         * The view is made GONE and its layout size set to 0, so the hidden row takes no space in
         * the list. showItem restores it on the next bind.
         */
        private fun hideItem(portalItemHolder: PortalItemHolder) {
            portalItemHolder.apply {
                itemView.visibility = View.GONE
                // Set the height and width to 0 after hiding
                val param = itemView.layoutParams as RecyclerView.LayoutParams
                param.height = 0
                param.width = 0
                itemView.layoutParams = param
            }
        }

        /**
         * Restores the size captured when the holder was created. If the row was inflated with
         * MATCH_PARENT width, that constant comes back rather than a pixel value.
         */
        private fun showItem(portalItemHolder: PortalItemHolder) {
            portalItemHolder.apply {
                itemView.visibility = View.VISIBLE
                // The cast holds because the row was inflated with the RecyclerView as parent
                // (attachToRoot false), so its layout params come from that parent.
                val param = itemView.layoutParams as RecyclerView.LayoutParams
                param.height = origHeight
                param.width = origWidth
                itemView.layoutParams = param
            }
        }

        override fun getItemCount(): Int = portalItemList.size

        inner class PortalItemHolder(oneItemView: View) : RecyclerView.ViewHolder(oneItemView) {
            /**
             * Captured once at construction, before any hideItem can zero them, so showItem always
             * has the inflated sizes to go back to.
             */
            val origWidth = oneItemView.layoutParams.width
            val origHeight = oneItemView.layoutParams.height
        }
    }

    /**
     * Hides the action bar title and makes the toolbar's navigation icon act as the back button.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

    }

    /**
     * Positions 0 to 4 follow the order below; onBindViewHolder hides the phone row and picks
     * click actions by these indices.
     */
    private fun setupPortalList() {
        // build the portal items data
        val portalItemList = mutableListOf<PortalItem>()
        portalItemList.add(PortalItem(R.drawable.icon_tracmo, "Cubitag", null, AddG3Activity::class.java))
        portalItemList.add(PortalItem(R.drawable.icon_leaf, "Leaf", null, AddG3Activity::class.java))
        portalItemList.add(PortalItem(R.drawable.icon_station, "Station", null, StationWifiActivity::class.java))
        // Only the M1 and phone rows have a description; the first three pass null, so their
        // description view is GONE.
        portalItemList.add(
            PortalItem(
                R.drawable.icon_universal_tracking,
                resources.getString(R.string.m1_activity_title),
                getString(R.string.ada_description, "Station"),
                M1Activity::class.java
            )
        )
        portalItemList.add(
            PortalItem(
                R.drawable.icon_phone,
                TracMoUtils.getDeviceName(),
                getString(R.string.portal_phone_description),
                EditActivity::class.java
            )
        )

        // init the portal list
        val portalList = rvItems
        portalList.apply {
            // Tells the list its own size does not depend on the adapter's contents.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(portalList.context)
            adapter = PortalItemAdapter(portalItemList)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_portal)
        StationUtil.fetchStationMain(this)
        setupToolbar()
        setupPortalList()
    }

}
