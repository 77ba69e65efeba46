package com.norterix.tracmo.station

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.StationDisplayActivity
import com.norterix.tracmo.Station.activity.StationEditActivity
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.services.BindStationService
import com.norterix.tracmo.Station.services.IndoorMapWithLocService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.Station.services.StationUnassignService
import com.norterix.tracmo.Station.services.UploadStationPhotoService
import com.norterix.tracmo.Station.views.WifiListFragment
import com.norterix.tracmo.Station.views.WifiPwdFragment
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.data.BindNewStation
import com.norterix.tracmo.data.T4Id
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.ui.MessageDialog
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.cloud.Stations
import standin.devices.StandInBle
import standin.devices.StandInStation
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import javax.imageio.ImageIO

/** Steps the Station tests share. */
object StationSupport {

    const val PASSWORD = "secret-123"
    const val HOME_WIFI = "HomeNet"
    const val HOME_PASSWORD = "correct horse"

    /**
     * Signs in on the stand-in cloud. The test JVM runs many "app processes" in a row, but
     * ViewModelProviders keeps the first Application's factory for good; a phone has one
     * Application per process, so the factory is made anew for this one.
     */
    fun signIn(email: String) {
        StandInCloud.signIn(email, PASSWORD)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (and its clock, for animations) until the condition holds. */
    fun until(what: String, timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting for $what", condition())
    }

    /** A Station near the phone (through the stand-in BLE client) that reports to the stand-in cloud. */
    fun stationNearby(mac: String): StandInStation {
        val ble = StandInBle.install()
        val station = ble.add(StandInStation(mac))
        station.addNetwork(HOME_WIFI, -55, 6, "10:20:30:40:50:60", 3, HOME_PASSWORD)
        station.addNetwork("Cafe", -75, 11, "10:20:30:40:50:61", 0, "")
        station.setUplink(StandInCloud.get().stations()::online)
        return station
    }

    fun wifiSetup(intent: Intent = Intent(RuntimeEnvironment.getApplication(), StationWifiActivity::class.java)
        .putExtra(StationKeys.isExistingT4, false)): ActivityController<StationWifiActivity> =
        Robolectric.buildActivity(StationWifiActivity::class.java, intent).setup().also { onScreen(it.get()) }

    /**
     * Robolectric leaves every window "app invisible" (its views report GONE window visibility),
     * so animations that wait to be seen (Lottie) never start; the window manager of a phone makes
     * a resumed activity's window visible, as this does.
     */
    fun onScreen(activity: Activity) {
        val root = activity.window.decorView.viewRootImpl
        root.javaClass.getDeclaredMethod("handleAppVisibility", java.lang.Boolean.TYPE).apply { isAccessible = true }.invoke(root, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Sets up a Station from the start up to the password of the network named ssid. */
    fun toPasswordStep(screen: StationWifiActivity, ssid: String) {
        until("the Wi-Fi list") { shown(screen) is WifiListFragment }
        val list = screen.findViewById<RecyclerView>(R.id.rvWifiList)
        until("the network $ssid") { row(list, R.id.tvWifiName, ssid) != null }
        row(list, R.id.tvWifiName, ssid)!!.performClick()
        until("the password step") { shown(screen) is WifiPwdFragment }
    }

    /** The reverse geocoder's answer for every location (tests with @Config(shadows = [PhoneGeocoder::class])). */
    fun addressIs(line: String) {
        PhoneGeocoder.addresses = listOf(Address(Locale.US).apply { setAddressLine(0, line) })
    }

    /** A Station bound to the signed-in account through the app's own bind call, as the cloud keeps it. */
    fun boundStation(mac: String, name: String, lat: Double, lng: Double, address: String): T4Info {
        RetrofitClient.retrofit.create(BindStationService::class.java)
            .bindStationWithRx(token(), ApiConstants.apiVersion, BindNewStation(mac, "$lat", "$lng", name, address))
            .blockingFirst()
        return cloudStation(Stations.idOf(mac))!!
    }

    fun shown(screen: StationWifiActivity): Fragment? =
        screen.supportFragmentManager.findFragmentById(R.id.stationWifiHome)

    /** The intent of the next screen of this class that the activity starts, once it has. */
    fun started(activity: Activity, screen: Class<*>): Intent {
        var found: Intent? = null
        until("${screen.simpleName} to start") {
            while (found == null) {
                val next = shadowOf(activity).nextStartedActivity ?: break
                if (next.component?.className == screen.name) found = next
            }
            found != null
        }
        return found!!
    }

    /** The Station's edit screen, opened from the dashboard (which keeps the Stations for the screens after it). */
    fun editScreen(stationName: String): StationEditActivity {
        val display = Robolectric.buildActivity(StationDisplayActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), StationDisplayActivity::class.java)).setup().get()
        onScreen(display)
        val pager = display.findViewById<ViewPager2>(R.id.vpT4List).getChildAt(0) as RecyclerView
        until("the Station $stationName") { row(pager, R.id.tvT4Name, stationName) != null }
        row(pager, R.id.tvT4Name, stationName)!!.performClick()
        until("$stationName selected") { row(pager, R.id.tvT4Name, stationName)!!.alpha == 1f }
        display.findViewById<ImageView>(R.id.ivStationEdit).performClick()
        return Robolectric.buildActivity(StationEditActivity::class.java, started(display, StationEditActivity::class.java)).setup().get()
    }

    /** The message dialog on screen, if any: its title and text. */
    fun message(): Pair<String, String>? {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog !is MessageDialog || !dialog.isShowing) return null
        return dialog.findViewById<TextView>(R.id.tvTitle).text.toString() to dialog.findViewById<TextView>(R.id.tvContent).text.toString()
    }

