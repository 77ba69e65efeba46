package com.norterix.tracmo.Station.views

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * A Glide target that keeps nothing, for loads whose RequestListener does the work: loaded into it,
 * the listener is called on the main thread (submit() has Glide 4.9 and later call it on a loader
 * thread, where the views it fills can't be touched).
 */
class ListenerOnlyTarget<T : Any> : CustomTarget<T>() {
    override fun onResourceReady(resource: T, transition: Transition<in T>?) {
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
