/*
 * Shows the user's cloud notifications as a paged list where a tap opens a map or a link and rows
 * can be deleted by selection or all at once. onCreate wires a FastAdapter over itemAdapter, reads
 * the unread count from the grid item named in the launching intent, then loads the first page.
 * parseNotifications appends each page and keeps nextPageUrl, which the scroll listener uses to
 * fetch the next one. Delete mode is state shared by the menu item, the btDeleteAll button and
 * selectExtension.isSelectable, and the handlers switch all three together. Two broadcast
 * receivers reload the list or drop the selected rows.
 */
package com.norterix.tracmo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.ISelectionListener
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.helpers.ActionModeHelper
import com.mikepenz.fastadapter.helpers.UndoHelper
import com.mikepenz.fastadapter.select.SelectExtension
import com.mikepenz.fastadapter.select.getSelectExtension
import com.mikepenz.itemanimators.SlideDownAlphaAnimator
import com.mikepenz.materialize.MaterializeBuilder
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Object.DeviceInfo
import com.norterix.tracmo.Object.TObject
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.notification.NotificationItem
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.util.ValueBinder
import com.norterix.tracmo.valueObjects.DeleteNotificationVO
import com.norterix.tracmo.valueObjects.NotificationVO
import com.norterix.tracmo.viewModel.NotificationViewModel

class NotificationActivity : LocaleBaseActivity() {

    /**
     * Loading indicator, shown before each first-page request and hidden in its callback whatever
     * the outcome.
     */
    private val viewLoading: View by lazy {
        this.findViewById<View>(R.id.animation_view)
    }
    /**
     * Created once per activity through ViewModelProviders; it receives the delete-all and
     * delete-selected requests.
     */
    private val notificationViewModel: NotificationViewModel by lazy {
        ViewModelProviders.of(this).get(NotificationViewModel::class.java)
    }
    /**
     * Set by readPosition and consumed by parseNotifications: the first unreadCount rows parsed
     * are marked unread. For example, 3 with a first page of 10 marks rows 0 to 2 and leaves the
     * counter at 0, so all later pages show as read.
     */
    private var unreadCount: Int = 0
    /**
     * Link to the next page from the last response; null means there is no page to fetch or one is
     * already being fetched.
     */
    private var nextPageUrl: String? = null

    /**
     * Assigned in onCreate before any listener that reads it can fire.
     */
    private lateinit var mFastAdapter: FastAdapter<NotificationItem>
    val itemAdapter = ItemAdapter<NotificationItem>()

    private lateinit var mActionModeHelper: ActionModeHelper<NotificationItem>
    private lateinit var selectExtension: SelectExtension<NotificationItem>

    private lateinit var myRefreshReceiver: BroadcastReceiver
    private lateinit var myDelReceiver: BroadcastReceiver


