/*
 * Hands a value back to a Receiver on the main thread after a given delay. Impl keeps one pending
 * delay: starting a new one cancels the old, so only the latest value is delivered, and cancel
 * drops the pending one.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface DelayInteractor<DATA> {

    void startDelay(
            Receiver<DATA> receiver,
            DATA data,
            long count,
            TimeUnit timeUnit
    );
    void cancel();

    interface Receiver<DATA> {
        void onDelayComplete(DATA data);
    }

    class Impl<DATA> implements DelayInteractor<DATA>, KeyedSingleSubscriber.Receiver<DelayInteractor.Receiver<DATA>, DATA> {

        private Subscription subscription;

        @Override
        public void startDelay(
                final Receiver<DATA> receiver,
                final DATA data,
                final long count,
                final TimeUnit timeUnit
        ) {
            if (null != subscription) {
                subscription.unsubscribe();
            }
            // delay waits on RxJava's computation scheduler by default, then observeOn moves
            // delivery to the main thread. For example, count 500 with MILLISECONDS delivers data
            // about half a second later.
            subscription = Observable.just(data)
                    .delay(count, timeUnit)
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            if (null != subscription) {
                subscription.unsubscribe();
                subscription = null;
            }
        }

        @Override
        public void onSuccess(final Receiver<DATA> receiver, final DATA data) {
            receiver.onDelayComplete(data);
        }

        /**
         * Errors are only logged and the receiver gets no callback, so from the receiver's side a
         * failed delay looks like one that never completes.
         */
        @Override
        public void onError(@SuppressWarnings("rawtypes") final Receiver receiver, final Throwable throwable) {
            Timber.w(
                    throwable,
                    "Error when attempting delay for receiver %s",
                    receiver
            );
        }
    }

}
