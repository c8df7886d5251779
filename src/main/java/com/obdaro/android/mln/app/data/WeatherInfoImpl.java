/*
 * Builds an immutable snapshot of one weather channel's display data for WeatherSelectorPresenter.
 * The constructor copies the channel id and name. When current-condition data is present, it
 * formats the local timestamp as a clock label, takes the icon URL and condition label, and rounds
 * both temperatures to whole degrees. A missing data object or alert leaves the matching fields
 * absent. ErrorInfo has the same shape with no data, and its isError returns true.
 */
package com.obdaro.android.mln.app.data;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.data.v1.Alert;
import com.obdaro.mlndata.weather.data.v1.Conditions;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.data.v1.Temperature;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class WeatherInfoImpl implements WeatherSelectorPresenter.WeatherInfo {

    private final String channelName;
    private final String channelId;
    private final boolean userPush;
    final private Optional<String> updateTime;
    final private Optional<String> iconUrl;
    final private Optional<String> conditionName;
    final private Optional<Integer> fahrenheit;
    final private Optional<Integer> celsius;
    final private Optional<String> alertText;

    public WeatherInfoImpl(WeatherContentChannel channel, boolean userPush){
        // With only a channel, every weather field and the alert are absent.
        this(channel, null, null, userPush);
    }

    public WeatherInfoImpl(
            WeatherContentChannel channel,
            @Nullable CurrentConditionData data,
            @Nullable Alert alert,
            boolean userPush){

        channelId = channel.getChannelId();
        channelName = channel.getName();
        this.userPush = userPush;

        if (data == null){
            updateTime = Optional.absent();
            iconUrl = Optional.absent();
            conditionName = Optional.absent();
            fahrenheit = Optional.absent();
            celsius = Optional.absent();
        }
        else {

            // DateTime.parse reads an ISO-8601 string. The pattern then prints hour, minutes and
            // half-day marker, so a timestamp at 14:05 becomes "2:05 PM" in an English locale.
            DateTime dateTime = DateTime.parse(data.getTimestamp().getTimestampInLocalTimezone());
            final String timeLabel = DateTimeFormat.forPattern("h:mm a").print(dateTime);
            updateTime = Optional.of(timeLabel);

            // The icon URL and condition label are wrapped with Optional.of, which throws if
            // either is null.
            final Conditions conditions = data.getConditions();
            iconUrl = Optional.of(conditions.getIcon().getUrl());
            conditionName = Optional.of(conditions.getLabel());

            final Temperature temperature = data.getTemperature();
            // Math.round rounds halves upward, so 71.5 becomes 72 and -3.5 becomes -3; the long
            // result is cast to int.
            fahrenheit = Optional.of((int) Math.round(temperature.getFahrenheitTemp().doubleValue()));
            celsius = Optional.of((int) Math.round(temperature.getCelsiusTemp().doubleValue()));
        }

        if(alert == null){
            alertText = Optional.absent();
        }
        else {
            // Only the alert's title is kept for display.
            alertText = Optional.of(alert.getTitle());
        }
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public String getLocationName() {
        return channelName;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public boolean isPushEnabled() {
        return userPush;
    }

    @Override
    public Optional<String> getUpdateTime() {
        return updateTime;
    }

    @Override
    public Optional<String> getIconUrl() {
        return iconUrl;
    }

    @Override
    public Optional<String> getConditionName() {
        return conditionName;
    }

    @Override
    public Optional<Integer> getTemperature(final WeatherService.Units units) {
        Optional.absent();

        final Optional<Integer> result;
        // Any units other than IMPERIAL, including null, return the Celsius value.
        if(WeatherService.Units.IMPERIAL.equals(units)){
            result = fahrenheit;
        } else {
            result = celsius;
        }

        return result;
    }

    @Override
    public Optional<String> getAlert() {
        return alertText;
    }

    @Override
    public boolean equals(Object o) {
        // This uses Object identity, so two snapshots of the same channel with equal fields are
        // still not equal.
        return super.equals(o);
    }

    /**
     * Error placeholder for a channel whose weather could not be loaded; every weather field is
     * absent.
     */
    public static class ErrorInfo extends WeatherInfoImpl {

        public ErrorInfo(WeatherContentChannel channel, boolean userPush) {
            super(channel, null, null, userPush);
        }

        @Override
        public boolean isError() {
            return true;
        }
    }
}
