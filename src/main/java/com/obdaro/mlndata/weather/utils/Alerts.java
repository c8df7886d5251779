/*
 * RxJava 1 operator functions for an alert stream. EXTRACT_ALERTS flattens AlertData into single
 * Alert items, the two filter factories keep alerts that have not expired and that meet a severity
 * floor, and GET_MOST_IMPORTANT reduces what remains to one alert. The enum declares no constants
 * and only holds these static functions.
 */
package com.obdaro.mlndata.weather.utils;

import com.obdaro.mlndata.weather.data.v1.Alert;
import com.obdaro.mlndata.weather.data.v1.AlertData;
import com.obdaro.mlndata.weather.data.v1.AlertSeverity;
import com.obdaro.mlndata.weather.data.v1.Timestamp;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public enum Alerts {

    ;
    public static Func1<AlertData, Observable<Alert>> EXTRACT_ALERTS =
            new Func1<AlertData, Observable<Alert>>() {
                @Override
                public Observable<Alert> call(AlertData alertData) {
                    // Meant for flatMap: each element of the alert collection becomes its own
                    // emission.
                    return Observable.from(alertData.getAlerts());
                }
            };

    public static Func1<Alert, Boolean> filterExpiredAlerts(final DateTime referencetime) {
        return new Func1<Alert, Boolean>() {
            @Override
            public Boolean call(Alert alert) {
                Timestamp timestamp = alert.getExpires();
                // Expiry comes from the local-offset string, not from epoch.
                DateTime expiredDateTime = DateTime.parse(timestamp.getTimestampInLocalTimezone());
                // Strictly before, so an alert that expires exactly at referencetime is dropped.
                return referencetime.isBefore(expiredDateTime);
            }
        };
    }

    public static Func1<Alert, Boolean> filterMinimumSeverity(final AlertSeverity minimumServerity) {
        return new Func1<Alert, Boolean>() {
            @Override
            public Boolean call(Alert alert) {
                // Relies on AlertSeverity declaration order, with later constants counting as more
                // severe; a floor at ordinal 1 keeps ordinals 1, 2 and so on.
                return alert.getSeverity().ordinal() >= minimumServerity.ordinal();
            }
        };
    }

    public static Func2<Alert, Alert, Alert> GET_MOST_IMPORTANT = new Func2<Alert, Alert, Alert>() {
        @Override
        public Alert call(Alert alertA, Alert alertB) {
            // Returns the greater alert by Alert.compareTo; on a tie alertB wins, so a reduce
            // keeps the later of equal alerts.
            return alertA.compareTo(alertB) <= 0 ? alertB : alertA;
        }
    };

}
