/*
 * Gson reads a numeric code, an info string and a result flag from the response.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class UpdateG3FwResponse (@SerializedName("code")val code: Int, @SerializedName("info")val info: String, @SerializedName("result")val result: Boolean)
