/*
 * Gson reads the JSON key "id" into the shareId property through SerializedName.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ShareIdVO(@SerializedName("id") val shareId: String)
