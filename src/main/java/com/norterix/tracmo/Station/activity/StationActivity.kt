/*
 * Shows the user's stations as custom pins on a Google map, with a matching horizontal icon strip
 * and a details panel that opens the edit screen. Each resume fetches the station list from
 * StationApiRepository and caches it for offline use; if the fetch fails, the last saved JSON is
 * shown with a no-internet notice. The map loads asynchronously, so markers wait in the
 * markersPending flag until onMapReady supplies mMap. Each marker's tag holds its station's index
 * in stationInfos, which is also the adapter position. Marker clicks and icon clicks use that
 * index to highlight the pair, dim the rest and choose whether the indoor-map toggle appears.
 */
package com.norterix.tracmo.Station.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.media.ThumbnailUtils
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.github.florent37.viewtooltip.ViewTooltip
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.patloew.rxlocation.RxLocation
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.Repository.StationApiRepository
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.views.ListenerOnlyTarget
import com.norterix.tracmo.Station.views.PinView
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.activity.MainActivity
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.ui.MapStyleHelper
import io.paperdb.Paper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.text.SimpleDateFormat

class StationActivity : LocaleBaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener{

    private lateinit var mapFragment : SupportMapFragment
    private lateinit var mMap : GoogleMap
    /**
     * Holds the single open hint bubble so it can be closed before a new one is shown, or when
     * markers are cleared.
     */
    private var tooltip : ViewTooltip.TooltipView? = null
    private val tag = StationActivity::class.java.simpleName
    private val dimAlpha : Float = 0.4f//Dim alpha for markers and icon list
    private val fullAlpha : Float = 1.0f
    /**
     * Filled asynchronously as Glide finishes each icon, so list order may differ from station
     * order; the marker tag, not the list position, gives the station index.
     */
    private val markers = arrayListOf<Marker>()//Arraylist of station markers
    private var markersPending = false//Set when the station list came before the map
    /**
     * Must be assigned, by a fetch or by loadSavedStations, before any index-based lookup below
     * runs, because it is lateinit.
     */
    private lateinit var stationInfos : List<T4Info>//Arraylist of station information
    private val disposables = CompositeDisposable()
    private lateinit var myRepository: StationApiRepository
    private var isMapMode = true//Indicates whether to show indoor map or outdoor map
    lateinit var rxLocation: RxLocation
    private val fakeViewOnNav by lazy { findViewById<View>(ViewIds.fakeViewOnNav) }
    private val ivEdit by lazy { findViewById<ImageView>(ViewIds.ivEdit) }
    private val ivIndoorMap by lazy { findViewById<PinView>(ViewIds.ivIndoorMap) }
    private val ivIndoorToggle by lazy { findViewById<ImageView>(ViewIds.ivIndoorToggle) }
    private val layoutNav by lazy { findViewById<View>(ViewIds.layoutNav) }
    private val rvStationIcons by lazy { findViewById<RecyclerView>(ViewIds.rvStationIcons) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val tvAddress by lazy { findViewById<TextView>(ViewIds.tvAddress) }
    private val tvError by lazy { findViewById<TextView>(ViewIds.tvError) }
    private val tvName by lazy { findViewById<TextView>(ViewIds.tvName) }
    private val tvStationTitle by lazy { findViewById<TextView>(ViewIds.tvStationTitle) }
    private val tvTime by lazy { findViewById<TextView>(ViewIds.tvTime) }

    //Request the coarse location permission when it is not granted
    private fun requestLocationPermission(){
        // Requests when not granted, or when a rationale is advised; request code 1 is the value
        // onRequestPermissionsResult checks for.
        if((ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION)){
            ActivityCompat.requestPermissions(this, arrayOf(ACCESS_COARSE_LOCATION), 1)
        }
    }
    //Checks if the intent has the extra and there is only one station
    private fun isSingleStation() : Boolean{
        val hasExtra = intent.hasExtra(StationKeys.addNewStation)
        // True only when the screen was opened with the add-new-station extra and exactly one
        // station came back; it then drives the hint tooltips in the panel and the icon strip.
        return (hasExtra && (stationInfos.size == 1))
    }
    private fun clearMarkers(){
        markers.clear()
        // GoogleMap.clear removes every drawn marker, so the local list is emptied along with it
        // to keep tags and markers in step.
        mMap.clear()
        layoutNav.visibility = View.GONE
        tooltip?.close()
    }
    //Hide indoor map and show outdoor map
    private fun restoreMapView(){
        ivIndoorMap.visibility = View.GONE
        ivIndoorToggle.setImageResource(R.drawable.btn_indoor_in_android)
        ivIndoorToggle.visibility = View.VISIBLE
        mapFragment.view?.visibility = View.VISIBLE
        isMapMode = true
    }
    private fun getT4Infos(){
        // On success the list is saved twice, to Paper and through the repository as JSON, and
        // both views are rebuilt. On error only the saved copy is read back. The subscription is
        // added to disposables so onDestroy can cancel it.
        val t4Disposable = myRepository.getT4Info()
            .subscribeBy(
                onError = {
                    //Fetch saved station info on error
                    loadSavedStations()
                    Log.e(tag, it.toString())
                },
                onSuccess = {
                    stationInfos = it.T4List.orEmpty()

                    //Save T4 for offline use
                    Paper.book().write(StationKeys.savedT4, stationInfos)
                    Log.i(tag, "Saved T4: ${Paper.book().read<List<T4Info>>(StationKeys.savedT4)}")
                    //Save data for offline persistence
                    val json :String = Gson().toJson(stationInfos)
                    myRepository.saveStationMainInfo(json)
                    setupIconList()
                    addStationMarkers()
                })
        disposables.add(t4Disposable)
    }
    //Adds marker for each station
    private fun addStationMarkers(){
        // Reached before onMapReady when the fetch wins the race; the flag makes onMapReady call
        // this method again once mMap exists.
        if(!::mMap.isInitialized) { markersPending = true; return }
        // Runs on every resume, so old markers are removed first and no pins are duplicated.
        clearMarkers()
        //Load default station bitmap
        val defaultIcon =
            BitmapFactory.decodeResource(resources, R.drawable.icon_station)

        // The index is captured per station so that markers added later from Glide callbacks still
        // carry the right tag.
        for ((index, oneStation) in stationInfos.withIndex()){
            val latLng = LatLng(oneStation.gpsLat, oneStation.gpsLong)
            //Download station icon file
            if(!oneStation.photo.isNullOrBlank()){
                // The photo loads as a circle-cropped bitmap into a listener-only target; the
                // marker itself is created inside the callbacks.
                Glide.with(this).asBitmap()
                    .load(oneStation.photo)
                    .apply(RequestOptions.circleCropTransform())
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // On a failed download the station still gets a pin, drawn with the
                            // default icon.
                            addStationMarker(defaultIcon, latLng, index)
                            // Returning false lets Glide go on to notify the target as well.
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            addStationMarker(resource, latLng, index)
                            return false
                        }
                    })
                    .into(ListenerOnlyTarget())
                    //Display loaded bitmap as station icon on Maps
            }else{//If the station has no icon file, display the default icon
                addStationMarker(defaultIcon, latLng, index)
            }
        }
    }
    //Config toolbar
    private fun setupToolbar(){
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener{
            // When launched for a new station, navigation goes to MainActivity with CLEAR_TOP so
            // the activities above it are dropped; otherwise it acts as the normal back.
            if(intent.hasExtra(StationKeys.addNewStation)){
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            else onBackPressed()
        }
    }
    //Move camera to the last known location
    @SuppressLint("MissingPermission")
    private fun initLocationUpdate(){
        // Called only after setMyLocationEnabled succeeds in onMapReady, so mMap is set and the
        // permission is held. With no last location the success callback does not run and the
        // camera stays where it is.
        val locDisposable = rxLocation.location().lastLocation()
            .subscribeBy(
                onSuccess = {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 15f))
                })
        disposables.add(locDisposable)
    }
    private fun setupMapFragment(){
        // The cast assumes the layout's mapFragment is a SupportMapFragment; the map itself is
        // delivered later through onMapReady.
        mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }
    private fun setupIconList(){
        rvStationIcons.setHasFixedSize(true)//Icons recycler view
        rvStationIcons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)//Horizontal orientation
        // The adapter reads this list, so its positions match the station indexes used as marker
        // tags.
        rvStationIcons.adapter = StationIconAdapter(stationInfos)
    }
    //Load saved station list
    private fun loadSavedStations(){
        val savedJsonData = getSharedPreferences(StationKeys.allT4Info, Context.MODE_PRIVATE)
        if(savedJsonData != null){
            // An empty string is the default when nothing was saved, and in that case the views
            // are left unchanged.
            val infoStr = savedJsonData.getString(StationKeys.stationMainInfo, "")
            if(infoStr != ""){
                val collectionType = object : TypeToken<List<T4Info>>(){}.type
                stationInfos = Gson().fromJson(infoStr, collectionType)
                layoutNav.visibility = View.VISIBLE
                // Only the first saved station's name is shown, while time, address and edit are
                // hidden and a no-internet caution replaces them; the icons and markers are not
                // rebuilt here.
                tvName.text = stationInfos[0].t4Name
                tvTime.visibility = View.GONE//Hide unnecessary views for offline tips
                tvAddress.visibility = View.GONE
                ivEdit.visibility = View.GONE
                tvError.text = getString(R.string.caution_c_no_internet)
                tvError.visibility = View.VISIBLE
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station)

        tvStationTitle.text = "Station"
        rxLocation = RxLocation(this)
        // Builds a high-accuracy request with a 1000 ms interval.
        LocationRequest.create().let {
            it.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            it.interval = 1000 // 1s
        }
        setupMapFragment()
        setupToolbar()
        // Created last in onCreate, before onResume calls getT4Infos, which depends on it.
        myRepository = StationApiRepository(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending fetch and location subscriptions so their callbacks cannot touch views
        // after destruction.
        disposables.clear()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only a single-permission result that was granted is handled; anything else leaves the
        // blue location dot off.
        if (grantResults.size != 1)return
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED)return
        if(requestCode == 1){
            try{
                // Still wrapped in a try because the platform can throw SecurityException if the
                // permission state changes.
                mMap.setMyLocationEnabled(true)
            }catch (se: SecurityException){
                se.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        //Fetching list of stations
        getT4Infos()
        //Hide indoor map, show outdoor map
        isMapMode = true
        // The toggle stays hidden until a station with an indoor map is selected.
        ivIndoorToggle.visibility = View.GONE
        ivIndoorToggle.setImageResource(R.drawable.btn_indoor_in_android)//Switch ImageView to show button for entering Indoor map
        ivIndoorMap.visibility = View.GONE
        mapFragment.view?.visibility = View.VISIBLE
    }

    //Check if there is an indoor map to show for the specific T4
    private fun updateIndoorToggle(position: Int){
        val stationInfo = stationInfos[position]
        val mapId : String? = stationInfo.mapId
        // A station without mapId hides the toggle, so a stale listener from an earlier station
        // cannot be reached.
        if(!mapId.isNullOrBlank()){//If there's indoor map
            ivIndoorToggle.visibility = View.VISIBLE
            // The listener flips between modes. The outdoor map opens the indoor image with the
            // station's indoorX and indoorY pin; otherwise restoreMapView brings the outdoor map
            // back.
            ivIndoorToggle.setOnClickListener {
                if(isMapMode){//If there's an indoor map, switch from outdoor to indoor map
                    showIndoorMap(mapId, PointF(stationInfo.indoorX.toFloat(), stationInfo.indoorY.toFloat()))
                    isMapMode = false
                }
                else restoreMapView()
            }
        }else{//Hide button if there's no indoor map
            ivIndoorToggle.visibility = View.GONE
        }
    }
    //When an icon in IconList is clicked, highlights the target marker, dim others
    private fun highlightMarker(position: Int){
        for(mapMarker in markers){
            // The tag is the station index, so only the matching marker becomes opaque and gets a
            // zoom-15 camera move; every other marker is set to dimAlpha.
            if(mapMarker.tag == position){
                mapMarker.setAlpha(fullAlpha)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapMarker.position, 15f))
                //Check if there is an Indoor map for the specific T4
                updateIndoorToggle(position)
            }
            else mapMarker.setAlpha(dimAlpha)
        }
    }
    //Display T4 info
    private fun showStationInfo(position: Int){
        val stationInfo = stationInfos[position]
        layoutNav.visibility = View.VISIBLE
        tvName.text = stationInfo.t4Name
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
        // lastSeenTime is treated as seconds and multiplied into milliseconds for the formatter;
        // 90 becomes 90000.
        tvTime.text = dateFormat.format(stationInfo.lastSeenTime*1000)
        tvAddress.text = stationInfo.address
        if(isSingleStation()){//Hint to show the target T4 can be edited
            tooltip?.close()
            // The tooltip anchors to fakeViewOnNav and stays until closed, since autoHide is off,
            // which is why the old one is closed first.
            tooltip = ViewTooltip.on(this, fakeViewOnNav)
                .position(ViewTooltip.Position.TOP)
                .text(getString(R.string.station_tip_2))
                .autoHide(false, 0)
                .color(Color.rgb(45, 91, 255))
                .show()
        }
        // The listener captures position, so tapping the panel opens the edit screen with that
        // station serialized to JSON under StationKeys.t4Info.
        layoutNav.setOnClickListener {
            tooltip?.close()
            val stationJson : String = Gson().toJson(stationInfos[position])
            val intent = Intent(this, StationEditActivity::class.java)//Start StationEditActivity
            intent.putExtra(StationKeys.t4Info, stationJson)
            startActivity(intent)
        }
    }
    private fun addStationMarker(bitmap: Bitmap, lng: LatLng, index: Int){
        // New markers start dimmed; only a click or an icon selection raises one to full alpha.
        val marker    = createStationMarker(bitmap, lng, dimAlpha)
        // Stores the station index, which onMarkerClick and highlightMarker use to find the
        // station.
        marker.tag = index
        markers.add(marker)
    }

    private fun showIndoorMap(mapId: String, pinPoint: PointF){
        ivIndoorMap.recycle()
        //Load Indoor BitMap
        val indoorMapTarget = Glide.with(this).asBitmap()
            .load(mapId)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    indoorBitmap: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Makes an immutable ARGB_8888 copy, so the view holds its own bitmap rather
                    // than the one Glide handed to the callback.
                    val loadedIndoorMap = indoorBitmap.copy(Bitmap.Config.ARGB_8888, false)
                    ivIndoorMap.setImage(ImageSource.bitmap(loadedIndoorMap!!))
                    // The pin uses the station's indoorX and indoorY from stationInfos, passed in
                    // as pinPoint.
                    ivIndoorMap.setPin(pinPoint)
                    return false
                }
            })
            .into(ListenerOnlyTarget())

        // The outdoor map is hidden right away, before the indoor bitmap arrives; a failed load
        // leaves only the toggle and an empty indoor view.
        mapFragment.view?.visibility = View.GONE
        //Switch ImageView to show button for exiting Indoor map
        ivIndoorToggle.setImageResource(R.drawable.btn_indoor_out_android)
        ivIndoorToggle.visibility = View.VISIBLE
        ivIndoorMap.visibility = View.VISIBLE
    }
    //To show the corresponding T4 info when a marker is clicked
    override fun onMarkerClick(clickedMarker: Marker): Boolean {
        // Assumes every marker was tagged with an Int by addStationMarker.
        val pos : Int = clickedMarker.tag as Int
        markers.forEachIndexed { index, oneMarker ->
            if(oneMarker.tag == pos){
                oneMarker.setAlpha(fullAlpha)
                showStationInfo(pos)
                updateIndoorToggle(pos)
                Log.i(tag, "Target Index: $index")
                val recyclerView = rvStationIcons
                val layoutManager = recyclerView.layoutManager
                // Marker tags equal adapter positions, so the matching icon is found directly.
                // findViewByPosition returns null for icons scrolled off screen, and those keep
                // their old alpha.
                val item = layoutManager?.findViewByPosition(oneMarker.tag as Int)
                item?.alpha = fullAlpha
            }
            else{
                oneMarker.setAlpha(dimAlpha)
                Log.i(tag, "Target Index: $index")
                val recyclerView = rvStationIcons
                val layoutManager = recyclerView.layoutManager
                val item = layoutManager?.findViewByPosition(oneMarker.tag as Int)
                item?.alpha = dimAlpha
            }
        }
        // Returning false keeps the map's default click behaviour, which centres the marker and
        // opens its info window, after the highlighting above.
        return false
    }
    //Creating marker in which the bitmap is superimposed with a pull-up icon
    private fun createStationMarker(bitmap: Bitmap, lng: LatLng, alpha: Float) : Marker{
        val iconWidth = 170
        val iconHeight = 170
        val shadowLen = 8f
        val pullWidth = 20f

        // The canvas is 170 wide and 170 + 20*2 - 5 = 205 tall, leaving room below the circle for
        // the pointer triangle.
        val bmp: Bitmap = Bitmap.createBitmap(iconWidth, iconHeight+pullWidth.toInt()*2-5, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Centre-crops the source into a 162 x 162 square (170 minus the 8 px shadow).
        val cropped: Bitmap = ThumbnailUtils.extractThumbnail(bitmap, iconWidth-shadowLen.toInt(),
            iconHeight-shadowLen.toInt(), 0)
        val shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = 0xFF999999.toInt()
        paint.style = Paint.Style.FILL

        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD
        // Builds a triangle with its apex at (85, 210) and its base from (105, 160) to (65, 160),
        // overlapping the disk's bottom so the two shapes join.
        path.moveTo(iconWidth/2f, iconHeight+pullWidth*2)
        path.lineTo(iconWidth/2f+pullWidth, iconHeight-10f)
        path.lineTo(iconWidth/2f-pullWidth, iconHeight-10f)
        canvas.drawPath(path, paint)
        // A corner radius of half the width turns the 170 square into a full grey disk that frames
        // the photo as its shadow ring.
        canvas.drawRoundRect(RectF(0f, 0f, iconWidth.toFloat(), iconHeight.toFloat()), iconWidth/2f, iconWidth/2f, paint)

        paint.shader = shader
        // The second fill uses the same paint with the photo shader, inset 8 px on each side. A
        // corner radius of 81 on the 154 px square also draws a circle.
        canvas.drawRoundRect(RectF(shadowLen, shadowLen, iconWidth-shadowLen, iconHeight-shadowLen),
                                (iconWidth-shadowLen)/2f, (iconWidth-shadowLen)/2f, paint)

        val markerOption: MarkerOptions = MarkerOptions()
            .position(lng)
            .icon(BitmapDescriptorFactory.fromBitmap(bmp))
            .alpha(alpha)
        // Returns the marker the map drew; the caller tags it and records it.
        return mMap.addMarker(markerOption)
    }

    override fun onMapReady(map: GoogleMap?) {
        map?.let {
            mMap = it
            // Marker clicks are routed to onMarkerClick through this activity.
            mMap.setOnMarkerClickListener(this)
            val settings: UiSettings = mMap.uiSettings
            settings.setMapToolbarEnabled(false)
            MapStyleHelper.applyStyle(mMap, this)
            try {
                //Needs the location permission
                mMap.setMyLocationEnabled(true)
                initLocationUpdate()
            }
            catch (se: SecurityException){requestLocationPermission()}
            // Top padding of 275 px moves the map's controls and centre below content drawn over
            // the top of the map.
            mMap.setPadding(0, 275, 0, 0)
            // Finishes the marker drawing deferred by addStationMarkers when the station list
            // arrived first; the flag is reset before the call.
            if(markersPending) { markersPending = false; addStationMarkers() }
        }
    }

    inner class StationIconAdapter(iconList: List<T4Info>) : RecyclerView.Adapter<StationIconAdapter.IconHolder>() {

        private val stationList = iconList
        /**
         * Records every holder ever created so a click can dim all visible icons; recycled holders
         * are reused, not added again.
         */
        private val holders = arrayListOf<IconHolder>()
        override fun onBindViewHolder(holder: IconHolder, position: Int) {
            val oneIcon = holder.itemView
            Glide.with(this@StationActivity)
                .load(stationList[position].photo)
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions().placeholder(R.drawable.icon_station))
                .into(oneIcon.findViewById<ImageView>(ViewIds.img_pic))
            // Every bound icon starts dimmed, matching the default marker alpha.
            oneIcon.alpha = dimAlpha
            //Hint to show user can click an icon
            val stationTipText = this@StationActivity.getString(R.string.station_tip_1, "Station")
            // With a single new station, each bind shows a persistent hint to the right of the
            // icon, and the click below closes it.
            val tooltip : ViewTooltip.TooltipView? = if(isSingleStation()){
                ViewTooltip.on(oneIcon)
                    .position(ViewTooltip.Position.RIGHT)
                    .text(stationTipText)
                    .autoHide(false, 0)
                    .color(Color.rgb(45, 91, 255))
                    .show()
            }else{
                null
            }
            //Highlight the target icon and its corresponding marker, show T4 info
            oneIcon.setOnClickListener {
                for(item in holders){//Dim all icons
                    item.itemView.alpha= dimAlpha
                }
                tooltip?.close()
                it.alpha = fullAlpha
                highlightMarker(position)
                showStationInfo(position)
                if(!isMapMode)restoreMapView()//Hide indoor map and show outdoor map
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon, parent, false)
            val oneHolder = IconHolder(view)
            holders.add(oneHolder)
            return oneHolder
        }
        override fun getItemCount(): Int {
            // The count comes from the list captured at construction; setupIconList makes a new
            // adapter for each fetched list.
            return stationList.size
        }

        inner class IconHolder(oneIcon: View) : RecyclerView.ViewHolder(oneIcon){
        }
    }
}
