/*
 * Adapts a keyed Receiver to an RxJava SingleSubscriber, passing the key it was created with to
 * the receiver's success or error method. A receiver only has to implement onSuccess, because by
 * default errors are just logged through Timber with the key.
 */
package com.obdaro.android.tools.rx;

import rx.SingleSubscriber;
import timber.log.Timber;

/**
 * Hands a Single's result to a receiver together with the key the request was made for.
 */
public final class KeyedSingleSubscriber<K, T> extends SingleSubscriber<T> {

    public interface Receiver<K, T> {
        void onSuccess(K key, T value);

        default void onError(final K key, final Throwable error) {
            // The key fills the %s, so a failure for key 42 logs "Request for 42 failed" along
            // with the throwable.
            Timber.e(error, "Request for %s failed", key);
        }
    }

    private final Receiver<K, T> receiver;
    private final K key;

    private KeyedSingleSubscriber(final Receiver<K, T> receiver, final K key) {
        this.receiver = receiver;
        this.key = key;
    }

    public static <K, T> KeyedSingleSubscriber<K, T> create(final Receiver<K, T> receiver, final K key) {
        return new KeyedSingleSubscriber<>(receiver, key);
    }

    @Override
    public void onSuccess(final T value) {
        receiver.onSuccess(key, value);
    }

    @Override
    public void onError(final Throwable error) {
        receiver.onError(key, error);
    }
}
