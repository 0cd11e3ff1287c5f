/*
 * Records each tag with its observable, so clear() can both unsubscribe and remove the subject
 * from RxBus. This stops later posts from reaching it.
 */
package com.clj.fastble.baserx;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * A screen's subscriptions to the RxBus; events arrive on the main thread. clear() ends them all.
 */
public class RxManager {
    private final List<Object[]> registered = new ArrayList<>();
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public <T> void on(String eventName, Action1<T> action) {
        Observable<T> observable = RxBus.getInstance().register(eventName);
        registered.add(new Object[]{eventName, observable});
        // The unbounded buffer queues bursts, such as BLE frames, while the main thread is busy,
        // instead of failing with a backpressure error.
        subscriptions.add(observable.onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread()).subscribe(action));
    }

    public void post(Object tag, Object content) {
        RxBus.getInstance().post(tag, content);
    }

    public void clear() {
        // clear() on a CompositeSubscription unsubscribes but leaves it usable, so on() still
        // works after clear().
        subscriptions.clear();
        for (Object[] r : registered) {
            RxBus.getInstance().unregister(r[0], (Observable<?>) r[1]);
        }
        registered.clear();
    }
}