    /**
     * Also sets up navigation: in delete mode the first press clears the selection and the next
     * press leaves delete mode; outside delete mode it goes back.
     */
    private fun setupToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tv = findViewById<TextView>(ViewIds.toolbar_title)
        tv.text = getString(R.string.notifications)
        toolbar.inflateMenu(R.menu.notification_act_menu)
        toolbar.setNavigationOnClickListener {
            val btDeleteAll = findViewById<Button>(ViewIds.btDeleteAll)
            if (btDeleteAll.visibility == View.VISIBLE) {
                // With rows selected, only the selection is dropped and the button label goes back
                // to "delete all".
                if (selectExtension.selections.size > 0) {
                    selectExtension.deselect()
                    findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
                } else {
                    // Leaves delete mode by undoing all three changes that optionSelectDelete
                    // made, so later taps open entries again.
                    findViewById<View>(R.id.optionSelectDelete).visibility = View.VISIBLE
                    findViewById<Button>(ViewIds.btDeleteAll).visibility = View.GONE
                    findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
                    mFastAdapter.getSelectExtension().isSelectable = false

                }
            } else onBackPressed()
        }
        // Returning false for other ids leaves them unhandled by this listener.
        toolbar.setOnMenuItemClickListener {
            Log.i(TAG, it.itemId.toString())
            when (it.itemId) {
                R.id.optionSelectDelete -> {
                    // Delete mode is entered only while mFastAdapter.itemCount is positive. The
                    // item still counts as handled either way.
                    if (mFastAdapter.itemCount > 0) {
                        findViewById<View>(R.id.optionSelectDelete).visibility = View.GONE
                        findViewById<Button>(ViewIds.btDeleteAll).visibility = View.VISIBLE
                        findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
                        mFastAdapter.getSelectExtension().isSelectable = true
                    }
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * Runs from onCreate before loadNotifications, so unreadCount is ready when the first page is
     * parsed.
     */
    private fun readPosition() {
        if (TracMoApp.gridAdapter == null) {
            finish()
            return
        }
        // 1000 is the default when the extra is missing, and that case closes the activity.
        val position = intent.getIntExtra("position", 1000)
        Log.i(TAG, position.toString())
        if (position != 1000) {
            val to = TracMoApp.gridAdapter.getItem(position)
            Log.i(TAG, (to as TObject).toString())
            // Takes the grid object's unread number, then zeroes it and the stored
            // "notification_num" value, so the badge clears once the list is opened.
            unreadCount = to.number
            to.number = 0

            val preferences = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
            preferences.edit().putInt("notification_num", 0).apply()
        } else {
            finish()
        }
    }

    private fun registerReceivers() {
        // Restarts the list from the first page; parseNotifications then stores a fresh
        // nextPageUrl.
        myRefreshReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                itemAdapter.clear()
                // Tells the RecyclerView about the now-empty adapter before the reload arrives.
                mFastAdapter.notifyAdapterItemRangeChanged(0, mFastAdapter.itemCount)
                viewLoading.visibility = View.VISIBLE
                TracMoApp.getInstance().cloudService.getUserNotifications(10) { success, response ->
                    viewLoading.visibility = View.GONE
                    // A null success flag throws here; on failure the list stays empty.
                    if (success!!) {
                        Log.i(TAG, response.toString())
                        parseNotifications(response, itemAdapter)
                    }
                }
            }
        }
        // Removes the selected rows from the adapter only and resets the button label for a list
        // with nothing selected.
        myDelReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                selectExtension.deleteAllSelectedItems()
                findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
            }
        }
        // Both receivers must stay paired with the unregister calls in onDestroy.
        // From Android 14 a receiver registered here must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myRefreshReceiver, IntentFilter(StationKeys.broadcastRefreshNotification), Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(myDelReceiver, IntentFilter(StationKeys.broadcastDelNotification), Context.RECEIVER_NOT_EXPORTED)
        } else {
        registerReceiver(myRefreshReceiver, IntentFilter(StationKeys.broadcastRefreshNotification))
        registerReceiver(myDelReceiver, IntentFilter(StationKeys.broadcastDelNotification))
        }
    }


    /**
     * Steps run in this order because the select extension and mActionModeHelper must exist before
     * clicks arrive, and readPosition must set unreadCount before the first page is parsed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setupToolbar()


        val builder = MaterializeBuilder()
        builder.withActivity(this)
        builder.build()
        // create the FastAdapter
        mFastAdapter = FastAdapter.with(itemAdapter)

        // Stable ids let the adapter keep selections and animations tied to items rather than
        // positions.
        mFastAdapter.setHasStableIds(true)
        selectExtension = mFastAdapter.getSelectExtension()
        // Selection starts off and is turned on only by the optionSelectDelete menu item.
        selectExtension.isSelectable = false
        selectExtension.multiSelect = true
        selectExtension.selectOnLongClick = false
        // Each selection change also redraws the row, so its checked state shows at once.
        selectExtension.selectWithItemUpdate = true
        selectExtension.selectionListener = object : ISelectionListener<NotificationItem> {
            override fun onSelectionChanged(item: NotificationItem, selected: Boolean) {
                Log.i(TAG, "SelectedCount: " + selectExtension.selections.size + " ItemsCount: " + selectExtension.selectedItems.size)
            }
        }
        // ActionModeHelper.onClick returns null when it does not take the click; false then lets
        // onClickListener run.
        mFastAdapter.onPreClickListener = { _, _, item, _ ->
            //handle selections
            mActionModeHelper.onClick(item) ?: false
        }
        // Returns false in both branches, so the select extension still toggles the row in delete
        // mode.
        mFastAdapter.onClickListener = { v, adapter, item, position ->
            //handle selections
            if (mFastAdapter.getSelectExtension().isSelectable) {
                // In delete mode the button reads "delete" while any row is selected and "delete
                // all" otherwise.
                if (findViewById<View>(R.id.optionSelectDelete).visibility == View.GONE) {
                    if (selectExtension.selections.size > 0) {
                        findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete)
                    } else {
                        findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
                    }
                }
            } else {
                // Outside delete mode a tap must not leave the row marked, so the flag is cleared
                // and that position redrawn.
                if (v != null) {
                    item.isSelected = false
                    adapter.fastAdapter?.let { it.notifyAdapterItemChanged(position) }
                }

                val toolbar = findViewById<View>(ViewIds.toolbar)
                // The toolbar is hidden only during the action mode (onDestroyActionMode shows it
                // again), so taps then do nothing here.
                if (toolbar.visibility != View.GONE)
                    // Rows with a latitude open the map. The notification's fields are copied into
                    // DeviceInfo slots whose names differ: createdTime to updatedAt, photo to
                    // version, latitude to region, longitude to status, message to model, subject
                    // to name and externalLink to label.
                    if (item.notification!!.latitude != null) {
                        val to = DeviceInfo()
                        to.type = item.notification.type
                        to.updatedAt = item.notification.createdTime
                        to.version = item.notification.photo
                        to.region = item.notification.latitude
                        to.status = item.notification.longitude
                        to.model = item.notification.message
                        to.name = item.notification.subject
                        to.setEnabled(item.isSelected)
                        to.label = item.notification.externalLink
                        openMap(to)
                    } else if (item.notification.externalLink != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.notification.externalLink))
                        startActivity(intent)
                    }
            }
            false
        }


        val listener = object : UndoHelper.UndoListener<NotificationItem> {
            override fun commitRemove(positions: Set<Int>, removed: ArrayList<FastAdapter.RelativeInfo<NotificationItem>>) {}
        }
        UndoHelper<NotificationItem>(mFastAdapter, listener)

        // Always consumes the long click; it only refreshes the button label while in delete mode.
        mFastAdapter.onLongClickListener = { _, _, _, _ ->
            if (findViewById<View>(R.id.optionSelectDelete).visibility == View.GONE) {
                if (selectExtension.selections.size > 0) {
                    findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete)
                } else {
                    findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
                }
            }
            true
        }
        // Pre-click events are passed to this helper, which uses notification_click_menu for its
        // contextual bar.
        mActionModeHelper = ActionModeHelper(mFastAdapter, R.menu.notification_click_menu, ActionModeCallback())

        findViewById<RecyclerView>(ViewIds.list1).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.list1).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.list1).itemAnimator = SlideDownAlphaAnimator()
        findViewById<RecyclerView>(ViewIds.list1).adapter = mFastAdapter
        // Added before the first load, so paging works as soon as rows exist.
        addScrollListener(itemAdapter)
        readPosition()

        // Hidden again by the loadNotifications callback.
        viewLoading.visibility = View.VISIBLE
        loadNotifications(savedInstanceState, itemAdapter)

        /***** Add Listeners *****/
        findViewById<Button>(ViewIds.btDeleteAll).setOnClickListener(View.OnClickListener {
            // With no selections and a non-empty itemAdapter, the button means "delete all" and
            // asks for confirmation first.
            if (selectExtension.selections.size == 0 && itemAdapter.adapterItemCount > 0) {
                // Confirmation for deleting everything: OK sends deleteAll to the view model and
                // leaves delete mode, and Cancel only closes the dialog.
                val dialog = MessageDialog(this@NotificationActivity)
                dialog.setTitle(R.string.delete_all)
                dialog.setMessage(getString(R.string.delete_all_confirm))
                dialog.setPositiveButton(R.string.ok, MessageDialog.PositiveClickListener { messageDialog ->
                    messageDialog.dismiss()
                    notificationViewModel.deleteAll()
                    findViewById<View>(R.id.optionSelectDelete).visibility = View.VISIBLE
                    findViewById<Button>(ViewIds.btDeleteAll).visibility = View.GONE
                    findViewById<Button>(ViewIds.btDeleteAll).setText(R.string.delete_all)
                })
                dialog.setNegativeButton(R.string.cancel, DismissClickListener)
                dialog.show()
            } else {
                // Ids come from every item in selectExtension.selectedItems. Each item needs a
                // notification, or the !! throws.
                if (selectExtension.selections.size > 0) {
                    val ids = ArrayList<String>()
                    for (item in selectExtension.selectedItems) {
                        ids.add(item.notification!!.id)
                    }
                    // Sends the ids to the view model; the rows stay in the adapter here.
                    val vo = DeleteNotificationVO(ids)
                    notificationViewModel.deleteItems(vo)
                }
            }
        })
        /***** Add Listeners *****/

        registerReceivers()
    }

    /**
     * Without these calls the registrations from registerReceivers would outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(myRefreshReceiver)
        unregisterReceiver(myDelReceiver)
    }

    /**
     * Saves the adapter's selection state; loadNotifications applies it after the first page
     * arrives, so only rows on that page get their selection back.
     */
    override fun onSaveInstanceState(_outState: Bundle) {
        mFastAdapter.saveInstanceState(_outState)
        super.onSaveInstanceState(_outState)
    }

    /**
     * helper method to add the listener for paging and endless scrolling
     */
    private fun addScrollListener(itemAdapter: ItemAdapter<NotificationItem>) {
        // Fetches the next page when the visible rows come close to the end. For example, with 10
        // rows, last visible position 6 and 4 rows on screen, 6 + 4 >= 10 starts a request.
        findViewById<RecyclerView>(ViewIds.list1).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = findViewById<RecyclerView>(ViewIds.list1).layoutManager!! as LinearLayoutManager
                val lastPosition = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount
                val currentVisibleItemCount = layoutManager.childCount
                if (totalItemCount > 0 && lastPosition + currentVisibleItemCount >= totalItemCount && nextPageUrl != null) {
                    val requestedUrl = nextPageUrl
                    // Cleared before sending, so further scroll events do not repeat the
                    // request. parseNotifications sets it again from the response. A failed
                    // request puts the link back, so a later scroll asks for the page again.
                    nextPageUrl = null
                    TracMoApp.getInstance().cloudService.getPathLogNextPaged(requestedUrl) { success, response ->
                        if (success!!) {
                            parseNotifications(response, itemAdapter)
                        } else if (nextPageUrl == null) {
                            nextPageUrl = requestedUrl
                        }
                    }
                }
            }
        })
    }

    /**
     * Fetches the first page, appends it, then reapplies saved adapter state.
     */
    private fun loadNotifications(savedInstanceState: Bundle?, itemAdapter: ItemAdapter<NotificationItem>) {
        TracMoApp.getInstance().cloudService.getUserNotifications(10) { success, response ->
            viewLoading.visibility = View.GONE
            if (success!!) {
                Log.i(TAG, response.toString())
                parseNotifications(response, itemAdapter)
                mFastAdapter.withSavedInstanceState(savedInstanceState)
            }
        }
    }

    /**
     * Parses a page with Gson and appends its rows to the list. If the response has no
     * notifications list, nothing is added and nextPageUrl keeps its value.
     */
    private fun parseNotifications(response: String, itemAdapter: ItemAdapter<NotificationItem>) {
        val items = ArrayList<NotificationItem>()
        val notificationVo = Gson().fromJson(response, NotificationVO::class.java)
        val notifications = notificationVo.notifications
        if (notifications != null) {
            for (vo in notifications) {
                // unread is true while unreadCount is positive, and the counter drops by one per
                // row until it reaches zero.
                val item = NotificationItem(vo, unreadCount > 0)
                items.add(item)
                if (unreadCount > 0)
                    unreadCount--
            }

            // A null link on the last page stops further paging from the scroll listener.
            nextPageUrl = notificationVo.nextPageUrl
            itemAdapter.add(items)
            mFastAdapter.notifyAdapterDataSetChanged()
        }
    }

    //the CAB
    inner class ActionModeCallback : ActionMode.Callback {
        /**
         * Returning true lets the action mode start.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        /**
         * False tells the framework the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        /**
         * Any item in the contextual menu just ends the action mode.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            mode.finish()
            return true
        }

        /**
         * Shows the toolbar again, which turns tap-to-open back on in onClickListener.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            val toolbar = findViewById<View>(ViewIds.toolbar)
            toolbar.visibility = View.VISIBLE
        }
    }

    /**
     * Hands the DeviceInfo to MapNotiActivity as a binder under the "t_object" key instead of as
     * separate extras.
     */
    private fun openMap(to: DeviceInfo) {
        val bundle = Bundle()
        bundle.putBinder("t_object", ValueBinder(to))
        startActivity(Intent(this@NotificationActivity, MapNotiActivity::class.java).putExtras(bundle))
    }

    companion object {

        /**
         * Log tag used by this activity's Log calls.
         */
        val TAG: String = NotificationActivity::class.java.simpleName
    }
}
