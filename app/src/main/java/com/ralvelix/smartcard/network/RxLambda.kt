package com.ralvelix.smartcard.network

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Runs the request on the io scheduler and delivers the result or the error on the main thread. */
fun <T> runRxLambda(observable: Observable<T>, next: (T) -> Unit, error: (Throwable) -> Unit): Subscription =
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ next(it) }, { error(it) })
