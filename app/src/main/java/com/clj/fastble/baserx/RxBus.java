/*
 * Maps each tag to a list of subjects. Each register call adds a new PublishSubject, and post
 * pushes the content to every subject under that tag. Posts made before anyone registers under a
 * tag are not kept.
 */
package com.clj.fastble.baserx;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Process-wide event bus: every observable registered under a tag receives each post to it.
 */
public class RxBus {
    private static RxBus instance;
    /**
     * The concurrent map and copy-on-write lists let post iterate a snapshot while other threads
     * register or unregister.
     */
    private final ConcurrentHashMap<Object, List<Subject<Object, Object>>> subjects = new ConcurrentHashMap<>();

    public static synchronized RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> Observable<T> register(Object tag) {
        // Serialized, so onNext calls from different threads reach subscribers one at a time.
        Subject<Object, Object> subject = PublishSubject.create().toSerialized();
        subjects.computeIfAbsent(tag, k -> new CopyOnWriteArrayList<>()).add(subject);
        return (Observable<T>) subject;
    }

    public void unregister(Object tag, Observable<?> observable) {
        List<Subject<Object, Object>> list = subjects.get(tag);
        if (list != null) {
            // Works because register returns the subject itself. An emptied list stays in the map.
            list.remove(observable);
        }
    }

    public void post(Object tag, Object content) {
        List<Subject<Object, Object>> list = subjects.get(tag);
        if (list != null) {
            for (Subject<Object, Object> subject : list) {
                subject.onNext(content);
            }
        }
    }
}
