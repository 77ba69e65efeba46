/*
 * Returns "Bearer " plus the access_token in TCLOUD_SP, reread on each call; a missing token
 * leaves only the prefix.
 */
package com.norterix.tracmo.util

import android.content.Context

class AuthHeaderProvider(private val context: Context) : () -> String {
    override fun invoke(): String {
        val pref = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
        return "Bearer ${pref.getString("access_token", "")}"
    }
}
