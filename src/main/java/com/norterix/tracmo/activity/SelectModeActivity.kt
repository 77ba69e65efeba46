/*
 * Lets the user choose one of three device modes for a device, then opens the setup screen that
 * matches the choice. The activity builds a fixed list of ChangeModeVO entries, preselects the one
 * matching the device's stored mode, and shows them in a RecyclerView through the inner
 * ModeAdapter. The adapter writes the selection straight into those shared entries, and the OK
 * button reads it back to pick a target activity and mode number. A broadcast receiver that is
 * registered in onCreate and released in onDestroy closes the screen when a
 * "BroadcastInstructionResult" action arrives.
 */
package com.norterix.tracmo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.constant.findMainInfo
import com.norterix.tracmo.util.showConfirmDialog
import com.norterix.tracmo.valueObjects.ChangeModeVO
import io.paperdb.Paper

class SelectModeActivity : LocaleBaseActivity() {

    private val tag = SelectModeActivity::class.java.simpleName

    /**
     * Read from the launching intent on first use and passed on unchanged, under "G3Product" for
     * the first mode and "AMSProduct" for the other two.
     */
    private val productName by lazy {
        intent.getStringExtra("IntentProductName")
    }

    /**
     * Null when the intent carries no such extra, which puts initRecyclerView into its
     * default-selection branch and skips updateCurrentMode. The lazy block means the value is
     * logged only once, on first access.
     */
    private val majorMinorId by lazy {
        intent.getStringExtra("G3MajorMinorId").also {
            Log.i(tag, "Id: $it")
        }
    }

    /**
     * Built lazily because getString needs the activity's resources, which are not ready while
     * properties are initialised at construction. List position carries meaning: 0, 1 and 2 match
     * device modes 0, 12 and 11 in updateCurrentMode, initRecyclerView and the OK handler. The
     * second and third entries share one short description, and the first has none.
     */
    private val dataList by lazy {
        mutableListOf<ChangeModeVO>().apply {
            add(ChangeModeVO(getString(R.string.ftt_title), null, getString(R.string.ftt_detail_description, "Cubitag"), "tutorial_g3.json"))
            add(ChangeModeVO(getString(R.string.ada_title), getString(R.string.ada_description, "Station"), getString(R.string.ada_detail_description, "Station", "Cubitag"), "tutorial_ada.json"))
            add(ChangeModeVO(getString(R.string.ma_title), getString(R.string.ada_description, "Station"), getString(R.string.ma_detail_description, "Station", "Cubitag"), "tutorial_ams.json"))
        }
    }

