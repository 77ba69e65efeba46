/*
 * Abstract broadcast receiver whose onReceive does nothing with the context or intent.
 */
package com.norterix.tracmo.base.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class BaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
    

}
