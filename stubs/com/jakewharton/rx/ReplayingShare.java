/*
 * Replacement for ReplayingShare (com.jakewharton.rx, not served here): shares one upstream
 * subscription among all subscribers and hands each new subscriber the last value seen, if any.
 */
package com.jakewharton.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public final class ReplayingShare<T> implements ObservableTransformer<T, T> {
    private static final ReplayingShare<Object> INSTANCE = new ReplayingShare<>();

    @SuppressWarnings("unchecked")
    public static <T> ReplayingShare<T> instance() {
        return (ReplayingShare<T>) INSTANCE;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        Object[] last = new Object[1];
        Observable<T> shared = upstream
                .doOnSubscribe(d -> last[0] = null)
                .doOnNext(value -> last[0] = value)
                .share();
        return Observable.defer(() -> {
            @SuppressWarnings("unchecked")
            T seen = (T) last[0];
            return seen == null ? shared : shared.startWith(seen);
        });
    }
}
