/*
 * Lists existing indoor maps passed in as a JSON extra and returns the map the user taps to the
 * calling activity. The list is parsed lazily from the intent, handed to IndoorPhotoAdapter, and
 * shown as a single vertical column. Each row loads the map image with Glide and joins the names
 * of the stations that use it. Tapping a row sets a RESULT_OK result carrying that map's URL and
 * finishes the activity.
 */
package com.norterix.tracmo.Station.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.data.ExistingIndoorMap

class ExistingIndoorMapActivity : LocaleBaseActivity() {
    private val simpleName: String = ExistingIndoorMapActivity::class.java.simpleName
    /**
     * Lazy lookup, so it must first be read after setContentView in onCreate, which
     * initRecyclerView does.
     */
    private val rvIndoorPhotos by lazy { findViewById<RecyclerView>(ViewIds.rvIndoorPhotos) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    /**
     * Inside these extension getters findViewById resolves to the View receiver, so each read
     * searches the given item view rather than the activity layout.
     */
    private val View.ivIndoorPicture get() = findViewById<ImageView>(ViewIds.ivIndoorPicture)
    private val View.tvUsedStation get() = findViewById<TextView>(ViewIds.tvUsedStation)
    /**
     * Parsed once on first access, which happens through getIndoorMapList when the adapter is
     * built; the TypeToken keeps the generic element type so Gson builds ExistingIndoorMap
     * objects.
     */
    private val indoorMapData: List<ExistingIndoorMap> by lazy {
        val type = object : TypeToken<List<ExistingIndoorMap>>() {}.type
        Gson().fromJson(intent.getStringExtra(StationKeys.existingIndoor), type) as List<ExistingIndoorMap>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_existing_indoor_photo)

        initToolbar()
        initRecyclerView()
    }

    private fun initRecyclerView() {
        rvIndoorPhotos.setHasFixedSize(true)
        // One span in vertical orientation lays the items out as a single column.
        rvIndoorPhotos.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        rvIndoorPhotos.adapter = IndoorPhotoAdapter(getIndoorMapList())
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    inner class IndoorPhotoAdapter(private val indoorList: List<ExistingIndoorMap>)
        : RecyclerView.Adapter<IndoorPhotoAdapter.IndoorPhotoViewHolder>() {
        override fun onBindViewHolder(holder: IndoorPhotoViewHolder, position: Int) {
            with(holder.itemView) {
                // Glide is bound to the activity, so loads stop with its lifecycle.
                Glide.with(this@ExistingIndoorMapActivity)
                    .load(indoorList[position].mapUrl)
                    .into(ivIndoorPicture)
                val stringBuilder = StringBuilder()
                // Separators go only between names, so ["A", "B", "C"] becomes "A, B, C" and an
                // empty usedBy leaves the text empty.
                indoorList[position].usedBy.forEachIndexed { index, stationName ->
                    if (index == indoorList[position].usedBy.size - 1) {
                        stringBuilder.append(stationName)
                    } else {
                        stringBuilder.append("$stationName, ")
                    }
                }

                tvUsedStation.text = stringBuilder.toString()

                // setResult and finish resolve to the enclosing activity, returning the row's
                // mapUrl under StationKeys.mapUrl.
                setOnClickListener {
                    val intent = Intent().apply {
                        putExtra(StationKeys.mapUrl, indoorList[position].mapUrl)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndoorPhotoViewHolder {
            val oneIndoorView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_existing_indoor, parent, false)
            // Each row is at least half the RecyclerView's measured height; if the parent has not
            // been measured yet this is 0 and sets no minimum.
            oneIndoorView.minimumHeight = parent.measuredHeight/2
            return IndoorPhotoViewHolder(oneIndoorView)
        }

        override fun getItemCount(): Int {
            return indoorList.size
        }

        inner class IndoorPhotoViewHolder(oneIndoorView : View)
            : RecyclerView.ViewHolder(oneIndoorView)

    }

    private fun getIndoorMapList(): List<ExistingIndoorMap> {
        return indoorMapData
    }
}
