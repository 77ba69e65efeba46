/*
 * Carries a status code, an error code and an error message that may be null.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class T4Status (
    @SerializedName("status_code") val statusCode : Int,
    @SerializedName("error_code") val errorCode : Int,
    @SerializedName("error_msg") val errorMsg : String?
)
