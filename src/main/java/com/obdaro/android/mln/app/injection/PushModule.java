/*
 * Holds the push setup fixed at construction, namely whether the app supports push, the optional
 * GCM token and the two push services, together with shared runtime state. A composite
 * subscription gathers push requests that must keep running, and a publish subject relays incoming
 * push messages: onNewAlert feeds them in and getNotificationObservable hands them out.
 * Subscribers receive only the messages published after they subscribe.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;

import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.google.common.base.Optional;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The app's push setup: its GCM token, the push services it registers with, and the pushes received while
 * it runs.
 */
public class PushModule {

    private final Context context;
    private final boolean appSupportsPush;
    private final Optional<String> gcmPushToken;
    private final ChannelPushService channelPushService;
    private final GeneralPushService generalPushService;
    private final CompositeSubscription backgroundPushSub = new CompositeSubscription();
    private final PublishSubject<PushMessage> notifications = PublishSubject.create();

    public PushModule(final Context context, final boolean appSupportsPush, final Optional<String> gcmPushToken,
                      final ChannelPushService channelPushService, final GeneralPushService generalPushService) {
        // Keeps the application context, so the module holds no reference to an Activity that was
        // passed in.
        this.context = context.getApplicationContext();
        this.appSupportsPush = appSupportsPush;
        this.gcmPushToken = gcmPushToken;
        this.channelPushService = channelPushService;
        this.generalPushService = generalPushService;
    }

    public boolean doesAppSupportPush() {
        return appSupportsPush;
    }

    /**
     * Checked again on every call, unlike the app-support flag, which is fixed at construction.
     */
    public boolean doesDeviceSupportPush() {
        return PushUtils.checkPlayServices(context);
    }

    public Optional<String> getGcmPushToken() {
        return gcmPushToken;
    }

    public ChannelPushService getChannelPushService() {
        return channelPushService;
    }

    public GeneralPushService getGeneralPushService() {
        return generalPushService;
    }

    /** Holds the subscription requests that outlive the screen that made them. */
    public CompositeSubscription getBackgroundPushSub() {
        // The same CompositeSubscription is returned each time; once it is unsubscribed, RxJava
        // unsubscribes anything added to it later at once.
        return backgroundPushSub;
    }

    public Observable<PushMessage> getNotificationObservable() {
        // asObservable hides the subject, so callers can only listen; onNewAlert is the one way
        // in.
        return notifications.asObservable();
    }

    public void onNewAlert(final PushMessage message) {
        // There is no replay: a message published while nobody is subscribed is lost.
        notifications.onNext(message);
    }
}
