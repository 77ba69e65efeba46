/*
 * Shows a four-page onboarding pager with dot indicators and then sends the user on once OK or
 * skip is pressed. Intent extras, read lazily, decide the route. If a firmware update is flagged
 * and the device id is non-null, a non-cancelable dialog offers to store upgrade values in Paper
 * and start FwUpgradeActivity. Otherwise finishOnboarding opens EditActivity (unless the
 * upgrade-to-FF flag is set), broadcasts a result action and finishes. The tab listener keeps the
 * two buttons in step with the page, so only the last page shows OK.
 */
package com.norterix.tracmo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Object.TObject
import com.norterix.tracmo.constant.findMainInfo
import com.norterix.tracmo.ui.MessageDialog
import io.paperdb.Paper
import io.reactivex.disposables.CompositeDisposable

class InstructionActivity : LocaleBaseActivity() {
    private val tag = FrontActivity::class.java.simpleName
    private var device: TObject? = null
    private val compositeDisposable by lazy { CompositeDisposable() }
    private val btnOK by lazy { findViewById<Button>(ViewIds.btnOK) }
    private val btn_skip by lazy { findViewById<Button>(ViewIds.btn_skip) }
    private val tlDots by lazy { findViewById<TabLayout>(ViewIds.tlDots) }
    private val vp2Instruction by lazy { findViewById<ViewPager2>(ViewIds.vp2Instruction) }
    /**
     * Boolean extras default to false when absent, so a caller that sets none gets the plain
     * onboarding route with no dialog and an EditActivity launch.
     */
    private val isG3UpgradeToFFMode by lazy {
        intent.getBooleanExtra("G3UpgradeToFFMode", false)
    }
    private val isFwUpdateRequired by lazy {
        intent.getBooleanExtra("G3isFwUpdateRequired", false)
    }
    /**
     * May be null when the extra is absent; prepareFwUpgrade treats null like any name other than
     * "Cubitag".
     */
    private val productName by lazy {
        intent.getStringExtra("G3Product")
    }
    private val fwVersion by lazy {
        intent.getStringExtra("FwUpgradeVersion")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction)

        // proceedToNext and finishOnboarding both branch on whether this object's id is non-null.
        device = TObject(2, intent.getStringExtra("extra_addr"))
        setupPages()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Empty override that does not call super, so the back key never closes this screen; the user
     * must leave through OK or skip.
     */
    override fun onBackPressed() {
        // disable back key
    }

    private fun setupPages() {
        // The three lists are parallel: index i of each fills page i. The adapter's item count
        // comes from titles alone, so pictures and descriptions need at least as many entries.
        val titles = arrayListOf(
            getString(R.string.find_phone_everything),
            getString(R.string.motion_alert),
            getString(R.string.inout_range_alert),
            String.format(getString(R.string.check_valuable_with_station), "Station")
        )
        val pictures = arrayListOf(
            R.drawable.ins_onboarding_g3_1,
            R.drawable.ins_onboarding_g3_2,
            R.drawable.ins_onboarding_g3_3,
            R.drawable.ins_onboarding_g3_4
        )
        val descriptions = arrayListOf(
            String.format(getString(R.string.find_phone_everything_des), "Tracmo"),
            String.format(getString(R.string.motion_alert_des), "Tracmo"),
            String.format(getString(R.string.inout_range_alert_des), "Tracmo"),
            String.format(
                resources.getString(R.string.check_valuable_with_station_des),
                "Tracmo"
            )
        )

        // Setup ViewPager2
        val pagerAdapter = InstructionPagerAdapter(titles, pictures, descriptions)
        vp2Instruction.adapter = pagerAdapter
        // The mediator makes one tab per adapter item and sets the first icons: solid for page 0,
        // hollow for the rest. After that, the listener below swaps icons whenever the selection
        // changes.
        TabLayoutMediator(tlDots, vp2Instruction,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                if (position == 0) {
                    tab.icon = resources.getDrawable(R.drawable.ind_page_control_solid, null)
                } else {
                    tab.icon = resources.getDrawable(R.drawable.ind_page_control_hollow, null)
                }
            }).attach()
        tlDots.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.setIcon(R.drawable.ind_page_control_solid)

