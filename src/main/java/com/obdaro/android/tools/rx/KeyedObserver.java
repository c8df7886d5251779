/*
 * Wraps a Receiver so that one receiver can watch several RxJava Observables and tell their events
 * apart by the key each subscriber was made with. Each of the three Subscriber callbacks passes
 * straight through with the key added in front.
 */
package com.obdaro.android.tools.rx;

import rx.Subscriber;

/**
 * Hands each event of an Observable to a receiver together with the key it was subscribed for.
 */
public final class KeyedObserver<K, T> extends Subscriber<T> {

    public interface Receiver<K, T> {
        void onCompleted(K key);

        void onError(K key, Throwable error);

        void onNext(K key, T value);
    }

    private final Receiver<K, T> receiver;
    /**
     * Fixed for the life of the subscriber; a null key is passed on as is.
     */
    private final K key;

    private KeyedObserver(final Receiver<K, T> receiver, final K key) {
        this.receiver = receiver;
        this.key = key;
    }

    public static <K, T> KeyedObserver<K, T> create(final Receiver<K, T> receiver, final K key) {
        return new KeyedObserver<>(receiver, key);
    }

    @Override
    public void onCompleted() {
        receiver.onCompleted(key);
    }

    @Override
    public void onError(final Throwable error) {
        receiver.onError(key, error);
    }

    @Override
    public void onNext(final T value) {
        receiver.onNext(key, value);
    }
}
