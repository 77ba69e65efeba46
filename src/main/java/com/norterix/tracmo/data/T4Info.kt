/*
 * Holds one record parsed from JSON by Gson, each property bound to its snake_case key through
 * @SerializedName. Status, parameters, network and MQTT data are nested objects of their own
 * types, so one parse fills the whole tree.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

/**
 * Gson matches keys case-sensitively, so indoor_X and indoor_Y keep their capitals; only zone_name
 * and photo are declared nullable.
 */
data class T4Info (

    @SerializedName("t4_id") val T4_ID : String,
    @SerializedName("gps_latitude") val gpsLat : Double,
    @SerializedName("gps_longitude") val gpsLong : Double,
    @SerializedName("indoor_X") val indoorX : Int,
    @SerializedName("indoor_Y") val indoorY : Int,

    @SerializedName("user_id") val userId : String,
    @SerializedName("address") val address : String,
    @SerializedName("desc") val desc : String,
    @SerializedName("t4_name") val t4Name : String,
    @SerializedName("bind_time") val bindTime : Long,
    @SerializedName("map_id") val mapId : String,
    @SerializedName("status") val status : T4Status,
    @SerializedName("config_time") val configTime : Long,
    @SerializedName("lastseen_time") val lastSeenTime : Long,
    @SerializedName("t4_parm") val t4Param : T4Parameter,
    @SerializedName("notify_type") val notifyType : List<Int>,
    @SerializedName("network") val network : T4Network,
    @SerializedName("mqtt_id") val mqttId : MqttConfig,
    @SerializedName("zone_name") val zoneName : String?,
    @SerializedName("photo") val photo : String?,
    @SerializedName("mac_address") val macAddress : String,
    @SerializedName("firmware_version") val firmwareVersion : String
)
