package com.norterix.tracmo.util

import android.os.Build
import android.util.Log

fun isAffectedSamsungAndroid10(fwVersion: String): Boolean = getManufacturer() == "samsung" &&
        getSdkVersion() == Build.VERSION_CODES.Q && !isFwVersionSupported(fwVersion)

fun getManufacturer(): String {
    val manufacturer = Build.MANUFACTURER
    Log.i("BV", manufacturer)
    return manufacturer.toLowerCase()
}

fun getSdkVersion(): Int {
    val sdkVersion = Build.VERSION.SDK_INT
    Log.i("BV", sdkVersion.toString())
    return sdkVersion
}

fun isFwVersionSupported(fwVersion: String): Boolean {
    // Only the first two components of "1.4.3.0408", 1.4, are used: "1.5.0" passes, "1.3.9" and "1" fail,
    // and a non-numeric component makes toInt throw.
    val requiredVersion = "1.4.3.0408".split(".").toList()
    val currentVersion = fwVersion.replace(" ", "").split(".").toList()
    Log.i("BV", fwVersion)
    // Only the first two version components are compared
    return requiredVersion.size >= 2 && currentVersion.size >= 2 &&
            (currentVersion[0].toInt() > requiredVersion[0].toInt() ||
                    currentVersion[0].toInt() == requiredVersion[0].toInt() &&
                    currentVersion[1].toInt() >= requiredVersion[1].toInt())
}
