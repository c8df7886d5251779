/*
 * Bundles the weather service, channel discovery, channel manager, current weather state and the
 * weather-alerts flag, all fixed at construction, with a radar provider that is set later. The
 * radar provider is stored only by RadarProviderApplier when its loading result is applied, so
 * getRadarProvider returns null until then. SettingsActivity reads the state and the alerts flag
 * when it builds its presenter.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.LoadingResult;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;

public class WeatherModule {

    private final WeatherService service;
    private final WeatherChannelDiscovery discovery;
    private final ChannelManager<WeatherContentChannel> manager;
    private final CurrentWeatherState state;
    private final boolean weatherAlertsEnabled;
    /**
     * The only field that can change; it stays null until an applier runs.
     */
    private RadarProvider radarProvider;

    public WeatherModule(final WeatherService service,
                         final WeatherChannelDiscovery discovery,
                         final ChannelManager<WeatherContentChannel> manager,
                         final CurrentWeatherState state,
                         final boolean weatherAlertsEnabled) {
        this.service = service;
        this.discovery = discovery;
        this.manager = manager;
        this.state = state;
        this.weatherAlertsEnabled = weatherAlertsEnabled;
    }

    public WeatherService getService() {
        return service;
    }

    public WeatherChannelDiscovery getDiscovery() {
        return discovery;
    }

    public ChannelManager<WeatherContentChannel> getManager() {
        return manager;
    }

    public CurrentWeatherState getState() {
        return state;
    }

    public boolean isWeatherAlertsEnabled() {
        return weatherAlertsEnabled;
    }

    public RadarProvider getRadarProvider() {
        return radarProvider;
    }

    /**
     * As a nested class it writes the module's private field directly, and this is the only code
     * shown that sets it.
     */
    public static class RadarProviderApplier implements LoadingResult.Applier {
        private final WeatherModule module;
        private final RadarProvider radarProvider;

        public RadarProviderApplier(final WeatherModule module, final RadarProvider radarProvider) {
            this.module = module;
            this.radarProvider = radarProvider;
        }

        @Override
        public void applyLoadingResult(final AppLoadingActivity activity) {
            // The activity argument is ignored; applying a second applier replaces the provider.
            module.radarProvider = radarProvider;
        }
    }
}
