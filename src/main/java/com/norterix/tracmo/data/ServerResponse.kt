/*
 * Gson model of a generic server reply: a result flag, a code, and optional map, image, id, photo,
 * color, assignment and name fields.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep these defaults: false, 0 or null.
 */
data class ServerResponse(
        @SerializedName("result")
        var result: Boolean = false,

        @SerializedName("code")
        var code: Int = 0,

        @SerializedName("map_id")
        var mapId: String? = null,

        @SerializedName("image_url")
        var imgUrl: String? = null,

        @SerializedName("t4_id")
        var T4Id: String? = null,

        @SerializedName("photo")
        var photo: String? = null,

        @SerializedName("color_code")
        var colorCode: String? = null,

        @SerializedName("assign_parm")
        var assignParam: Int = 0,

        @SerializedName("default_name")
        var defaultName: String? = null,

        @SerializedName("info")
        var info: String? = null
) {
        /**
         * Returns photo unchanged, possibly null.
         */
        fun getPhotoValue() = photo
}
