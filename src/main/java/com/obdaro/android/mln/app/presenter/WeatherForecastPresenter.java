/*
 * Chooses which weather forecast web page to show and sends its URL to a weakly held view. The
 * channel is either one set explicitly through setChannelId or, when none is set, one resolved
 * from the shared current-weather state. The forecast URL is rebuilt from that channel, the
 * state's temperature unit and a selector flag both on attach and on each channel change.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

public class WeatherForecastPresenter {

    private final CurrentWeatherState state;
    private final WeatherService weatherService;

    private WeakReference<View> wWeatherView = new WeakReference<>(null);

    /**
     * Shows the channel selector only when no channel is pinned; setChannelId keeps it the
     * opposite of channelId.isPresent().
     */
    private boolean enableSelector;
    private Optional<String> channelId = Optional.absent();

    public WeatherForecastPresenter(CurrentWeatherState currentWeather, WeatherService weatherService) {
        this.state = currentWeather;
        this.weatherService = weatherService;
        this.enableSelector = true;
    }

    public void attachView(View weatherView) {
        Preconditions.checkNotNull(weatherView, "Attempted to create presenter for null activity");
        this.wWeatherView = new WeakReference<>(weatherView);
        updateViewUrl();
    }

    public void detachView() {
        this.wWeatherView = new WeakReference<>(null);
    }

    /**
     * A non-empty id pins that channel and hides the selector. A null or empty id clears the pin,
     * so the channel is resolved from state again and the selector comes back.
     */
    public void setChannelId(String id) {
        if (!Strings.isNullOrEmpty(id)) {
            channelId = Optional.of(id);
            enableSelector = false;
        } else {
            channelId = Optional.absent();
            enableSelector = true;
        }
        updateViewUrl();
    }

    /**
     * The URL is computed even with no view attached, but it is only delivered if a view is
     * present. A null or empty URL from the service is shown as an error that names the channel id
     * used.
     */
    private void updateViewUrl() {
        String localChannelId;
        if (channelId.isPresent()) {
            localChannelId = channelId.get();
        } else {
            localChannelId = WeatherUtils.resolveWeatherChannelId(state);
        }
        String forecastForUrl = weatherService.getForecastWebpageUrlForChannelId(localChannelId, state.getTemperatureUnit(), enableSelector);
        final View view = wWeatherView.get();
        if (view != null) {
            if (Strings.isNullOrEmpty(forecastForUrl)) {
                view.showError("Could not find displayable forecast for channel: " + localChannelId);
            } else {
                view.displayForecastForUrl(forecastForUrl);
            }
        }
    }

    public interface View {
        void displayForecastForUrl(String url);

        void showError(String errorMessage);
    }

}