                // Index 3 is the last of the four pages and must move if pages are added or
                // removed. For example, swiping from page 2 to page 3 hides skip and shows OK.
                if (tab.position == 3) {
                    btn_skip.visibility = View.GONE
                    btnOK.visibility = View.VISIBLE
                } else {
                    btn_skip.visibility = View.VISIBLE
                    btnOK.visibility = View.GONE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setIcon(R.drawable.ind_page_control_hollow)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    /** Buttons **/
    fun onButtonClick(v: View) {
        // Both ids lead to the same place, so skipping early and pressing OK on the last page
        // behave alike.
        when (v.id) {
            R.id.btnOK,
            R.id.btn_skip -> proceedToNext()
        }
    }

    private fun proceedToNext() {
        // If the flag is set but the id is null, the dialog is skipped and onboarding finishes
        // directly.
        if (isFwUpdateRequired && device?.id != null) showFwUpgradeDialog()
        else finishOnboarding()
    }

    private fun showFwUpgradeDialog() {
        val messageDialog = MessageDialog(this).apply {
            // Not cancelable, so the dialog can only be left through one of its two buttons.
            setCancelable(false)
            setTitle(R.string.caution_t_fw_upgrade)
            setMessage(getString(R.string.oad_fw_upgrade_hint))
            setPositiveButton(
                getString(R.string.ok),
                object : MessageDialog.PositiveClickListener {
                    // This path starts FwUpgradeActivity and then finishes without the result
                    // broadcast or the EditActivity launch that finishOnboarding would send.
                    override fun onPositiveClick(dialog: MessageDialog) {
                        prepareFwUpgrade()
                        dialog.dismiss()
                        finish()
                    }
                })
            setNegativeButton(
                getString(R.string.later),
                object : MessageDialog.NegativeClickListener {
                    override fun onNegativeClick(dialog: MessageDialog) {
                        dialog.dismiss()
                        finishOnboarding()
                    }
                })
        }
        messageDialog.show()
    }

    /**
     * The upgrade values go into the default Paper book under fixed keys. Only NewAddDeviceTag and
     * the select mode travel as intent extras.
     */
    private fun prepareFwUpgrade() {
        val deviceId = device?.id!!
        // For example, productName "Cubitag" gives "g3", while any other name or a missing extra
        // gives "g3s_".
        val colorCode = if (productName == "Cubitag") "g3" else "g3s_"
        val mainInfo = findMainInfo(deviceId)!!

        val book = Paper.book()
        book.write("FwUpgradeMac", mainInfo.macAddress)
        book.write("FwUpgradeDeviceId", deviceId)
        book.write("FwUpgradeColorCode", colorCode)
        book.write("FwUpgradeName", "New Device")
        book.write("FwUpgradeVersion", fwVersion)
        book.write("FwUpgradeBackActivity", EditActivity::class.java)
        book.write("FwUpgradeShowProductName", productName)

        val act = this
        val mode = 3
        // The same mode value is both stored in the book and passed as the G3SelectMode extra.
        book.write("FwUpgradeSelectMode", mode)
        startFwUpgradeActivity(act, mode)
    }

    /**
     * The launch uses the passed Context, not necessarily this activity.
     */
    fun startFwUpgradeActivity(ctx: Context, mode: Int) {
        val intent = Intent(ctx, FwUpgradeActivity::class.java)
        intent.putExtra("NewAddDeviceTag", true)
        intent.putExtra("G3SelectMode", mode)
        ctx.startActivity(intent)
    }

    private fun finishOnboarding() {
        // In upgrade-to-FF mode no EditActivity is opened, but the broadcast and finish below
        // still run in every case.
        if (!isG3UpgradeToFFMode) {
            if (device?.id != null) {
                val intent = Intent(this, EditActivity::class.java).apply {
                    putExtra("extra", 1)
                    putExtra("extra_addr", device?.id)
                }
                startActivity(intent)
            }
        }
        // Carries only the action string, with no extras.
        sendBroadcast(Intent("BroadcastInstructionResult"))
        finish()
    }

    class InstructionPagerAdapter(
        private val viewList: List<String>,
        private val picList: List<Int>,
        private val desList: List<String>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return viewList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return InstructionViewHolder(parent)
        }

        /**
         * The item's views are looked up on every bind because the holder keeps no references to
         * them. The position is also stored as the item view's tag.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text = viewList[position]
            holder.itemView.findViewById<ImageView>(R.id.ivPic)
                .setImageResource(picList[position])
            holder.itemView.findViewById<TextView>(R.id.tvDescription).text =
                desList[position]
            holder.itemView.tag = position
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself.
     */
    class InstructionViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_instruction_mode,
                parent,
                false
            )
        )
}
