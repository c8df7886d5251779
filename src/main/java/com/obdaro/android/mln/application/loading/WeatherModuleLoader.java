/*
 * Builds the weather module from settings read at call time and from three lookups run on the io
 * scheduler. The service config comes from the WEATHER_SERVICE_CONFIG JSON, or from a JSON that
 * sets all four hosts to DEFAULT_HOST. The discovery host, the alerts switch and the default
 * coordinates come from further settings, each with a fallback. zip waits for the channel manager,
 * the channel nearest the given location and the channel nearest the default coordinates, then
 * packs them into a WeatherModule that the loading screen installs. A failed nearby lookup only
 * leaves that channel absent, while a failed default lookup or manager fails the whole step.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.app.data.ApplicationWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.channels.GenericChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;

/**
 * Builds the WeatherModule: hosts from the WEATHER_SERVICE_CONFIG and WEATHER_CHANNEL_HOST settings,
 * the channel nearest the detected location, the channel nearest the app's default location and the
 * user's saved channels.
 */
public final class WeatherModuleLoader {
    public static final String TAG = WeatherModuleLoader.class.getSimpleName();
    /**
     * Used for every host that has no setting, both in the config JSON and for channel discovery.
     */
    static final String DEFAULT_HOST = "https://weather-api.provider.example";

    private WeatherModuleLoader() {
    }

    public static Observable<LoadingResult> create(final Context context,
                                                   final SharedPreferences prefs,
                                                   final SettingRetriever settings,
                                                   final Location location) {
        // The start time and all settings are taken when create is called; only the zipped lookups
        // wait for subscription.
        final long startMs = AppLoadingActivity.getElapsedMs();
        final OkNetwork network = MobileLocalNews.getNetworkService();
        final String appId = MobileLocalNews.getAppId();
        final Optional<String> configJson = settings.getSettingForKey("WEATHER_SERVICE_CONFIG");
        // Without the setting, Gson parses a JSON object that points the daily forecast, current
        // conditions, alerts and forecast page hosts at DEFAULT_HOST.
        final WeatherServiceConfig config = RxDataUtils.gson().fromJson(configJson.or(
                "{\"dailyForecastHost\":\"" + DEFAULT_HOST + "\",\"currentConditionsHost\":\"" + DEFAULT_HOST
                        + "\",\"weatherAlertsHost\":\"" + DEFAULT_HOST + "\",\"forecastWebpageHost\":\"" + DEFAULT_HOST + "\"}"),
                WeatherServiceConfig.class);
        final WeatherService service = new WeatherService(network, config, appId);
        final WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(network,
                settings.getSettingForKey("WEATHER_CHANNEL_HOST").or(DEFAULT_HOST), appId);
        // A missing or unparsed setting turns alerts off; the coordinates below fall back to the
        // values built into the app.
        final boolean alertsEnabled = settings.getSettingForKey("ENABLE_WEATHER_ALERTS", RxDataUtils.STRING_AS_BOOLEAN).or(false);
        final double defaultLatitude = settings.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE).or(BuildConfig.DEFAULT_LATITUDE);
        final double defaultLongitude = settings.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE).or(BuildConfig.DEFAULT_LONGITUDE);

        // location is dereferenced here, so it must not be null. first keeps only the first
        // channel the lookup emits.
        final Observable<Optional<WeatherContentChannel>> nearby = discovery
                .lookupChannelByGeo(location.getLatitude(), location.getLongitude())
                .first()
                .map(new Func1<WeatherContentChannel, Optional<WeatherContentChannel>>() {
                    @Override
                    public Optional<WeatherContentChannel> call(final WeatherContentChannel channel) {
                        return Optional.of(channel);
                    }
                })
                .onErrorReturn(new Func1<Throwable, Optional<WeatherContentChannel>>() {
                    @Override
                    public Optional<WeatherContentChannel> call(final Throwable throwable) {
                        // Any error becomes absent so the module can still be built. That includes
                        // a lookup that completes with no channel, which first turns into an
                        // error.
                        return Optional.absent();
                    }
                });
        // No error handling: if no channel is found near the default coordinates or the lookup
        // fails, the zip fails and no module is built.
        final Observable<WeatherContentChannel> defaultChannel = discovery
                .lookupChannelByGeo(defaultLatitude, defaultLongitude)
                .first();
        // Built from the discovery and the user's saved channels; an error here also fails the
        // zip.
        final Observable<GenericChannelManager<WeatherContentChannel>> manager =
                GenericChannelManager.createManager(discovery, new ApplicationUserChannelStore(context));

        // zip emits once for each complete set of three values. The nearby and default lookups
        // give at most one value each, so at most one result is emitted.
        return Observable.zip(manager, nearby, defaultChannel,
                new Func3<GenericChannelManager<WeatherContentChannel>, Optional<WeatherContentChannel>, WeatherContentChannel, LoadingResult>() {
                    @Override
                    public LoadingResult call(final GenericChannelManager<WeatherContentChannel> channelManager,
                                              final Optional<WeatherContentChannel> nearbyChannel,
                                              final WeatherContentChannel defaultWxChannel) {
                        // ApplicationWeatherState receives the preferences and both channels, the
                        // nearby one possibly absent.
                        final WeatherModule module = new WeatherModule(service, discovery, channelManager,
                                new ApplicationWeatherState(prefs, nearbyChannel, defaultWxChannel), alertsEnabled);
                        // The module is installed only when the loading screen applies this
                        // result.
                        return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(final AppLoadingActivity activity) {
                                activity.applyWeatherModule(module);
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
