/*
 * Declares a class that holds a private nullable Context and an empty companion object.
 */
package com.norterix.tracmo.util

import android.content.Context

class AppContextHolder {
    private var context: Context? = null

    companion object
}
