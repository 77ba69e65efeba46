/*
 * Shows, for one entry picked by an index in the fragment arguments, either a status message or a
 * three-column grid of its linked items. The view model is taken from the host activity, so the
 * T4Info list and t4g3Mapping are state shared with other fragments of that activity.
 * observeDevices subscribes while the view is created and redraws on each emission of
 * getAllT4Info. The inner G3Adapter binds each MainInfo to a circle-cropped photo loaded by Glide
 * and a name.
 */
package com.norterix.tracmo.Station.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.viewModel.StationDisplayViewModel
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.valueObjects.MainInfo

class DisplayG3Fragment : Fragment() {

  /**
   * Scoped to the activity rather than the fragment, so it outlives fragment replacement and is
   * shared with sibling fragments.
   */
  private lateinit var viewModel: StationDisplayViewModel

  private val TAG = DisplayG3Fragment::class.java.simpleName

  /**
   * Window within which the last report counts as online: 930000 ms is 15.5 × 60000 ms.
   */
  private val refreshIntervalMs = 930000L // 15.5 minutes

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // activity is null when the fragment is not attached; the Elvis throw makes that fail at once
    // in onCreate.
    viewModel = activity?.run {
      ViewModelProviders.of(this).get(StationDisplayViewModel::class.java)
    } ?: throw Exception("Invalid Activity")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val rootView = inflater.inflate(R.layout.fragment_display_g3, container, false)
    observeDevices(rootView)
    return rootView
  }

  private fun observeDevices(rootView: View) {
    // Read once before observing, so every emission of the list is indexed with the same value.
    val selectedIndex = arguments!!.getInt(StationKeys.selectedT4)

    // The fragment is the lifecycle owner, so updates arrive on the main thread only while it is
    // started.
    viewModel.getAllT4Info().observe(this, object: Observer<List<T4Info>> {
      override fun onChanged(t4List: List<T4Info>) {
        // Empty emissions are skipped, so no index lookup is tried on an empty list.
        if (t4List.isEmpty()) return

        val selectedT4Info = t4List[selectedIndex]
        val g3InfoList = viewModel.t4g3Mapping[selectedT4Info.T4_ID] as List<MainInfo>
        // lastSeenTime is scaled by 1000 before the compare, so it is treated as seconds. Example:
        // now 1000000000 ms gives a cutoff of 999070000 ms; lastSeenTime 999100 is online, 999000
        // is offline.
        val isOnline = (selectedT4Info.lastSeenTime * 1000) > (System.currentTimeMillis() - refreshIntervalMs)

        // Set nonempty message if there exists no G3 for the selected T4.
        if (isOnline && g3InfoList.isEmpty()) {
          // Branch order: online with no items gives this message, offline gives the next one
          // whatever the list holds, and only online with items shows the grid.
          val message = getString(R.string.t4_no_device, selectedT4Info.t4Name, "Cubitag")
          val tvFoundNoG3: TextView = requireView().findViewById<TextView>(ViewIds.tvFoundNoG3)
          tvFoundNoG3.text = message

        } else if (!isOnline) {
          val message = getString(R.string.t4_offline, "Station")
          val tvFoundNoG3: TextView = requireView().findViewById<TextView>(ViewIds.tvFoundNoG3)
          tvFoundNoG3.text = message

        } else {
          rootView.findViewById<RecyclerView>(ViewIds.rvDisplayG3).setHasFixedSize(true)
          // Three vertical staggered columns; each emission installs a new adapter built from the
          // current list.
          rootView.findViewById<RecyclerView>(ViewIds.rvDisplayG3).layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
          rootView.findViewById<RecyclerView>(ViewIds.rvDisplayG3).adapter = G3Adapter(g3InfoList)

          val tvSearchNote: TextView = rootView.findViewById(ViewIds.tvSearchNote)
          val noteText = getString(R.string.station_search_note, selectedT4Info.t4Name)
          tvSearchNote.text = noteText
          // The search note is made visible only in the grid branch.
          tvSearchNote.visibility = View.VISIBLE
        }
      }
    })
  }

  /**
   * Declared inner so it can pass the fragment to Glide.with, tying image loads to the fragment's
   * lifecycle.
   */
  inner class G3Adapter(private val g3List: List<MainInfo>):
      RecyclerView.Adapter<G3Adapter.G3ViewHolder>() {
    inner class G3ViewHolder(oneItem: View) : RecyclerView.ViewHolder(oneItem)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): G3ViewHolder =
        G3ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_display_g3, parent, false))

    override fun onBindViewHolder(holder: G3ViewHolder, position: Int) {
      val oneItem = holder.itemView
      val currentItem = g3List[position]
      /**
       * The placeholder icon shows until the photo loads.
       */
      Glide.with(this@DisplayG3Fragment)
          .load(currentItem.photo)
          .apply(RequestOptions.circleCropTransform())
          .apply(RequestOptions().placeholder(R.drawable.icon_tracmo))
          .into(oneItem.findViewById<ImageView>(ViewIds.ivG3Photo))
      val tvG3Name: TextView = oneItem.findViewById(ViewIds.tvG3Name)
      tvG3Name.text = currentItem.name
    }

    override fun getItemCount(): Int = g3List.size

  }

  override fun onDestroyView() {
    super.onDestroyView()
  }


}
