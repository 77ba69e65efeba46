/*
 * Function object that returns a new, empty CompositeDisposable on every call.
 */
package com.norterix.tracmo.util

import io.reactivex.disposables.CompositeDisposable

object StpApiRepositoryCompositeDisposable : () -> CompositeDisposable {
    override fun invoke(): CompositeDisposable = CompositeDisposable()
}
