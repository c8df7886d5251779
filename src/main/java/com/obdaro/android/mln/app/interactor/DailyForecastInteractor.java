/*
 * Loads the daily forecast for an area from WeatherService, and passes either the forecast or the
 * error to a Receiver on the main thread. Impl keeps one subscription; a new getForecast cancels
 * the previous one, so only the latest receiver is called back.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public interface DailyForecastInteractor {

    void getForecast(String areaId, Receiver receiver);
    void cancel();

    interface Receiver {
        void onForecast(DailyForecastData forecast);
        void onForecastError(Throwable throwable);
    }

    class Impl implements DailyForecastInteractor, KeyedSingleSubscriber.Receiver<Receiver, DailyForecastData>{

        private final WeatherService service;
        private Subscription forecastSubscription;

        public Impl(WeatherService service) {
            this.service = service;
        }

        @Override
        public void getForecast(final String areaId, final Receiver receiver) {
            if(forecastSubscription != null) {
                forecastSubscription.unsubscribe();
            }
            // toSingle needs exactly one emission. An empty stream fails with
            // NoSuchElementException and more than one item fails with IllegalArgumentException,
            // and both reach onForecastError.
            forecastSubscription = service.getDailyForecast(areaId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            // The field is not cleared, so a later cancel unsubscribes the same subscription
            // again.
            if(forecastSubscription != null) {
                forecastSubscription.unsubscribe();
            }
        }

        @Override
        public void onSuccess(final Receiver receiver, final DailyForecastData dailyForecastData) {
            receiver.onForecast(dailyForecastData);
        }

        @Override
        public void onError(final Receiver receiver, final Throwable throwable) {
            receiver.onForecastError(throwable);
        }
    }
}
