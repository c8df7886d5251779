/*
 * Backs a notification settings screen: it reads weather channels and their per-user configs from
 * the channel manager, turns them into display rows, and pushes those rows and several on/off
 * flags into whatever view is attached. User actions (adding a location, toggling a location's
 * alerts, toggling news alerts) first update the stored channel config and then redraw the
 * location list and the alert-option flag. When a change turns a channel's alerts on or off, a
 * push subscribe or unsubscribe request is sent in the background using the current push token.
 * The view is held only weakly and every update is skipped while none is attached.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class NotificationSettingsPresenter {

    private final PushModule pushModule;
    private final ChannelManager<WeatherContentChannel> manager;
    /**
     * Starts out empty so that calls made before attachView, or after detatchView, find no view
     * and skip UI updates.
     */
    private WeakReference<NotificationSettingsView> viewRef = new WeakReference<>(null);
    /**
     * Seeded from the constructor and changed only by setNewsAlertsEnabled; it feeds both the news
     * toggle and shouldEnableAlertOption.
     */
    private boolean didUserOptInNewsPush;
    /**
     * Read once from the weather module at construction; only
     * shouldEnableWeatherAlertsPushSettings uses it.
     */
    private boolean weatherPushEnabled;
    private boolean debugEnabled;

    public NotificationSettingsPresenter(
        WeatherModule weatherModule,
        PushModule pushModule,
        boolean didUserOptInNewsPush,
        boolean debugEnabled
    ) {
        this.manager = weatherModule.getManager();
        this.pushModule = pushModule;
        this.didUserOptInNewsPush = didUserOptInNewsPush;
        this.weatherPushEnabled = weatherModule.isWeatherAlertsEnabled();
        this.debugEnabled = debugEnabled;
    }

    /**
     * Stores the view and then fills every part of it from current state, so a view attached again
     * after detatchView gets a full redraw.
     */
    public void attachView(NotificationSettingsView view) {
        viewRef = new WeakReference<>(view);
        view.setWeatherLocations(createLocationList());
        view.setAlertOptionsEnabled(shouldEnableAlertOption());
        view.setNewsAlertsEnabled(didUserOptInNewsPush);
        view.enableNewsPushSettings(pushModule.doesAppSupportPush());
        view.enableWeatherLocationSettings(shouldEnableWeatherAlertsPushSettings());
    }

    public void detatchView() {
        viewRef = new WeakReference<>(null);
    }

    /**
     * A channel that supports push is stored with user push switched on and is registered with the
     * push service right away. Any other channel gets the default config and no request is sent.
     * Either way the list is rebuilt afterwards so the new location shows up.
     */
    public void addLocation(WeatherContentChannel channel) {
        UserChannelConfig config;
        if (channel.isPushEnabled()) {
            config = new UserChannelConfig.Builder().setUserPush(true).build();
            updateChannelRegistration(channel, true);
        } else {
            config = UserChannelConfig.DEFAULT;
        }
        manager.setChannelConfig(channel, config);
        final NotificationSettingsView view = viewRef.get();
        if (view != null) {
            view.setWeatherLocations(createLocationList());
            view.setAlertOptionsEnabled(shouldEnableAlertOption());
        }
    }

    /**
     * Changes only local state and the view; no push request is made here.
     */
    public void setNewsAlertsEnabled(boolean enabled) {
        didUserOptInNewsPush = enabled;
        final NotificationSettingsView view = viewRef.get();
        if (view != null) {
            view.setNewsAlertsEnabled(enabled);
            view.setAlertOptionsEnabled(shouldEnableAlertOption());
        }
    }

    /**
     * Starts from the channel's existing config via newBuilder, so only the user-push flag changes
     * and any other settings are kept. The stored config is updated whatever the push request
     * later returns, because that request runs asynchronously and its result is only logged.
     */
    public void setUserNotification(String channelId, boolean enabled) {
        WeatherContentChannel channel = manager.getChannel(channelId);
        UserChannelConfig config = manager.getConfig(channelId).newBuilder()
            .setUserPush(enabled)
            .build();
        manager.setChannelConfig(channel, config);
        updateChannelRegistration(channel, enabled);
        final NotificationSettingsView view = viewRef.get();
        if (view != null) {
            view.setWeatherLocations(createLocationList());
            view.setAlertOptionsEnabled(shouldEnableAlertOption());
        }
    }

    /**
     * Builds one row per channel, in the order getAllChannels returns them, pairing the channel's
     * own push capability with the user's choice from its config. The returned list is immutable.
     */
    private List<WeatherAlertLocation> createLocationList() {
        ImmutableList.Builder<WeatherAlertLocation> builder = ImmutableList.builder();
        for (WeatherContentChannel channel : manager.getAllChannels()) {
            UserChannelConfig config = manager.getConfig(channel.getChannelId());
            String channelDisplayName = getChannelDisplayName(channel);
            WeatherAlertLocation alertLocation = new WeatherAlertLocation(
                channel.getChannelId(),
                channelDisplayName,
                channel.isPushEnabled(),
                config.isUserPush()
            );
            builder.add(alertLocation);
        }

        return builder.build();
    }

    /**
     * With debug on, a channel named "Home" with id "42" is shown as "Home (42)"; otherwise just
     * "Home".
     */
    private String getChannelDisplayName(WeatherContentChannel channel) {
        String result;
        if (debugEnabled) {
            result = channel.getName() + " (" + channel.getChannelId() + ")";
        } else {
            result = channel.getName();
        }
        return result;
    }

    /**
     * True when the user opted into news and the app supports push, or when at least one channel
     * has push opted in. For example, news opt-in with push unsupported and no opted-in channel
     * gives false.
     */
    private boolean shouldEnableAlertOption() {
        return (didUserOptInNewsPush && pushModule.doesAppSupportPush()) ||
            ChannelUtils.anyChannelHasPushOptedIn(manager);
    }

    private boolean shouldEnableWeatherAlertsPushSettings() {
        return weatherPushEnabled || ChannelUtils.anyChannelHasPushOptedIn(manager);
    }

    /**
     * Does nothing when no push token is present, so the change stays local only. Otherwise it
     * calls subscribe or unsubscribe for the channel id and adds the resulting subscription to the
     * push module's background subscription, so the request is held there rather than by this
     * presenter. Both success and failure are only logged.
     */
    private void updateChannelRegistration(final ContentChannel channel, final boolean enableAlerts) {
        ChannelPushService service = pushModule.getChannelPushService();
        Optional<String> tokenOptional = pushModule.getGcmPushToken();
        if (tokenOptional.isPresent()) {
            String token = tokenOptional.get();
            Observable<PushSubscriptionResponse> response;
            Subscription subscription;
            if (enableAlerts) {
                response = service.subscribeToChannel(token, channel.getChannelId());
            } else {
                response = service.unsubscribeToChannel(token, channel.getChannelId());
            }

            subscription = response.subscribe(
                new Action1<PushSubscriptionResponse>() {
                    @Override
                    public void call(PushSubscriptionResponse pushSubscriptionResponse) {
                        Timber.i(
                            "Channel Push for %s (%s) subscribed = %s",
                            channel.getName(),
                            channel.getChannelId(),
                            pushSubscriptionResponse.getSubscribed()
                        );
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(
                            "Failed to %s from channel %s (%s)",
                            enableAlerts ? "subscribe" : "unsubscribe",
                            channel.getName(),
                            channel.getChannelId()
                        );
                    }
                }
            );
            pushModule.getBackgroundPushSub()
                      .add(subscription);
        }
    }

    public interface NotificationSettingsView {
        void setWeatherLocations(List<WeatherAlertLocation> locations);

        void setAlertOptionsEnabled(boolean enabled);

        void setNewsAlertsEnabled(boolean enabled);

        void enableNewsPushSettings(boolean enable);

        void enableWeatherLocationSettings(boolean enable);
    }

    /**
     * Immutable row for one weather location: pushEnabled is whether the channel itself offers
     * push, and userPush is whether the user turned it on.
     */
    public static class WeatherAlertLocation {

        private final String channelId;
        private final String name;
        private final boolean pushEnabled;
        private final boolean userPush;

        public WeatherAlertLocation(String channelId, String name, boolean pushEnabled, boolean userPush) {
            this.channelId = channelId;
            this.name = name;
            this.pushEnabled = pushEnabled;
            this.userPush = userPush;
        }

        public String getChannelId() {
            return this.channelId;
        }

        public String getName() {
            return name;
        }

        public boolean isPushEnabled() {
            return pushEnabled;
        }

        public boolean isUserPush() {
            return userPush;
        }
    }
}
