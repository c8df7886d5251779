/*
 * Broadcasts events of one type to the subscribers present at the moment of sending, through a
 * publish subject wrapped so that sends from several threads are serialized.
 */
package com.obdaro.android.tools.rx;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;
import timber.log.Timber;

/**
 * A named bus: what is sent reaches those subscribed at that time.
 */
public final class RxBus<T> {
    private final String name;
    private final Subject<T, T> subject;

    private RxBus(final String name, final Subject<T, T> subject) {
        this.name = name;
        this.subject = subject;
    }

    public static <T> RxBus<T> publishBus(final String name) {
        return new RxBus<>(name, new SerializedSubject<>(PublishSubject.<T>create()));
    }

    public void send(final T event) {
        // Each event is logged at debug level with the bus name before it is delivered.
        Timber.d("%s: %s", name, event);
        subject.onNext(event);
    }

    public Observable<T> asObservable() {
        // Hides the subject so subscribers cannot push events into the bus themselves.
        return subject.asObservable();
    }
}
