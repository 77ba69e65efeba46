/*
 * Forwards an error from the last-location stream into the view model's exceptionSubject, so its
 * subscribers receive it.
 */
package com.norterix.tracmo.Station.viewModel

internal class LastLocationOnError(private val model: StationDisplayViewModel) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        model.exceptionSubject.onNext(it)
    }
}
