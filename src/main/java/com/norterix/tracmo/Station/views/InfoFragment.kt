/*
 * Lists a station's status as rows in a RecyclerView. A recently seen station shows its Wi-Fi
 * network with a signal icon, and any other station shows when it was last seen; both show its
 * location. The station is picked by an index from the arguments, out of the list held by the
 * activity-scoped StationDisplayViewModel. onActivityCreated starts the observation once the view
 * exists, each emission rebuilds the DispInfo rows, and DispInfoAdapter binds each row's title,
 * description and optional icon.
 */
package com.norterix.tracmo.Station.views

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.Station.viewModel.StationDisplayViewModel
import com.norterix.tracmo.ViewIds
import java.text.SimpleDateFormat

class InfoFragment : Fragment() {
    private lateinit var viewModel : StationDisplayViewModel

    private val tag = InfoFragment::class.java.simpleName

    /**
     * One display row: a title label, a description text, and a drawable resource id for the
     * signal icon, or null when the row has no icon.
     */
    data class DispInfo(
        val title: String,
        val desc: String,
        val signalImg: Int?
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_display_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadStationInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProviders
                .of(activity ?: throw Exception("Invalid Activity"))
                .get(StationDisplayViewModel::class.java)
                ?: throw Exception("Invalid Activity")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadStationInfo(){
        // Defaults to 0 when absent, and it must lie within the emitted list or the indexing below
        // throws.
        val idx = arguments!!.getInt(StationKeys.selectedT4, 0)
        viewModel.getAllT4Info().observe(viewLifecycleOwner, Observer {
            if(it.isNotEmpty()){
                val dispList = ArrayList<DispInfo>()
                val id = it[idx]

                // Seen within the last 930 seconds counts as connected
                val isConnected = id.lastSeenTime * 1000 > System.currentTimeMillis() - 930000L
                // Both sides are in milliseconds because lastSeenTime is scaled from seconds. For
                // example, a station seen 900 s ago gives 900000 < 930000 and counts as connected,
                // while one seen 1000 s ago does not.
                if(isConnected){
                    // A null SSID shows as an empty string, and the row's icon is chosen from the
                    // rssi by StationUtil.wifiLevelIcon.
                    dispList.add(
                        DispInfo(
                            getString(R.string.connect_with_wifi),
                            id.network.ssid.orEmpty(),
                            StationUtil.wifiLevelIcon(id.network.rssi)
                        )
                    )
                    dispList.add(
                        DispInfo(
                            getString(R.string.location),
                            id.address,
                            null
                        )
                    )
                }
                else{
                    // The seconds value is scaled to milliseconds, the unit format expects for a
                    // numeric time, and is rendered in the device's default time zone and locale.
                    dispList.add(
                        DispInfo(
                            getString(R.string.last_seen_at),
                            SimpleDateFormat("yyyy/MM/dd HH:mm").format(id.lastSeenTime * 1000),
                            null
                        )
                    )
                    dispList.add(
                        DispInfo(
                            getString(R.string.location),
                            id.address,
                            null
                        )
                    )
                }

                // Each emission installs a new layout manager and a new adapter built from the
                // fresh rows.
                requireView().findViewById<RecyclerView>(ViewIds.rvDispT4Info).apply {
                    setHasFixedSize(true)
                    layoutManager = LinearLayoutManager(context)
                    adapter = DispInfoAdapter(dispList)
                }
            }
        })
    }

    /**
     * Binds only the fixed list it was built with and has no update method, so new data arrives by
     * swapping in a new adapter.
     */
    inner class DispInfoAdapter(private val items: List<DispInfo>) : RecyclerView.Adapter<DispInfoAdapter.DispInfoViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DispInfoViewHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_t4_info, parent, false)
            return DispInfoViewHolder(itemView)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: DispInfoViewHolder, position: Int) {
            val item = items[position]
            with(holder.itemView){
                findViewById<TextView>(ViewIds.tvInfoItem).apply {
                    text = item.title
                }

                findViewById<EditText>(ViewIds.etInfoDesc).apply {
                    // EditText's text property is an Editable, so the plain String is wrapped in a
                    // SpannableStringBuilder.
                    text = SpannableStringBuilder(item.desc)
                }

                // Only rows with an icon touch the ImageView, setting that resource and making it
                // visible.
                item.signalImg?.let { img ->
                    findViewById<ImageView>(ViewIds.ivSignalStrength).apply {
                        setImageResource(img)
                        visibility = View.VISIBLE
                    }
                }
            }
        }

        inner class DispInfoViewHolder(oneItemView: View) : RecyclerView.ViewHolder(oneItemView)
    }
}