    /**
     * The receiver only reacts to the single action added in registerSelectReceiver, and it closes
     * the activity when that action arrives.
     */
    private val selectReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when(intent!!.action) {
                    "BroadcastInstructionResult" -> finish()
                }
            }
        }
    }

    private fun setupBackButton() {
        findViewById<ConstraintLayout>(ViewIds.clBackBtn).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Puts the current-mode label text together from the current_mode string and the title of the
     * list entry for the device's mode. A mode other than 0, 12 or 11 leaves the text unchanged.
     */
    private fun updateCurrentMode() {
        majorMinorId?.let { majorMinorId ->
            findMainInfo(majorMinorId)?.let { simpleInfo ->
                // Device mode 0 is the first option, 12 the second and 11 the third
                when(simpleInfo.deviceMode) {
                    0 -> findViewById<TextView>(ViewIds.tvCurrentMode).text = getString(R.string.current_mode) + dataList[0].title
                    12 -> findViewById<TextView>(ViewIds.tvCurrentMode).text = getString(R.string.current_mode) + dataList[1].title
                    11 -> findViewById<TextView>(ViewIds.tvCurrentMode).text = getString(R.string.current_mode) + dataList[2].title
                }
            }
            // Visibility is set whenever an id was passed, whatever findMainInfo returned.
            findViewById<TextView>(ViewIds.tvCurrentMode).visibility = View.VISIBLE
        }
    }

    /**
     * The target screen depends on which entry is selected. Index 0 starts AddG3Activity with mode
     * 0. Index 1 starts AddAMSActivity with mode 12, and index 2 does the same with mode 11.
     */
    private fun initOKBtn() {
        findViewById<Button>(ViewIds.btnOK).setOnClickListener {
            // indexOfFirst gives -1 when no entry is selected, so no branch matches and the click
            // does nothing.
            when(dataList.indexOfFirst { it.isSelected }) {
                0 ->
                        Intent(this, AddG3Activity::class.java).also {
                            it.putExtra("G3Product", productName)
                            it.putExtra("G3SelectMode", 0)
                            it.putExtra("G3MajorMinorId", majorMinorId)
                            startActivity(it)
                        }
                // Paper returns the supplied empty list when the key is absent, so both a missing
                // key and an empty stored list lead to the confirmation dialog. In that dialog,
                // "enter anyway" still opens AddAMSActivity, and the other button only dismisses
                // it.
                1 ->                        if(Paper.book().read(StationKeys.savedT4, arrayListOf<Any>())!!.size == 0) {
                            showConfirmDialog(this, "", getString(R.string.err_msg_require_t4, "Cubitag", "Station"), getString(R.string.enter_anyway), {
                                Intent(this, AddAMSActivity::class.java).also {
                                    it.putExtra("AMSProduct", productName)
                                    it.putExtra("G3SelectMode", 12)
                                    it.putExtra("G3MajorMinorId", majorMinorId)
                                    startActivity(it)
                                }
                                it.dismiss()
                            }, getString(R.string.ok), {
                                getString(R.string.ok)
                                it.dismiss()
                            })
                        } else {
                            Intent(this, AddAMSActivity::class.java).also {
                                it.putExtra("AMSProduct", productName)
                                it.putExtra("G3SelectMode", 12)
                                it.putExtra("G3MajorMinorId", majorMinorId)
                                startActivity(it)
                            }
                        }
                // Same flow as index 1, except that mode 11 is passed instead of 12.
                2 ->
                        if(Paper.book().read(StationKeys.savedT4, arrayListOf<Any>())!!.size == 0) {
                            showConfirmDialog(this, "", getString(R.string.err_msg_require_t4, "Cubitag", "Station"), getString(R.string.enter_anyway), {
                                Intent(this, AddAMSActivity::class.java).also {
                                    it.putExtra("AMSProduct", productName)
                                    it.putExtra("G3SelectMode", 11)
                                    it.putExtra("G3MajorMinorId", majorMinorId)
                                    startActivity(it)
                                }
                                it.dismiss()
                            }, getString(R.string.ok), {
                                getString(R.string.ok)
                                it.dismiss()
                            })
                        } else {
                            Intent(this, AddAMSActivity::class.java).also {
                                it.putExtra("AMSProduct", productName)
                                it.putExtra("G3SelectMode", 11)
                                it.putExtra("G3MajorMinorId", majorMinorId)
                                startActivity(it)
                            }
                        }
            }
        }
    }

    /**
     * Sets the initial selection from the device's stored mode. For example, deviceMode 12 marks
     * dataList[1], so pressing OK without a change opens AddAMSActivity with mode 12.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rvSelectContent).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = ModeAdapter(dataList)
            val id = majorMinorId
            // If the id is present but no info is found, or the mode is not 0, 12 or 11, nothing
            // is preselected and OK stays inert until the user taps a row.
            if (id != null) {
                findMainInfo(id)?.let { simpleInfo ->
                    when(simpleInfo.deviceMode) {
                        0 ->  dataList[0].isSelected = true
                        12 -> dataList[1].isSelected = true
                        11 -> dataList[2].isSelected = true
                    }
                }
            } else {
                // With no id, the first mode is the default.
                dataList[0].isSelected = true
            }
            // The adapter was attached before the flags were set, so it is notified to bind the
            // rows with their selection.
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun registerSelectReceiver() {
        val filter = IntentFilter().apply {
            addAction("BroadcastInstructionResult")
        }
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(this, selectReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Matches the registration in onCreate. Unregistering a receiver that was never registered
     * throws, so the two calls must stay paired.
     */
    override fun onDestroy() {
        unregisterReceiver(selectReceiver)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_mode)
        registerSelectReceiver()

        StationUtil.fetchStationMain(this)
        setupBackButton()
        initRecyclerView()
        updateCurrentMode()
        initOKBtn()

    }

    /**
     * The adapter receives the activity's own list, so selectPosition changes the same
     * ChangeModeVO objects that the OK button later checks.
     */
    inner class ModeAdapter(private val dataList: List<ChangeModeVO>) : RecyclerView.Adapter<ModeAdapter.ModeViewHolder>() {

        /**
         * Alpha values for the head and tail images: 0.4 on the selected row and 0.1 on the
         * others.
         */
        private val selectedAlpha = 0.4f
        private val deselectedAlpha = 0.1f

        /**
         * Clears every flag except the one at position, which keeps exactly one entry selected,
         * then rebinds all rows so their styles update.
         */
        private fun selectPosition(position: Int) {
            dataList.forEachIndexed { index, changeModeVO ->
                changeModeVO.isSelected = index == position
            }
            notifyDataSetChanged()
        }

        inner class ModeViewHolder(oneItemView: View) : RecyclerView.ViewHolder(oneItemView)

        override fun onBindViewHolder(holder: ModeViewHolder, position: Int) {
            val item = dataList[position]
            holder.itemView.apply {
                findViewById<TextView>(ViewIds.tvTitle).text = item.title
                // The description view is only filled and shown when the entry has a description,
                // which leaves it in its layout state for the first entry.
                item.description?.let { description ->
                    findViewById<TextView>(ViewIds.tvModeDescription).text = description
                    findViewById<TextView>(ViewIds.tvModeDescription).visibility = View.VISIBLE
                }
                findViewById<TextView>(ViewIds.tvDetailDescription).text = item.detailDescription

                // Applying the style to a selected row also toggles that row's tail section,
                // through toggleTailPart.
                applySelectionStyle(this, item.isSelected, item.lottieSrc)

                findViewById<ConstraintLayout>(ViewIds.clSelectionArea).setOnClickListener {
                    selectPosition(position)
                }

                findViewById<ConstraintLayout>(ViewIds.clArrowDetail).setOnClickListener {
                    toggleTailPart(this, item.lottieSrc)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
            return ModeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_select_mode, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Stops the looping animation on a view that leaves the screen, because toggleTailPart
         * starts it with infinite repeats.
         */
        override fun onViewRecycled(holder: ModeViewHolder) {
            super.onViewRecycled(holder)
            holder.itemView.apply {
                findViewById<LottieAnimationView>(ViewIds.lottieAni).cancelAnimation()
            }
        }

        /**
         * The selected branch toggles the tail. A selected row whose tail is GONE is expanded and
         * its animation started, while one that is already open is collapsed.
         */
        private fun applySelectionStyle(view: View, isSelected: Boolean, lottieSrc: String?) {
            if (isSelected) {
                view.apply {
                    findViewById<ImageView>(ViewIds.ivHead).alpha = selectedAlpha
                    findViewById<ImageView>(ViewIds.ivTail).alpha = selectedAlpha
                    findViewById<ImageView>(ViewIds.ivSelection).setImageResource(R.drawable.btn_selected)

                    toggleTailPart(this, lottieSrc)
                }
            } else {
                view.apply {
                    findViewById<ImageView>(ViewIds.ivHead).alpha = deselectedAlpha
                    findViewById<ImageView>(ViewIds.ivTail).alpha = deselectedAlpha
                    findViewById<ImageView>(ViewIds.ivSelection).setImageResource(R.drawable.btn_deselected)
                }
            }
        }

        /**
         * Switches on the tail's current visibility. VISIBLE collapses the tail, shows the up
         * arrow and stops the animation. GONE expands it, shows the down arrow and loops the
         * entry's animation. INVISIBLE matches neither branch and changes nothing.
         */
        private fun toggleTailPart(view: View, lottieSrc: String?) {
            when(view.findViewById<ConstraintLayout>(ViewIds.clTailPart).visibility) {
                View.VISIBLE ->
                    view.apply {
                        findViewById<ConstraintLayout>(ViewIds.clTailPart).visibility = View.GONE
                        findViewById<ImageView>(ViewIds.ivArrowDetail).setImageResource(R.drawable.ic_arrow_up)
                        findViewById<LottieAnimationView>(ViewIds.lottieAni).cancelAnimation()
                    }
                View.GONE -> {
                    view.apply {
                        findViewById<ConstraintLayout>(ViewIds.clTailPart).visibility = View.VISIBLE
                        findViewById<ImageView>(ViewIds.ivArrowDetail).setImageResource(R.drawable.ic_arrow_down)
                        findViewById<LottieAnimationView>(ViewIds.lottieAni).apply {
                            // lottieSrc is the asset file name from the entry, for example
                            // "tutorial_ada.json" for the second mode.
                            setAnimation(lottieSrc)
                            repeatCount = LottieDrawable.INFINITE
                            playAnimation()
                        }
                    }
                }
            }
        }
    }


}
