/*
 * Shows the people a device is shared with, using a ShareViewModel scoped to the host activity so
 * its state is shared with other screens of that activity. The list LiveData replaces the
 * fragment's shareDataList and attaches a new ShareAdapter over it. The single-share LiveData puts
 * the first returned entry at the top and refreshes the existing adapter. Each row loads a
 * circular head shot, shows pending or sharing status, and offers a remove button whose
 * confirmation calls deleteShareTo and drops the row locally. Observers are tied to
 * viewLifecycleOwner, so they stop when the view is destroyed.
 */
package com.norterix.tracmo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.valueObjects.ShareIdVO
import com.norterix.tracmo.valueObjects.ShareResponseMultiVO
import com.norterix.tracmo.valueObjects.ShareResponseVO
import com.norterix.tracmo.valueObjects.ShareToMultiInfoVO
import com.norterix.tracmo.viewModel.ShareViewModel

class ShareListFragment : Fragment() {


    /**
     * Logging Tag
     */
    private val TAG by lazy { ShareListFragment::class.java.simpleName }


    /**
     * Resolved on first use from the activity's ViewModel store, so it throws if the fragment has
     * no activity at that point.
     */
    private val shareViewModel: ShareViewModel by lazy {
        ViewModelProviders.of(activity ?: throw Exception("Invalid Activity"))
            .get(ShareViewModel::class.java)
    }

    /**
     * One backing list shared by every adapter this fragment creates; adapters read it by
     * reference, so changing it and then notifying updates the screen.
     */
    private val shareDataList by lazy { ArrayList<ShareToMultiInfoVO>() }

    /**
     * Read lazily from the arguments, defaulting to an empty string when the key is missing; it is
     * used only in the removal dialog message.
     */
    private val sharedDeviceName by lazy { arguments!!.getString("SharedDeviceName","") }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.fragment_share, container, false)
        // Both observers are registered each time the view is created and are bound to that view's
        // lifecycle.
        observeShareList(view)
        observeShareAdded()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeShareAdded() {
        shareViewModel.shareToResponse.observe(viewLifecycleOwner, Observer<ShareResponseVO> { response ->
            if (response.result) {
                // Only the first shareToInfo entry is used, inserted at position 0 so the newest
                // share appears on top.
                val info = response.shareToInfo[0]
                shareDataList.add(
                    0,
                    ShareToMultiInfoVO(info.fullName, info.headShot, info.isPending, info.id)
                )
                // Assumes observeShareList has already attached an adapter; the whole list is
                // refreshed rather than a single inserted row.
                requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(
                    ViewIds.rvShareList
                ).adapter!!.notifyDataSetChanged()
            }
        })
    }

    private fun observeShareList(rootView: View) {
        shareViewModel.shareToResponseMulti.observe(viewLifecycleOwner, Observer<ShareResponseMultiVO> { response ->

            rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(
                ViewIds.rvShareList
            ).setHasFixedSize(true)
            rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(
                ViewIds.rvShareList
            ).layoutManager = LinearLayoutManager(activity)
            // A null or empty shareTo yields an empty list with a fresh adapter, so rows from an
            // earlier response are cleared.
            if (response.shareTo.isNullOrEmpty()) {
                shareDataList.clear()
                rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(
                    ViewIds.rvShareList
                ).adapter = ShareAdapter(shareDataList)
            } else {
                shareDataList.clear()
                shareDataList.addAll(response.shareTo)
                rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(
                    ViewIds.rvShareList
                ).adapter = ShareAdapter(shareDataList)
            }
        })
    }

    inner class ShareAdapter(private val shareToList: List<ShareToMultiInfoVO>) :
        androidx.recyclerview.widget.RecyclerView.Adapter<ShareAdapter.ShareViewHolder>() {

        /**
         * Caches no child views; onBindViewHolder looks each child up again on every bind.
         */
        inner class ShareViewHolder
            (oneItem: View) :
            androidx.recyclerview.widget.RecyclerView.ViewHolder(oneItem)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ShareViewHolder = ShareViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_list_share,
                parent,
                false
            )
        )

        override fun getItemCount() = shareToList.count()


        override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {

            holder.itemView.run {
                val oneObject = shareToList[position]
                // Glide is tied to the fragment's lifecycle and shows default_profile until the
                // head shot loads.
                Glide.with(this@ShareListFragment)
                    .load(oneObject.headShot)
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions().placeholder(R.drawable.default_profile))
                    .into(findViewById<ImageView>(ViewIds.ivHead))

                val hostName: TextView = findViewById(ViewIds.tvName)
                hostName.text = oneObject.fullName

                // Pending shares show the lid icon with the waiting indicator; the others hide the
                // lid and show the sharing indicator.
                if (oneObject.isPending) {
                    val iconLid: ImageView = findViewById(ViewIds.ivIconLid)
                    iconLid.visibility = View.VISIBLE

                    val edit: ImageView = findViewById(ViewIds.ivShareStatus)
                    edit.setImageResource(R.drawable.ind_waiting)
                    val textStatus: TextView = findViewById(ViewIds.tvShareStatus)
                    textStatus.text = getString(R.string.waiting)
                } else {
                    val iconLid: ImageView = findViewById(ViewIds.ivIconLid)
                    iconLid.visibility = View.GONE

                    val edit: ImageView = findViewById(ViewIds.ivShareStatus)
                    edit.setImageResource(R.drawable.ind_sharing)
                    val textStatus: TextView = findViewById(ViewIds.tvShareStatus)
                    textStatus.text = getString(R.string.edit_sharing)
                }

                findViewById<ImageView>(ViewIds.ivRemoveShare).setOnClickListener {
                    MessageDialog(requireContext()).run {
                        setTitle(getString(R.string.remove_sharing))
                        setMessage(getString(R.string.share_remove_hint, sharedDeviceName))
                        setNegativeButton(getString(R.string.cancel)) { dialog ->
                            dialog.dismiss()
                        }
                        // The delete request and the local removal happen together, without
                        // waiting for the view model's result. Position is the index captured at
                        // bind time. The cast holds because the adapter is always given
                        // shareDataList, an ArrayList.
                        setPositiveButton(getString(R.string.confirm)) { dialog ->
                            shareViewModel.deleteShareTo(ShareIdVO(oneObject.id))
                            (shareToList as ArrayList).removeAt(position)
                            notifyDataSetChanged()
                            dialog.dismiss()
                        }
                        show()
                    }
                }
            }
        }
    }
}
