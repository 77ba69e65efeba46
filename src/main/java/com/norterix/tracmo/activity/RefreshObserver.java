/*
 * Observer of Long values that, for each value, logs and then turns off the main activity's
 * refresh indicator. It ignores subscription, errors and completion, so an error leaves the
 * indicator as it was.
 */
package com.norterix.tracmo.activity;

import com.norterix.tracmo.util.TracMoUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Stops the refresh indicator of the main activity whenever a value arrives
 */

class RefreshObserver implements Observer<Long> {

    final MainActivity activity;

    RefreshObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Long i) {
        TracMoUtils.logInfo(activity.tag, "setRefreshing false");
        activity.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(Throwable e) {}

    @Override
    public void onComplete() {}
}
