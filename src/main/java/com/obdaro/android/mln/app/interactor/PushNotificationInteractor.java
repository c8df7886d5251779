/*
 * Relays push messages from an injected observable to one receiver at a time on the Android main
 * thread. monitorAlerts replaces any earlier subscription, so only the latest receiver gets
 * messages, and endMonitoring stops delivery. KeyedObserver routes each message to onNext with the
 * receiver as key, which forwards it through onNewPush. Completion and errors are only logged and
 * never reach the receiver.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.tools.rx.KeyedObserver;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface PushNotificationInteractor {

    void monitorAlerts( Receiver alertReceiver );

    void endMonitoring();

    interface Receiver {
        void onNewPush( PushMessage pushMessage );
    }

    class Impl implements PushNotificationInteractor, KeyedObserver.Receiver<Receiver,PushMessage> {

        private final Observable<PushMessage> pushMessageObservable;
        private Subscription subscription;

        public Impl( Observable<PushMessage> pushMessageObservable ) {
            this.pushMessageObservable = pushMessageObservable;
        }

        @Override
        public void monitorAlerts( Receiver alertReceiver ) {
            // Unsubscribing first keeps a second call from leaving two receivers attached to the
            // same stream.
            if( subscription != null ) {
                subscription.unsubscribe();
            }

            subscription = pushMessageObservable.observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( KeyedObserver.create( this, alertReceiver ) );
        }

        @Override
        public void endMonitoring() {
            if( subscription != null ) {
                subscription.unsubscribe();
            }
        }

        @Override
        public void onCompleted( Receiver key ) {
           Timber.i( "Push bus completed which I didn't think should happen" );
        }

        @Override
        public void onError( Receiver key, Throwable e ) {
            // The receiver is not told; after an error the stream delivers no more messages.
            Timber.e( e, "hit error when monitoring for new push messages" );
        }

        @Override
        public void onNext( Receiver key, PushMessage value ) {
            key.onNewPush( value );
        }
    }
}
