/*
 * Holds one lazily created CompositeDisposable, visible only within this file.
 */
package com.norterix.tracmo.Repository

import io.reactivex.disposables.CompositeDisposable

private val G3FwVersionUpdateCompositeDisposable by lazy { CompositeDisposable() }
