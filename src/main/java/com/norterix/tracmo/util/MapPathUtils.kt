/*
 * Checks whether an Int is one of seven fixed station codes, logging each check. Also formats
 * epoch milliseconds as yyyy/MM/dd HH:mm.
 */
@file:JvmName("MapPathUtils")

package com.norterix.tracmo.util

import com.norterix.tracmo.util.TracMoUtils.logWarning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val stationCodes = arrayOf(402, 403, 405, 406, 410, 411, 412)

fun isStationCode(tObject: Int?): Boolean {
    logWarning("MapPathUtil", "StationCode:" + tObject)
    // Null is logged as "null" and returns false, because the array holds only non-null values.
    return stationCodes.contains(tObject)
}

// Convert local time to the specified format string
fun formatTimestamp(timeInMillis: Long): String {
    val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
    return sdf.format(Date(timeInMillis))
}
