/*
 * Abstract broadcast receiver whose onReceive is empty, leaving any handling to subclasses.
 */
package com.norterix.tracmo.base.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class FallbackReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
