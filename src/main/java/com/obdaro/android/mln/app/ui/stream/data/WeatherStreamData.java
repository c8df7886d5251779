/*
 * Wide stream item for a weather view that holds an optional display URI, target channel id and
 * units. It also caches a content channel and a daily forecast that callers store and read back
 * later. Its id is derived once in the constructor from the channel id and units, so items with
 * the same targets share an id.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.streams.adapter.StreamData;

/**
 * Stream Data class to generically indicate that the associated view item should show Weather
 */
public
class WeatherStreamData implements StreamData, StreamData.Spannable {

  public static final  String TAG = WeatherStreamData.class.getSimpleName();
  /**
   * Fallback id "WeatherStreamData.CURRENT_WEATHER_CHANNEL_ID:", used when neither the channel id
   * nor the units contribute any text.
   */
  private static final String CURRENT_WEATHER_CHANNEL_ID =
      TAG + ".CURRENT_WEATHER_CHANNEL_ID:";

  /**
   * The URI used to display this weather data.
   */
  @Nullable
  public final MlnUri weatherUri;
  @Nullable
  public final String targetChannelId;
  @Nullable
  public final WeatherService.Units targetUnits;
  private final String dataId;
  @Nullable
  private WeatherContentChannel channel;
  @Nullable
  private DailyForecastData forecastData;

  public
  WeatherStreamData(@Nullable MlnUri weatherUri, @Nullable String targetChannelId,
                    @Nullable WeatherService.Units targetUnits) {
    this.weatherUri = weatherUri;
    this.targetChannelId = targetChannelId;
    this.targetUnits = targetUnits;
    // Must run after the three target fields are assigned, because createId reads them; the id is
    // never recomputed afterwards.
    this.dataId = createId();
  }

  @Override
  public
  String getId() {
    return dataId;
  }

  @Override
  public
  boolean isWide() {
    return true;
  }

  /**
   * Save the given Content Channel
   */
  public
  void saveChannel(@Nullable WeatherContentChannel channel) {
    this.channel = channel;
  }

  @Nullable
  public
  WeatherContentChannel getSavedChannel() {
    return channel;
  }

  /**
   * Save the given forecast data
   */
  public
  void saveForecastData(@Nullable DailyForecastData forecastData) {
    this.forecastData = forecastData;
  }

  @Nullable
  public
  DailyForecastData getSavedForecastData() {
    return forecastData;
  }

  /**
   * Concatenates the channel id and the units' string form with no separator, e.g. channel "abc"
   * with null units gives "abc". If both are null, or the channel id is empty and the units are
   * null, the result is empty and the fallback constant is used instead.
   */
  private
  String createId() {
    StringBuilder sb = new StringBuilder();
    if (null != targetChannelId) {
      sb.append(targetChannelId);
    }
    if (null != targetUnits) {
      sb.append(targetUnits);
    }

    String idStr = sb.toString();
    if (Strings.isNullOrEmpty(idStr)) {
      idStr = CURRENT_WEATHER_CHANNEL_ID;
    }

    return idStr;
  }
}
