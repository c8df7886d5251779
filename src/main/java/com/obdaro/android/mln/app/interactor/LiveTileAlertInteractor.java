/*
 * Fetches a single live tile alert from AppAlertService and hands it to a caller-supplied receiver
 * on the Android main thread. Impl keeps at most one request open: a new request unsubscribes the
 * previous one, and cancelRequest drops it. Results come back through onSuccess and onError, where
 * the receiver given to the request is passed back as the key, so one Impl serves whichever
 * receiver asked last.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface LiveTileAlertInteractor {


    void requestLiveTileAlert( AlertReceiver receiver );

    void cancelRequest();

    interface AlertReceiver {
        void onLiveTileAlert( LiveTileAlert alert );
        void onNoAlertFound();
    }

    class Impl implements LiveTileAlertInteractor, KeyedSingleSubscriber.Receiver<AlertReceiver,LiveTileAlert> {

        private final AppAlertService alertService;
        private Subscription request;

        public Impl( AppAlertService alertService ) {
            this.alertService = alertService;
        }

        @Override
        public void requestLiveTileAlert( AlertReceiver receiver ) {
            if( request != null ) {
                request.unsubscribe();
            }

            // toSingle turns an empty or multi-item alert stream into an error, so onError, and
            // therefore onNoAlertFound, also covers the case where no alert is emitted.
            request = alertService.getLiveTileAlert()
                    .toSingle()
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( KeyedSingleSubscriber.create( this, receiver ) );
        }

        @Override
        public void cancelRequest() {
            if( request != null ) {
                request.unsubscribe();
                request = null;
            }
        }

        @Override
        public void onSuccess( AlertReceiver key, LiveTileAlert value ) {
            key.onLiveTileAlert( value );
        }

        @Override
        public void onError( AlertReceiver key, Throwable error ) {
            Timber.i( "Request for live tile alert failed with error %s", error.getMessage() );
            key.onNoAlertFound();
        }
    }
}
