/*
 * Fetches the apps for an app id and setup id, and reports the result to a Receiver as a login
 * outcome. Impl keeps one Subscription. Each request first cancels the previous one, gathers every
 * emitted AppDescription into one list, and delivers it on the Android main thread. Delivery goes
 * through KeyedSingleSubscriber, which hands the receiver back to onSuccess or onError.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.applist.AppList;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.network.OkNetwork;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public interface AppListLoginInteractor {

    void requestApps(String appId, String setupId, Receiver receiver);
    boolean isRequesting();
    void cancelRequest();

    class Impl implements AppListLoginInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<AppDescription>>{

        private final OkNetwork network;
        private Subscription subscription;

        public Impl(final OkNetwork network) {
            this.network = network;
        }

        @Override
        public void requestApps(final String appId, final String setupId, final Receiver receiver) {
            // Unsubscribing first means that a receiver from an earlier request gets no callback
            // once a new request starts.
            if(subscription != null) {
                subscription.unsubscribe();
            }
            subscription = AppList.getApps(network, appId, setupId)
                                  .toList()
                                  .toSingle()
                                  .observeOn(AndroidSchedulers.mainThread())
                                  .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public boolean isRequesting() {
            // True from the start of a request until its subscription is unsubscribed.
            // cancelRequest leaves the field set, so it is the isUnsubscribed check that makes
            // this report false afterwards.
            return null != subscription && !subscription.isUnsubscribed();
        }

        @Override
        public void cancelRequest() {
            if(subscription != null) {
                subscription.unsubscribe();
            }
        }

        @Override
        public void onSuccess(final Receiver receiver, final List<AppDescription> appInfoList) {
            receiver.onLoginSuccess(appInfoList);
        }

        /**
         * The Throwable is dropped; the receiver only learns that login failed.
         */
        @Override
        public void onError(final Receiver receiver, final Throwable throwable) {
            receiver.onLoginFailed();
        }
    }

    interface Receiver {
        void onLoginSuccess(List<AppDescription> apps);
        void onLoginFailed();
    }
}
