/*
 * Broadcast receiver that stops playback on the application-wide rxAudio object whenever it
 * receives any intent, whatever that intent contains.
 */
package com.norterix.tracmo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norterix.tracmo.TracMoApplication

class StopAudioReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        TracMoApplication.rxAudio.stopPlayback()
    }

    companion object ReceiverHelper

}
