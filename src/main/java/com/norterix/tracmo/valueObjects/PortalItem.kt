/*
 * Bundles an icon id, a title, an optional description (null by default) and the Activity class to
 * open.
 */
package com.norterix.tracmo.valueObjects

import android.app.Activity

data class PortalItem (val iconPic: Int, val title: String, val desc: String? = null, val activityTo: Class<out Activity>)
