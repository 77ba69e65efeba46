/*
 * Saves the given email under the key "email" in the private TCLOUD_SP preferences.
 */
package com.norterix.tracmo.util

import android.content.Context

fun saveEmail(ctx: Context, email: String) {
    ctx.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
        .edit().putString("email", email).apply()
}
