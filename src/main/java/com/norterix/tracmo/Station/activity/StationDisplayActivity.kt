/*
 * Shows a station's T4 devices in a horizontal ViewPager2 strip and a bottom-tab fragment area for
 * the selected device. Every onResume refreshes the view model and observes getAllT4Info. Each
 * emission rebuilds allT4List as ShowT4VO wrappers, installs a new T4ListAdapter and selects index
 * 0. Selecting a device, by tapping a card or scrolling the pager, marks only that wrapper visible
 * and stores selectedIndex. It then clicks the G3 tab, which replaces the fragment in clFragments
 * and passes the index as an argument. The edit button reads the same selectedIndex to send the
 * selected T4Info as JSON to StationEditActivity.
 */
package com.norterix.tracmo.Station.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.viewModel.StationDisplayViewModel
import com.norterix.tracmo.Station.views.DisplayG3Fragment
import com.norterix.tracmo.Station.views.IndoorMapFragment
import com.norterix.tracmo.Station.views.InfoFragment
import com.norterix.tracmo.Station.views.MapFragment
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.activity.MainActivity
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog

class StationDisplayActivity : LocaleBaseActivity() {

    private val simpleName: String = StationDisplayActivity::class.java.simpleName
    private lateinit var viewModel: StationDisplayViewModel
    /**
     * The same list object is given to the adapter, so selectT4Position can flip isVisible in
     * place and only needs notifyDataSetChanged to redraw.
     */
    private lateinit var allT4List: MutableList<ShowT4VO>
    private lateinit var myAdapter: T4ListAdapter
    /**
     * Null until a non-empty list arrives, or after an empty one; while null, the edit button and
     * tab switching do nothing.
     */
    private var selectedIndex: Int? = null
    /**
     * Kept with t4Dialog so the next loadT4List can detach the previous observer and dismiss the
     * previous progress dialog before starting over.
     */
    private var t4LiveData: LiveData<*>? = null
    private var t4Dialog: WaitingDialog? = null
    private val cbG3s by lazy { findViewById<CheckBox>(ViewIds.cbG3s) }
    private val cbIndoorMap by lazy { findViewById<CheckBox>(ViewIds.cbIndoorMap) }
    private val cbMap by lazy { findViewById<CheckBox>(ViewIds.cbMap) }
    private val cbT4Info by lazy { findViewById<CheckBox>(ViewIds.cbT4Info) }
    private val divider_underRv by lazy { findViewById<View>(ViewIds.divider_underRv) }
    private val ivStationEdit by lazy { findViewById<ImageView>(ViewIds.ivStationEdit) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val tvStationTitle by lazy { findViewById<TextView>(ViewIds.tvStationTitle) }
    private val vpT4List by lazy { findViewById<ViewPager2>(ViewIds.vpT4List) }
    private val View.ivT4Photo get() = findViewById<ImageView>(ViewIds.ivT4Photo)
    private val View.ivT4Status get() = findViewById<ImageView>(ViewIds.ivT4Status)
    private val View.tvT4Name get() = findViewById<TextView>(ViewIds.tvT4Name)

    /**
     * isVisible flags the single selected device; it starts false, so a freshly built list has no
     * selection until selectT4Position runs.
     */
    data class ShowT4VO(val oneT4Info: T4Info,
                        var isVisible:Boolean = false)

    inner class T4ListAdapter(private val allT4List: List<ShowT4VO>) :
        RecyclerView.Adapter<StationDisplayActivity.T4ListAdapter.T4ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T4ViewHolder {
            return T4ViewHolder(parent)
        }

        override fun onBindViewHolder(holder: T4ViewHolder, position: Int) {
            with(holder.itemView) {
                val t4Entity = allT4List[position].oneT4Info
                val isVisible = allT4List[position].isVisible
                val thumbnailRequest = Glide
                    .with(this@StationDisplayActivity)
                    .load(t4Entity.photo)
                thumbnailRequest.apply(RequestOptions.circleCropTransform())
                thumbnailRequest.apply(
                    RequestOptions()
                        .placeholder(R.drawable.icon_station)
                )
                thumbnailRequest.into(ivT4Photo)
                tvT4Name.text = t4Entity.t4Name
                // Tapping a card scrolls the pager to it, marks it selected and reopens the G3 tab
                // for it.
                setOnClickListener {
                    vpT4List.setCurrentItem(position, true)
                    selectT4Position(position)
                    selectTab(position)
                }

                // Both styles use the same item layout: the selected card is fully opaque with
                // status and name shown, others are at 20% alpha with only the photo shown.
                if (isVisible) applySelectedStyle(t4Entity, this) else applyDimmedStyle(t4Entity, this)
            }
        }

        override fun getItemCount(): Int {
            return allT4List.size
        }

        private fun applySelectedStyle(t4Info: T4Info, view: View?) {
            view?.run {
                alpha = 1f
                ivT4Photo.visibility = View.VISIBLE
                ivT4Status.visibility = View.VISIBLE
                tvT4Name.visibility = View.VISIBLE
                updateStatusIndicator(t4Info, this)
            }
        }
        private fun applyDimmedStyle(t4Info: T4Info, view: View?) {
            view?.run {
                alpha = 0.2f
                ivT4Photo.visibility = View.VISIBLE
                ivT4Status.visibility = View.INVISIBLE
                tvT4Name.visibility = View.INVISIBLE
                updateStatusIndicator(t4Info, this)
            }
        }

        // 15500 * 60 = 930,000 ms, compared against millisecond timestamps.
        private val staleThresholdMillis = 15500L * 60
        private fun updateStatusIndicator(t4Info: T4Info, view: View) {
            // lastSeenTime is scaled by 1000 before the comparison. A device last seen 900,000 ms
            // ago counts as online (900,000 < 930,000), and one seen 1,000,000 ms ago does not;
            // the result drives the status icon's selected drawable state.
            val lastSeen = t4Info.lastSeenTime * 1000
            val isOnline = lastSeen > System.currentTimeMillis() - staleThresholdMillis
            view.findViewById<ImageView>(R.id.ivT4Status).isSelected = isOnline
        }

        inner class T4ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_t4, parent, false)
        )
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the
     * front and clears the activities above it, instead of creating a new instance; super then
     * finishes this activity.
     */
    override fun onBackPressed() {
        Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }.also { startActivity(it)}
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_display)
        // Scoped to this activity, so the same view model survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(StationDisplayViewModel::class.java)
        initToolbar()
        initTabs()
        initPager()
    }

    /**
     * Reloading on every resume means data changed in StationEditActivity shows when the user
     * comes back.
     */
    override fun onResume() {
        super.onResume()
        viewModel.renewData()
        loadT4List()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val stationName = "Station"
        tvStationTitle.text = stationName
        // Ignored when nothing is selected; otherwise the selected device's T4Info goes to the
        // editor as JSON.
        ivStationEdit.setOnClickListener {
            selectedIndex?.let { index ->
                Intent(this, StationEditActivity::class.java)
                    .apply{putExtra(StationKeys.t4Info, Gson().toJson(allT4List[index].oneT4Info))}
                    .also{startActivity(it)}
            }

        }
    }

    private fun initTabs() {
        // The three arrays are aligned by index: button i uses icon i, over icon i and branch i of
        // the when below.
        val bottomBtns = arrayOf(cbG3s, cbMap, cbIndoorMap, cbT4Info)
        val bottomIcons = arrayOf(R.drawable.btn_station_listview, R.drawable.btn_station_mapview,
            R.drawable.btn_station_indoorview, R.drawable.btn_station_info)
        val bottomOverIcons = arrayOf(R.drawable.btn_station_listview_over, R.drawable.btn_station_mapview_over,
            R.drawable.btn_station_indoorview_over, R.drawable.btn_station_info_over)

        for (index in 0..3) {
            bottomBtns[index].setOnClickListener {
                // Exactly one tab ends up checked with its "over" drawable; the rest are unchecked
                // with their normal drawable.
                bottomBtns.forEachIndexed { innerIndex, bottomTab ->
                    if (innerIndex == index) {
                        bottomTab.isChecked = true
                        bottomTab.foreground = getDrawable(bottomOverIcons[innerIndex])
                    } else {
                        bottomTab.isChecked = false
                        bottomTab.foreground = getDrawable(bottomIcons[innerIndex])
                    }
                }

                // The map and indoor-map tabs hide the divider under the pager; the list and info
                // tabs show it.
                when (index) {
                    0 -> showFragmentWithDivider(DisplayG3Fragment())
                    1 -> showFragmentWithDivider(MapFragment(), false)
                    2 -> showFragmentWithDivider(IndoorMapFragment(), false)
                    3 -> showFragmentWithDivider(InfoFragment())
                }
            }
        }
    }

    private fun initPager() {
        // Child 0 of a ViewPager2 is its internal RecyclerView; padding it with clipToPadding off
        // lets neighbouring cards show at the sides.
        vpT4List.offscreenPageLimit = 1
        (vpT4List.getChildAt(0) as RecyclerView).apply {
            val offsetPx = resources.getDimensionPixelOffset(R.dimen.offset)
            setPadding(offsetPx, 0, offsetPx, 0)
            clipToPadding = false
        }

        vpT4List.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // This fires repeatedly while a drag is in progress, and each call reselects the
            // reported position and reopens the G3 tab.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                selectT4Position(position)
                selectTab(position)
            }
        })
    }

    // load the T4 list and populate the bottom view pager
    private fun loadT4List() {
        // The progress dialog is shown before observing and dismissed by this observer on its
        // first emission.
        WaitingDialog(this, R.style.ProgressDialogTheme, false).let { dialog ->
            UiUtils.showProgress(dialog, this)
            t4LiveData?.removeObservers(this)
            t4Dialog?.dismiss()
            t4Dialog = dialog
            t4LiveData = viewModel.getAllT4Info()
            viewModel.getAllT4Info().observe(this, Observer {
                allT4List = mutableListOf()
                // Each emission replaces the list and adapter, so earlier selection state is
                // discarded and index 0 is selected again.
                it.forEach { t4Info -> allT4List.add(ShowT4VO(t4Info)) }

                myAdapter = T4ListAdapter(allT4List).also { adapter -> vpT4List.adapter = adapter }
                if (it.isNotEmpty()) {
                    selectT4Position(0)
                    selectTab(0)
                } else {
                    selectedIndex = null
                }
                dialog.dismiss()
            })
        }
    }


    // update visibility
    private fun selectT4Position(index: Int) {
        // Needs allT4List and myAdapter already assigned by the observer in loadT4List, and index
        // must be within the list, or the access throws.
        allT4List.forEach {
            it.isVisible = false
        }
        allT4List[index].isVisible = true
        myAdapter.notifyDataSetChanged()
    }

    private fun selectTab(index: Int) {
        selectedIndex = index
        // performClick runs the tab listener for index 0, so every selection checks cbG3s and
        // shows a new DisplayG3Fragment for the new selectedIndex.
        cbG3s.performClick()
    }

    private fun showFragmentWithDivider(fragment: Fragment, isVisible: Boolean = true) {
        // Does nothing, including the divider change, when no device is selected.
        selectedIndex?.let { index ->
            Bundle().apply{putInt(StationKeys.selectedT4, index)}.also{replaceFragment(fragment, it)}

            if (isVisible) divider_underRv.visibility = View.VISIBLE else divider_underRv.visibility = View.INVISIBLE
        }
    }


    private fun replaceFragment(fragment: Fragment, bundle: Bundle) {
        supportFragmentManager.beginTransaction().run {
            // The class simple name is used as the fragment tag; replace removes whatever fragment
            // currently sits in clFragments.
            val fragmentManager = fragment.javaClass.simpleName
            fragment.arguments = bundle
            replace(R.id.clFragments, fragment, fragmentManager)
            commit()
        }
    }


}
