package com.ralvelix.smartcard.network

import rx.Observable
import rx.Subscription

/** The extension form of [runRxLambda] (kept in its own file: both have the same JVM signature). */
fun <T> Observable<T>.runRxLambda(next: (T) -> Unit, error: (Throwable) -> Unit): Subscription =
    runRxLambda(this, next, error)
