/*
 * Drives a weather card in a stream list. It picks a location channel and a temperature unit, asks
 * a DailyForecastInteractor for a daily forecast, turns the result into WeatherWidgetData, and
 * pushes loading, weather or error states to a weakly held WeatherView. WeatherStreamData is the
 * store shared across presenter and view lifetimes: it keeps the requested channel and the last
 * forecast, so a new presenter or a reattached view can reuse them. attachView chooses between
 * showing cached data and starting a new request. onForecast and onForecastError are the
 * interactor's callbacks, and start and stop only control the loading animation.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.DailyForecastInteractor;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.data.v1.ForecastTimeSpan;
import com.obdaro.mlndata.weather.data.v1.Temperature;
import com.obdaro.mlndata.weather.data.v1.Timestamp;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class WeatherStreamPresenter implements ListPresenter<WeatherStreamPresenter.WeatherView>, DailyForecastInteractor.Receiver {
    private final WeatherStreamData weatherData;
    private final CurrentWeatherState weatherState;
    private final ChannelManager<WeatherContentChannel> weatherManager;
    private final DailyForecastInteractor forecastInteractor;
    /**
     * Starts as an empty weak reference, so get() returns null before the first attachView and
     * every show method skips the view until one is attached.
     */
    private WeakReference<WeatherView> viewRef = new WeakReference<>(null);
    /**
     * Every constructor path ends in showLoading or showWeather, so this is set once the object
     * exists; start and stop read it to decide whether the loading animation applies.
     */
    private State viewState;
    private boolean isStarted;
    /**
     * Cache of the converted forecast. It is null while a request is pending, and attachView
     * reuses it only if the channel and units still match.
     */
    @Nullable
    private WeatherWidgetData displayableWeather;

    /**
     * Private; instances come from Factory. A saved forecast takes precedence, then a fixed target
     * channel, otherwise only the loading state is shown. No view is attached yet, so these calls
     * only set state and may start a fetch.
     */
    private WeatherStreamPresenter(WeatherStreamData stream, CurrentWeatherState weatherState, ChannelManager<WeatherContentChannel> weatherManager, DailyForecastInteractor forecastInteractor) {
        this.weatherData = stream;
        this.weatherManager = weatherManager;
        this.weatherState = weatherState;
        this.forecastInteractor = forecastInteractor;
        //initialise display with previously saved data, if it exists
        DailyForecastData forecastData = stream.getSavedForecastData();
        if (forecastData != null) {
            setWeather(forecastData);
        } else if (stream.targetChannelId != null) {
            // Records this channel as the saved one and starts the fetch, so that the check in
            // onForecast can match the reply against it.
            requestWeather(weatherManager.getChannel(stream.targetChannelId));
        } else {
            showLoading();
        }
    }

    /**
     * Does nothing while no view is attached.
     */
    public void changeLocation() {
        WeatherView view = viewRef.get();
        if (view != null) {
            view.launchWeatherChooser();
        }
    }

    public void launchWeatherView() {
        WeatherView view = viewRef.get();
        // Same condition that attachView passes to setHasCurrentWeather, so the view is only told
        // to launch when it was told a weather uri exists.
        if (weatherData.weatherUri != null && view != null) {
            view.launchCurrentWeather(weatherData.weatherUri);
        }
    }

    @Override
    public void attachView(@NonNull WeatherView view) {
        this.viewRef = new WeakReference<>(view);

        final WeatherService.Units targetUnit = getTargetUnits();
        final WeatherContentChannel targetChannel = getTargetChannel();
        final WeatherContentChannel lastChannel = weatherData.getSavedChannel();
        //display existing data only if the channel is the same and the units haven't changed
        if (displayableWeather != null && lastChannel != null && lastChannel.getChannelId().equals(targetChannel.getChannelId()) && targetUnit.equals(displayableWeather.getUnits())) {
            showWeather(displayableWeather);
        } else {
            //Otherwise kick off request for new data
            requestWeather(targetChannel);
        }
        // Read after the branch, so in the request path this is the channel requestWeather just
        // saved; in the reuse path it is the matching saved channel.
        showLocation(weatherData.getSavedChannel().getName());
        view.setHasCurrentWeather(weatherData.weatherUri != null);
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
        // Pending forecast work is cancelled, but displayableWeather stays null while a request is
        // pending, so the next attachView starts the request again.
        forecastInteractor.cancel();
    }

    @Override
    public void start() {
        isStarted = true;
        // The animation is only toggled while loading; in weather or error states showWeather and
        // showError have already turned it off.
        if (State.LOADING.equals(viewState)) {
            WeatherView view = viewRef.get();
            if (view != null) {
                view.animateLoading(true);
            }
        }
    }

    @Override
    public void stop() {
        isStarted = false;
        if (State.LOADING.equals(viewState)) {
            WeatherView view = viewRef.get();
            if (view != null) {
                view.animateLoading(false);
            }
        }
    }

    @Override
    public Class<WeatherView> getViewType() {
        return WeatherView.class;
    }

    @Override
    public void onForecast(DailyForecastData forecast) {
        String channelId = forecast.getLocation().getId();
        WeatherContentChannel lastChannel = weatherData.getSavedChannel();
        // Throws IllegalStateException when no channel is saved or the forecast's location id
        // differs from it, rather than showing weather for the wrong place.
        Preconditions.checkState(lastChannel != null && channelId.equals(lastChannel.getChannelId()), "Forecast returned for something other than the current channel");
        setWeather(forecast);
    }

    @Override
    public void onForecastError(Throwable e) {
        showError();
    }

    private WeatherService.Units getTargetUnits() {
        // A unit fixed on the stream data overrides the global temperature unit held by
        // CurrentWeatherState.
        return (weatherData.targetUnits == null) ? weatherState.getTemperatureUnit() : weatherData.targetUnits;
    }

    private WeatherContentChannel getTargetChannel() {
        final WeatherContentChannel channel;
        if (weatherData.targetChannelId != null) {
            channel = weatherManager.getChannel(weatherData.targetChannelId);
        } else {
            // With no fixed channel id, the channel is resolved from the current weather state.
            channel = WeatherUtils.resolveWeatherContentChannel(weatherState, weatherManager);
        }
        return channel;
    }

    /**
     * The order matters: the channel is saved before the fetch so the reply can be checked against
     * it, and the saved forecast is cleared so a presenter created meanwhile does not show the old
     * location's data.
     */
    private void requestWeather(WeatherContentChannel channel) {
        //save the update request in case the view is detached when the data has been returned
        weatherData.saveChannel(channel);
        //invalidate existing weather data
        weatherData.saveForecastData(null);
        displayableWeather = null;

        //start fetching data for the new channel.
        forecastInteractor.getForecast(channel.getChannelId(), this);
        showLoading();
    }

    private void setWeather(DailyForecastData forecastData) {
        // honor chosen units
        WeatherContentChannel requestChannel = weatherData.getSavedChannel();
        // In the constructor path this requires that the saved forecast belongs to the saved
        // channel; a mismatch throws IllegalStateException.
        Preconditions.checkState(requestChannel != null && requestChannel.getChannelId().equals(forecastData.getLocation().getId()));
        // Persisting the forecast lets a later presenter for the same stream data show it at once
        // from its constructor.
        weatherData.saveForecastData(forecastData);
        final WeatherService.Units targetUnits;
        if (weatherData.targetUnits != null) {
            targetUnits = weatherData.targetUnits;
        } else {
            targetUnits = weatherState.getTemperatureUnit();
        }
        // Temperatures are converted once here with the chosen units, and those units are stored
        // in the widget data so attachView can detect a later unit change.
        displayableWeather = new WeatherWidgetData(
                forecastData.getLocation().getName(),
                targetUnits,
                parseConditions(forecastData, targetUnits),
                parseDailyForecasts(forecastData, targetUnits));
        showWeather(displayableWeather);
    }

    private void showLocation(String contentChannel) {
        // Long labels are shortened to the part before the first comma. For example, "Springfield,
        // IL" (15 characters) becomes "Springfield", while "Rome, IT" (8 characters) is kept
        // whole.
        if (contentChannel.length() > 10 && contentChannel.contains(",")) {
            contentChannel = contentChannel.split(",")[0];
        }
        WeatherView view = viewRef.get();
        if (view != null) {
            view.setWeatherLocation(contentChannel);
        }
    }

    private void showLoading(){
        this.viewState = State.LOADING;
        WeatherView view = viewRef.get();
        if (view != null) {
            view.setWeatherData(null);
            view.showLoading(false);
            // isStarted ties the animation to the start/stop lifecycle; if the presenter is
            // stopped, the loading view appears without animating.
            view.animateLoading(isStarted);
        }
    }

    private void showWeather(WeatherWidgetData weatherWidgetData) {
        this.viewState = State.SHOWING_WEATHER;
        WeatherView view = viewRef.get();
        if (view != null) {
            view.hideLoading();
            view.animateLoading(false);
            view.setWeatherData(weatherWidgetData);
        }
    }

    private void showError() {
        this.viewState = State.ERROR;
        WeatherView view = viewRef.get();
        if (view != null) {
            view.animateLoading(false);
            view.setWeatherData(null);
            // The error state reuses the loading display with the flag set to true, whereas
            // showLoading passes false.
            view.showLoading(true);
        }
    }

    private WeatherWidgetData.Conditions parseConditions(DailyForecastData data, WeatherService.Units units) {
        Temperature currentTemp = data.getTemperature();
        String currentCond = data.getConditions().getLabel();
        Optional<Integer> highTemp = Optional.absent();
        Optional<Integer> lowTemp = Optional.absent();
        // The first daily entry is treated as today; if the list is empty or a bound is missing,
        // that high or low stays absent.
        ForecastTimeSpan todaysForecast = Iterables.getFirst(data.getDailyForecasts(), null);
        if (todaysForecast != null) {
            if (todaysForecast.getHighTemperature() != null) {
                int temp = todaysForecast.getHighTemperature().tempForUnit(units).intValue();
                highTemp = Optional.of(temp);
            }
            if (todaysForecast.getLowTemperature() != null) {
                int temp = todaysForecast.getLowTemperature().tempForUnit(units).intValue();
                lowTemp = Optional.of(temp);
            }
        }
        return new WeatherWidgetData.Conditions(data.getConditions().getIcon().getUrl(), currentCond, currentTemp.tempForUnit(units).intValue(), highTemp, lowTemp);
    }

    private List<WeatherWidgetData.Forecast> parseDailyForecasts(DailyForecastData data, WeatherService.Units units) {
        ImmutableList.Builder<WeatherWidgetData.Forecast> builder = ImmutableList.builder();
        for (ForecastTimeSpan daily : data.getDailyForecasts()) {
            Timestamp ts = daily.getTimestamp();
            // The timestamp is parsed as an ISO date-time, and the short day name is upper-cased
            // with Locale.US casing rules.
            String dow = DateTime.parse(ts.getTimestampInLocalTimezone()).dayOfWeek().getAsShortText().toUpperCase(Locale.US);
            String icon = daily.getConditions().getIcon().getUrl();
            Temperature temperature = daily.getHighTemperature();
            // The high is preferred and the low is the fallback; a day with neither is left out,
            // so the result may hold fewer entries than the source.
            if (temperature == null) {
                temperature = daily.getLowTemperature();
            }
            if (temperature == null) {
                continue;
            }
            int temp = temperature.tempForUnit(units).intValue();
            builder.add(new WeatherWidgetData.Forecast(dow, temp, icon));
        }
        return builder.build();
    }

    /**
     * Callbacks the presenter drives; it holds the view only weakly, so each call is made after
     * checking that the view is still present.
     */
    public interface WeatherView {
        void launchWeatherChooser();

        void launchCurrentWeather(MlnUri weatherUri);

        void showLoading(boolean indeterminant);

        void hideLoading();

        void setWeatherData(@Nullable WeatherWidgetData data);

        void animateLoading(boolean animate);

        void setWeatherLocation(@Nullable String locationLabel);

        void setHasCurrentWeather(boolean hasWeatherUri);
    }

    /**
     * Which display the presenter last pushed; it decides whether start and stop touch the loading
     * animation.
     */
    private enum State {
        LOADING,
        ERROR,
        SHOWING_WEATHER
    }

    public static class Factory implements StreamAdapter.PresenterFactory<WeatherStreamData, WeatherView, WeatherStreamPresenter> {

        private final WeatherModule module;

        public Factory(WeatherModule module) {
            this.module = module;
        }

        @Override
        public boolean canCreate(@NonNull WeatherStreamData prepared) {
            // Accepts every WeatherStreamData.
            return true;
        }

        @NonNull
        @Override
        public WeatherStreamPresenter createPresenter(@NonNull WeatherStreamData prepared) {
            // Each presenter gets its own interactor, so cancel in detach affects only this card's
            // request.
            return new WeatherStreamPresenter(
                    prepared,
                    module.getState(),
                    module.getManager(),
                    new DailyForecastInteractor.Impl(module.getService())
            );
        }
    }
}
