/*
 * Serializes an identifier, map id and indoor X/Y under the same keys T4Info reads.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class UpdateExistingIndoor (
    @SerializedName("t4_id") val t4Id: String,
    @SerializedName("map_id") val mapId: String,
    @SerializedName("indoor_X") val indoorX: Int,
    @SerializedName("indoor_Y") val indoorY: Int
)
