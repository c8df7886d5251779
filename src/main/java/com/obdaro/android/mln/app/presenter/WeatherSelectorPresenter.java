/*
 * Drives a weather location picker whose list always starts with a "nearby" row at position 0,
 * backed by the resolved location channel or the default channel, followed by the user's managed
 * channels shifted down by one. attachView builds placeholder rows from the channel manager and
 * the shared weather state, then starts refreshConditions. The add, remove, move, select and units
 * methods update the manager or state first and then mirror the change to the view, which is held
 * weakly so it can be absent. Refreshes fetch current conditions plus the single most important
 * alert per channel, merge and buffer the results, and route each one to its row by channel id on
 * the observe scheduler.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.data.WeatherInfoImpl;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelType;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.weather.data.v1.Alert;
import com.obdaro.mlndata.weather.data.v1.AlertSeverity;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.utils.Alerts;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class WeatherSelectorPresenter {
    public static final String TAG = WeatherSelectorPresenter.class.getSimpleName();
    /**
     * Synthetic id for the nearby row; it never belongs to the channel manager, so each method
     * tests for it before looking an id up there.
     */
    public static final String NEARBY_CHANNEL_ID = TAG + ".NEARBY_CHANNEL_ID";
    /**
     * The nearby row is pinned at view position 0, so every managed channel sits at its manager
     * index plus one.
     */
    private static final int NEARBY_POSITION = 0;

    private final ChannelManager<WeatherContentChannel> channelManager;
    private final WeatherService weatherService;
    private final CurrentWeatherState weatherState;
    /**
     * Both flags are read once at construction and are used only by shouldAllowAlertManagement.
     */
    private final boolean deviceSupportsPush, appHasWxPush;
    private final ChannelPushService pushService;
    private final Optional<String> pushToken;
    /**
     * Supplied by the push module; unsubscribe calls added here are not cancelled by detatchView,
     * which only touches updateSubscriptions.
     */
    private final CompositeSubscription pushSubscriptions;
    private final Scheduler observeScheduler;

    /**
     * A weak reference lets the view be collected while the presenter lives on, so every use reads
     * it again and checks for null.
     */
    private WeakReference<WeatherSelectorView> attachedView = new WeakReference<>(null);
    /**
     * Null until the first refresh and again after detach; addChannel uses it to decide whether to
     * fetch conditions for a new channel.
     */
    private CompositeSubscription updateSubscriptions = null;

    public WeatherSelectorPresenter(
                                 WeatherModule weatherModule,
                                 PushModule pushModule,
                                 Scheduler observeScheduler) {
        channelManager = weatherModule.getManager();
        weatherService = weatherModule.getService();
        weatherState = weatherModule.getState();
        deviceSupportsPush = pushModule.doesDeviceSupportPush();
        appHasWxPush = weatherModule.isWeatherAlertsEnabled();
        pushService = pushModule.getChannelPushService();
        pushToken = pushModule.getGcmPushToken();
        pushSubscriptions = pushModule.getBackgroundPushSub();
        this.observeScheduler = observeScheduler;
    }

    public void attachView(WeatherSelectorView view) {
        // Tears down any previous view and pending updates first, so older subscriptions cannot
        // write into the new view.
        if (attachedView.get() != null || updateSubscriptions != null) {
            detatchView();
        }
        attachedView = new WeakReference<>(view);

        final ImmutableList.Builder<WeatherInfo> initialInfoBuilder = ImmutableList.builder();
        // The nearby row is flagged as default only when no resolved location exists, in which
        // case it shows the default channel.
        final boolean nearbyIsDefault = !weatherState.getResolvedLocationChannel().isPresent();
        WeatherContentChannel nearbyChannel = getNearbyChannel();
        // The nearby row has no config in the manager, so its push flag is always false.
        initialInfoBuilder.add(new WeatherInfoImpl(nearbyChannel, false));
        for (WeatherContentChannel channel : channelManager.getAllChannels()) {
            final UserChannelConfig config = channelManager.getConfig(channel.getChannelId());
            initialInfoBuilder.add(new WeatherInfoImpl(channel, config.isUserPush()));
        }

        // The list is set before the selection, so the selected index refers to rows that already
        // exist.
        view.setNearby(NEARBY_POSITION, nearbyIsDefault);
        view.setWeatherList(initialInfoBuilder.build());
        view.setAlertsEnabled(shouldAllowAlertManagement());
        view.setSelected(getSelectedPosition());
        view.setUnits(weatherState.getTemperatureUnit());

        // Replaces the placeholder rows with conditions and creates updateSubscriptions.
        refreshConditions();
    }

    public void detatchView() {
        if (updateSubscriptions != null) {
            updateSubscriptions.unsubscribe();
            updateSubscriptions = null;
        }
        attachedView = new WeakReference<>(null);
    }

    public void addChannel(WeatherContentChannel channel) {
        final WeatherSelectorView view = attachedView.get();

        // An already managed channel only gets scrolled to and no second row is added; manager
        // index 2 scrolls to row 3.
        if (channelManager.isChannelCached(channel.getChannelId())) {
            int managerPosition = channelManager.getIndexOfChannel(channel.getChannelId());
            int viewPosition = adjustPositionForNearby(managerPosition);
            if (view != null) {
                view.scrollToPosition(viewPosition);
            }
        } else {
            UserChannelConfig defaultConfig = UserChannelConfig.DEFAULT;
            // The channel is stored before its index is read, so getIndexOfChannel can find it.
            channelManager.setChannelConfig(channel, defaultConfig);
            if (view != null) {
                view.appendWeatherInfo(new WeatherInfoImpl(channel, defaultConfig.isUserPush()));
                int addPosition = channelManager.getIndexOfChannel(channel.getChannelId());
                view.scrollToPosition(adjustPositionForNearby(addPosition));
            }

            // Fetches are only made after a refresh has created the composite and before detach;
            // otherwise the new row keeps its placeholder until the next refreshConditions.
            if (updateSubscriptions != null) {
                Subscription subscription = requestWeatherInfoUpdate(channel)
                        .observeOn(observeScheduler)
                        .subscribe(VIEW_UPDATE_CHANNEL);
                updateSubscriptions.add(subscription);
            }
        }

        // In both branches the added channel becomes active, and the selection is read again
        // afterwards so the highlight follows it.
        weatherState.setChannelToActive(channel);
        if (view != null) {
            view.setSelected(getSelectedPosition());
        }
    }

    public void removeChannel(String channelId) {
        // Unknown ids, NEARBY_CHANNEL_ID included, throw IllegalStateException before anything
        // changes.
        Preconditions.checkState(channelManager.isChannelCached(channelId), "unable to remove channel that isn't already in the manager: " + channelId);

        // The index is captured before removal because the manager can no longer report it
        // afterwards; the view row is that index plus one.
        final int channelIndex = channelManager.getIndexOfChannel(channelId);
        boolean userPush = channelManager.getConfig(channelId).isUserPush();
        // The server is told only when the channel had user push and a token exists; the outcome
        // is only logged, and a failure does not stop the local removal below.
        if (userPush && pushToken.isPresent()) {
            Subscription subscription = pushService.unsubscribeToChannel(pushToken.get(), channelId)
                    .subscribe(new Action1<PushSubscriptionResponse>() {
                                   @Override
                                   public void call(PushSubscriptionResponse pushSubscriptionResponse) {
                                        Timber.i("Push unsubscribe completed with subscribed = %s", pushSubscriptionResponse.getSubscribed());
                                    }
                               },
                               new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                       Timber.e(throwable, "Push unSubscribe failed");
                                   }
                               });
            pushSubscriptions.add(subscription);
        }
        channelManager.removeChannel(channelId);

        // If the removed channel was the active one, state falls back to the resolved location so
        // getSelectedPosition does not look up an id that is gone.
        final String activeChannelId = weatherState.getUserActivatedChannelId().orNull();
        if (activeChannelId != null && activeChannelId.equals(channelId)) {
            weatherState.activateResolvedLocationChannel();
        }

        final WeatherSelectorView view = attachedView.get();
        if (view != null) {
            view.removeWeatherInfo(adjustPositionForNearby(channelIndex));
            view.setSelected(getSelectedPosition());
        }
    }

    public void setSelectedChannel(String channelId) {
        int selectedPosition;
        WeatherContentChannel channel;
        // For the nearby row the view receives the real resolved or default channel, not the
        // wrapper carrying the synthetic id.
        if (NEARBY_CHANNEL_ID.equals(channelId)) {
            selectedPosition = NEARBY_POSITION;
            weatherState.activateResolvedLocationChannel();
            channel = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel());
        } else {
            // An unmanaged id throws IllegalStateException before the active channel is changed.
            Preconditions.checkState(channelManager.isChannelCached(channelId), "Unable to select unmanaged channel");
            weatherState.setChannelToActive(channelManager.getChannel(channelId));
            selectedPosition = channelManager.getIndexOfChannel(channelId);
            selectedPosition = adjustPositionForNearby(selectedPosition);
            channel = channelManager.getChannel(channelId);
        }
        final WeatherSelectorView view = attachedView.get();
        if (view != null) {
            view.setSelected(selectedPosition);
            view.onChannelSelected(channel);
        }
    }

    public void setUnits(WeatherService.Units units) {
        weatherState.setTemperatureUnit(units);
        final WeatherSelectorView view = attachedView.get();
        if (view != null) {
            view.setUnits(units);
        }
    }

    public void moveChannel(String fromChannelId, String toChannelId) {
        // The nearby row cannot be a source or a target, which keeps it at position 0.
        Preconditions.checkState(!NEARBY_CHANNEL_ID.equals(fromChannelId) && !NEARBY_CHANNEL_ID.equals(toChannelId),
                                 "Nearby channel can't be moved");

        // Both indices are read before the move, and the target's current index becomes the
        // destination; moving index 1 onto index 3 tells the view row 2 moves to row 4.
        int fromIndex = channelManager.getIndexOfChannel(fromChannelId);
        int toIndex = channelManager.getIndexOfChannel(toChannelId);

        channelManager.moveChannel(fromChannelId, toIndex);

        final WeatherSelectorView view = attachedView.get();
        if (view != null) {
            // The selected position is computed after the move, so the highlight follows the
            // active channel to its new row.
            view.moveWeatherInfo(adjustPositionForNearby(fromIndex), adjustPositionForNearby(toIndex), getSelectedPosition());
        }
    }

    public void refreshConditions() {
        if (updateSubscriptions != null) {
            // clear unsubscribes pending requests from an earlier refresh, so stale results cannot
            // arrive after the new ones.
            updateSubscriptions.clear();
        }

        updateSubscriptions = new CompositeSubscription();
        // The nearby wrapper goes first so its results carry NEARBY_CHANNEL_ID and are routed to
        // row 0.
        List<WeatherContentChannel> updateChannels =
                new ImmutableList.Builder<WeatherContentChannel>()
                        .add(getNearbyChannel())
                        .addAll(channelManager.getAllChannels())
                        .build();
        // Each channel becomes its own request; merge runs them all and emits results in whatever
        // order they finish.
        Observable<Observable<WeatherInfo>> updateRequests = Observable.from(updateChannels)
                .map(REQUEST_WEATHER_INFO_UPDATE);
        // buffer emits a batch every 500 ms or as soon as bufferSize results arrive, whichever
        // comes first; with nearby plus 2 channels the size is 3, and with 10 channels it is
        // capped at 5. The size is never zero because the nearby entry is always included.
        int bufferSize = Math.min(5, updateChannels.size());
        Subscription subscription = Observable.merge(updateRequests)
                .buffer(500, TimeUnit.MILLISECONDS, bufferSize)
                .observeOn(observeScheduler)
                .subscribe(BUFFERED_VIEW_UPDATE_CHANNEL, IGNORE_ERROR, SIGNAL_UPDATE_COMPLETE);
        updateSubscriptions.add(subscription);
    }

    /**
     * Converts a manager index to a view row by skipping the nearby row at 0.
     */
    private int adjustPositionForNearby(int position) {
        return position + 1;
    }

    private final Func1<WeatherContentChannel, Observable<WeatherInfo>> REQUEST_WEATHER_INFO_UPDATE = new Func1<WeatherContentChannel, Observable<WeatherInfo>>() {
        @Override
        public Observable<WeatherInfo> call(WeatherContentChannel channel) {
            return requestWeatherInfoUpdate(channel);
        }
    };

    private Observable<WeatherInfo> requestWeatherInfoUpdate(WeatherContentChannel channel) {
        String channelId = channel.getChannelId();
        boolean pushEnabled = false;
        // The nearby wrapper's id is not a real channel, so the fetch uses the resolved or default
        // channel's id while push stays false.
        if (NEARBY_CHANNEL_ID.equals(channelId)) {
            channelId = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel()).getChannelId();
        } else {
            UserChannelConfig config = channelManager.getConfig(channelId);
            pushEnabled = config.isUserPush();
        }
        Observable<CurrentConditionData> currentConditions = weatherService.getCurrentConditions(channelId);
        // Alerts that have expired as of now or fall below moderate severity are dropped, scan
        // keeps the running most important one, and lastOrDefault yields that alert, or null if
        // none is left, so zipWith always has exactly one alert to pair.
        Observable<Alert> alert = weatherService.getAlertsForChannel(channelId)
                                                .filter(Alerts.filterExpiredAlerts(DateTime.now()))
                                                .filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
                                                .scan(Alerts.GET_MOST_IMPORTANT)
                                                .lastOrDefault(null);
        // The original channel, possibly the nearby wrapper, is passed on so the result keeps its
        // routing id; any error becomes an error info so one failing channel does not end the
        // merged stream.
        return currentConditions.zipWith(alert, getWeatherInfoMapper(channel, pushEnabled))
                                .onErrorReturn(getWeatherInfoErrorMapper(channel, pushEnabled));
    }

    private final Action1<WeatherInfo> VIEW_UPDATE_CHANNEL = new Action1<WeatherInfo>() {
        @Override
        public void call(WeatherInfo weatherInfo) {
            updateViewWithWeatherInfo(weatherInfo);
        }
    };

    private final Action1<List<WeatherInfo>> BUFFERED_VIEW_UPDATE_CHANNEL = new Action1<List<WeatherInfo>>() {
        @Override
        public void call(List<WeatherInfo> weatherInfos) {
            for (WeatherInfo weatherInfo : weatherInfos) {
                updateViewWithWeatherInfo(weatherInfo);
            }
        }
    };

    /**
     * Routes by id, nearby to row 0 and managed channels to index plus one; results for a channel
     * removed since the request match neither branch and are dropped.
     */
    private void updateViewWithWeatherInfo(WeatherInfo info) {
        WeatherSelectorView view = attachedView.get();
        if (view != null) {
            if (NEARBY_CHANNEL_ID.equals(info.getChannelId())) {
                view.updateWeatherInfo(NEARBY_POSITION, info);
            }

            if (channelManager.isChannelCached(info.getChannelId())) {
                int position = channelManager.getIndexOfChannel(info.getChannelId());
                position = adjustPositionForNearby(position);
                view.updateWeatherInfo(position, info);
            }
        }
    }

    /**
     * Reached only if an error escapes the per-request onErrorReturn; it is logged and the stream
     * ends without the completion callback.
     */
    private final Action1<Throwable> IGNORE_ERROR = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Failed weather update but errors should be handled before reaching subscriber");
        }
    };

    /**
     * Runs only when every request has finished; if a new refresh or detach unsubscribes first,
     * the updating indicator is not cleared here.
     */
    private final Action0 SIGNAL_UPDATE_COMPLETE = new Action0() {
        @Override
        public void call() {
            WeatherSelectorView view = attachedView.get();
            if (view != null) {
                view.setConditionsUpdating(false);
            }
        }
    };

    /**
     * With no user-activated channel the result is 0; an active channel at manager index 2 gives
     * row 3.
     */
    private int getSelectedPosition() {
        final Optional<String> userChannelId = weatherState.getUserActivatedChannelId();
        int position;
        if (!userChannelId.isPresent()) {
            position = NEARBY_POSITION;
        } else {
            final String current = userChannelId.get();
            position = adjustPositionForNearby(channelManager.getIndexOfChannel(current));
        }
        return position;
    }

    private WeatherContentChannel getNearbyChannel() {
        final WeatherContentChannel resolvedChannel = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel());
        // Wraps the resolved or default channel so only its id changes, letting nearby results be
        // told apart from the same channel added by the user.
        return new OverrideIdWeatherChannel(NEARBY_CHANNEL_ID, resolvedChannel);
    }

    /**
     * The alert argument may be null when no alert passed the filters.
     */
    private static Func2<CurrentConditionData, Alert, WeatherInfo> getWeatherInfoMapper(final WeatherContentChannel channel, final boolean userPush) {
        return new Func2<CurrentConditionData, Alert, WeatherInfo>() {
            @Override
            public WeatherInfo call(CurrentConditionData conditionData, Alert alert) {
                return new WeatherInfoImpl(channel, conditionData, alert, userPush);
            }
        };
    }

    /**
     * Drops the throwable and yields an error row that keeps the channel and push flag so the row
     * stays in place.
     */
    private static Func1<Throwable, WeatherInfo> getWeatherInfoErrorMapper(final WeatherContentChannel channel, final boolean userPush) {
        return new Func1<Throwable, WeatherInfo>() {
            @Override
            public WeatherInfo call(Throwable throwable) {
                return new WeatherInfoImpl.ErrorInfo(channel, userPush);
            }
        };
    }

    /**
     * Management is allowed when both device and app support push; otherwise only if at least one
     * managed channel already has user push on.
     */
    private boolean shouldAllowAlertManagement() {
        if (deviceSupportsPush && appHasWxPush) {
            return true;
        }
        // otherwise still allow management when any channel already has user push enabled
        List<WeatherContentChannel> allChannels = channelManager.getAllChannels();
        return Iterables.any(allChannels, new Predicate<WeatherContentChannel>() {
            @Override
            public boolean apply(WeatherContentChannel channel) {
                final UserChannelConfig config = channelManager.getConfig(channel.getChannelId());
                return config != null && config.isUserPush();
            }
        });
    }

    /**
     * Row model sent to the view; getChannelId decides which row an update lands on.
     */
    public interface WeatherInfo {
        String getChannelId();
        String getLocationName();
        Optional<String> getConditionName();
        Optional<Integer> getTemperature(WeatherService.Units units);
        Optional<String> getIconUrl();
        Optional<String> getAlert();
        Optional<String> getUpdateTime();
        boolean isError();
        boolean isPushEnabled();
    }

    /**
     * All positions here are view rows, with the nearby row at 0 and managed channels shifted by
     * one.
     */
    public interface WeatherSelectorView {
        void setAlertsEnabled(boolean enableAlerts);
        void setWeatherList(List<WeatherInfo> weatherInfos);
        void setNearby(int position, boolean nearbyIsDefault);
        void setSelected(int adjustPositionForNearby);
        void setUnits(WeatherService.Units units);
        void appendWeatherInfo(WeatherInfo weatherInfo);
        void moveWeatherInfo(int fromPosition, int toPosition, int selectedPosition);
        void removeWeatherInfo(int position);
        void updateWeatherInfo(int position, WeatherInfo weatherInfo);
        void scrollToPosition(int nearbyPosition);
        void setConditionsUpdating(boolean updating);
        void onChannelSelected(WeatherContentChannel channel);
    }

    /**
     * Delegates every call to the wrapped channel except getChannelId, which returns the given id.
     */
    private static class OverrideIdWeatherChannel implements WeatherContentChannel {
        private final String id;
        private final WeatherContentChannel channel;

        public OverrideIdWeatherChannel(String id, WeatherContentChannel channel) {
            this.id = id;
            this.channel = channel;
        }

        @Override
        public double getLatitude() {
            return channel.getLatitude();
        }

        @Override
        public double getLongitude() {
            return channel.getLongitude();
        }

        @Override
        public ChannelType getType() {
            return channel.getType();
        }

        @Override
        public String getName() {
            return channel.getName();
        }

        @Override
        public String getChannelId() {
            return id;
        }

        @Override
        public boolean isPushEnabled() {
            return channel.isPushEnabled();
        }

        @Override
        public String getChannelFeed() {
            return channel.getChannelFeed();
        }
    }
}
