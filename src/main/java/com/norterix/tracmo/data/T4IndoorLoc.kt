/*
 * Gson model placing a T4 id on a map by indoor X and Y; ids default to null and coordinates to 0.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class T4IndoorLoc(
        @SerializedName("t4_id")
        private var t4Id: String? = null,

        @SerializedName("map_id")
        private var mapId: String? = null,

        @SerializedName("indoor_X")
        private var indoorX: Int = 0,

        @SerializedName("indoor_Y")
        private var indoorY: Int = 0)