    /** Taps the toolbar's up arrow. */
    fun navigateUp(toolbar: Toolbar) {
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    /** The row of a list whose name view reads text, once the list has laid it out. */
    fun row(list: RecyclerView, nameId: Int, text: String): View? {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (child.findViewById<TextView>(nameId)?.text?.toString() == text) return child
        }
        return null
    }

    fun names(list: RecyclerView, nameId: Int): List<String> {
        row(list, nameId, "")
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(nameId).text.toString() }
    }

    private fun token() = "Bearer " + RuntimeEnvironment.getApplication().getSharedPreferences("TCLOUD_SP", 0).getString("access_token", "")

    /** The Station leaves the signed-in account, through the app's own unassign call (as from another phone). */
    fun unassign(t4Id: String) {
        RetrofitClient.retrofit.create(StationUnassignService::class.java)
            .unAssignStationWithRx(token(), ApiConstants.apiVersion, T4Id(t4Id)).blockingFirst()
    }

    /** An indoor map for the Station with its pin, uploaded through the app's own call; the map's URL. */
    fun uploadIndoorMap(t4Id: String, x: Int, y: Int): String =
        RetrofitClient.retrofit.create(IndoorMapWithLocService::class.java)
            .uploadMapAndLocWithRx(token(), ApiConstants.apiVersion, t4Id, x, y, jpeg().toRequestBody("image/jpeg".toMediaType()))
            .blockingFirst().mapId!!

    /** A photo for the Station, uploaded through the app's own call. */
    fun uploadPhoto(t4Id: String) {
        RetrofitClient.retrofit.create(UploadStationPhotoService::class.java)
            .uploadStationPhotoWithRx(token(), ApiConstants.apiVersion, t4Id, jpeg().toRequestBody("image/jpeg".toMediaType()))
            .blockingFirst()
    }

    /** The account's Stations as the stand-in cloud keeps them. */
    fun cloudStation(t4Id: String): T4Info? =
        StandInCloud.get().stations().get(t4Id)?.let { Gson().fromJson(it, T4Info::class.java) }

    /** A small JPEG picture. */
    fun jpeg(width: Int = 64, height: Int = 48): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8))
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return out.toByteArray()
    }

    fun jpegFile(name: String): File =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(jpeg()) }
}

/**
 * Google Maps draws in Google Play services, which Robolectric doesn't have: the map view never
 * calls back. A test hands the screen this recording GoogleMap instead (as getMapAsync would), sets
 * where the user left the camera, and reads the markers the screen drew.
 */
class StationMap {
    val markers = mutableListOf<MarkerOptions>()
    val tags = mutableMapOf<Int, Any?>()
    var camera: LatLng? = null
    var cameraMoves = 0
    private var idleListener: Any? = null
    private var markerClickListener: Any? = null

    val map: GoogleMap = GoogleMap(proxy(IGoogleMapDelegate::class.java) { name, args ->
        when (name) {
            "getCameraPosition" -> camera?.let { CameraPosition(it, 15f, 0f, 0f) }
            "getUiSettings" -> proxy(IUiSettingsDelegate::class.java) { _, _ -> null }
            "setMapStyle" -> true
            "moveCamera", "animateCamera" -> { cameraMoves++; null }
            "setOnCameraIdleListener" -> { idleListener = args!![0]; null }
            "setOnMarkerClickListener" -> { markerClickListener = args!![0]; null }
            "clear" -> { markers.clear(); null }
            "addMarker" -> { markers.add(args!![0] as MarkerOptions); marker(markers.size - 1) }
            else -> null
        }
    })

    /** The user leaves the map at loc: the camera comes to rest there. */
    fun dragTo(loc: LatLng) {
        camera = loc
        idleListener?.let { l -> l.javaClass.methods.first { it.name == "onCameraIdle" }.apply { isAccessible = true }.invoke(l) }
    }

    private fun marker(index: Int): zzt = proxy(zzt::class.java) { name, args ->
        when (name) {
            "getPosition" -> markers[index].position
            "zze" -> { tags[index] = ObjectWrapper.unwrap(args!![0] as IObjectWrapper); null }
            "zzk" -> ObjectWrapper.wrap(tags[index] ?: Unit)
            else -> null
        }
    }

    companion object {
        init {
            // The factories need Play services' delegates; a stand-in is put in only where none is yet.
            if (staticOf(CameraUpdateFactory::class.java, ICameraUpdateFactoryDelegate::class.java) == null) {
                CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { name, args ->
                    ObjectWrapper.wrap(listOf(name) + (args?.toList() ?: listOf()))
                })
            }
            if (staticOf(BitmapDescriptorFactory::class.java, zze::class.java) == null) {
                BitmapDescriptorFactory.zza(proxy(zze::class.java) { name, args -> ObjectWrapper.wrap(args?.firstOrNull() ?: name) })
            }
        }

        private fun staticOf(owner: Class<*>, type: Class<*>): Any? =
            owner.declaredFields.firstOrNull { it.type == type }?.let { it.isAccessible = true; it.get(null) }

        @Suppress("UNCHECKED_CAST")
        private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
            Proxy.newProxyInstance(StationMap::class.java.classLoader, arrayOf(type)) { _, method, args ->
                if (method.name == "asBinder") null else answer(method.name, args) ?: defaultOf(method.returnType)
            } as T

        private fun defaultOf(type: Class<*>): Any? = when (type) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Float.TYPE -> 0f
            java.lang.Double.TYPE -> 0.0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    }
}
