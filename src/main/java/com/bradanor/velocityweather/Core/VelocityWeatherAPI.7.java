/*
 * Builds forecast requests for a point and turns the JSON replies into DailyForecast and
 * HourlyForecast objects for the caller. Each request method checks its arguments and packs the
 * coordinate, a UTC time, a day or hour count and an optional language into RequestParams. It then
 * starts a RequestTextProduct on a fixed report path. When the reply arrives, its outer envelope
 * is parsed at once, the per-entry conversion runs on a new worker thread, and the result is
 * posted through a Handler back to the thread that received the reply. The returned
 * RequestTextProduct is the caller's cancel handle, and cancellation is checked only just before
 * delivery.
 */
package com.bradanor.velocityweather.Core;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class used to factorize static methods for Velocity Weather SDK
 */
public final class VelocityWeatherAPI {

    /**
     * Tag for the Log.e calls that report rejected arguments; the same text also reaches the
     * callback, except when the callback itself is missing.
     */
    private static final String TAG = "VelocityWeatherAPI";

    /**
     * Pattern for hourly requests: year, month and day, a literal T, the two-digit hour and a
     * literal Z. Minutes and seconds are dropped, so a time of 14:59 UTC is sent as hour 14, never
     * rounded up.
     */
    private static final String DATE_FORMAT_HOURLY = "yyyy-MM-dd'T'HH'Z'";

    /**
     * Pattern for daily requests: only year, month and day, so any two times on the same UTC day
     * produce the same utc value.
     */
    private static final String DATE_FORMAT_BASIC  = "yyyy-MM-dd";

    /**
     * Interface definition for a callback to be invoked when a RequestDailyCallback is requested
     */
    public interface RequestDailyCallback {

        /**
         * Called when the request succeeded or failed.
         * If the request failed, the forecast will be null and the error will be provide via the throwable.
         *
         * @param forecast A daily forecast
         * @param t        The error, null if no error occurred.
         */
        void onResponse(DailyForecast forecast, Throwable t);

    }

    /**
     * Interface definition for a callback to be invoked when a RequestDailySetCallback is requested
     */
    public interface RequestDailySetCallback {

        /**
         * Called when the request succeeded or failed.
         * If the request failed, the forecasts will be null and the error will be provide via the throwable.
         *
         * @param forecasts Daily forecasts
         * @param t         The error, null if no error occurred.
         */
        void onResponse(List<DailyForecast> forecasts, Throwable t);

    }

    /**
     * Interface definition for a callback to be invoked when a RequestHourlyCallback is requested
     */
    public interface RequestHourlyCallback {

        /**
         * Called when the request succeeded or failed.
         * If the request failed, the forecast will be null and the error will be provide via the throwable.
         *
         * @param forecast An hourly forecast
         * @param t        The error, null if no error occurred.
         */
        void onResponse(HourlyForecast forecast, Throwable t);

    }

    /**
     * Interface definition for a callback to be invoked when a RequestHourlySetCallback is requested
     */
    public interface RequestHourlySetCallback {

        /**
         * Called when the request succeeded or failed.
         * If the request failed, the forecasts will be null and the error will be provide via the throwable.
         *
         * @param forecasts Hourly forecasts
         * @param t         The error, null if no error occurred.
         */
        void onResponse(List<HourlyForecast> forecasts, Throwable t);

    }
    
    /**
     * Make a request to get a Daily forecast for a given location and at a given time from the BGFS Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param language   The language to receive a text response translated to the desired language.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestBGFSBasic(final LatLng coordinate, final Date date, final String language, final RequestDailyCallback callback) {
        // Stays null when an argument check fails, so callers must be ready for a null handle.
        RequestTextProduct requestTextProduct = null;

        // With no callback there is nowhere to report the error, so it is only logged and null is
        // returned without starting a request.
        if (callback == null) {
            Log.e(TAG, "requestBGFSBasic : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestBGFSBasic : Coordinate can't be null");
            // Argument errors are delivered synchronously, before this method returns, as a plain
            // Throwable with the same text as the log line.
            callback.onResponse(null, new Throwable("requestBGFSBasic : Coordinate can't be null"));
        } else if (date == null) {
            Log.e(TAG, "requestBGFSBasic : Date can't be null");
            callback.onResponse(null, new Throwable("requestBGFSBasic : Date can't be null"));
        } else {
            // A fresh formatter per call, since SimpleDateFormat holds mutable state and is not
            // thread-safe. The UTC zone makes the sent day independent of the device zone, so an
            // evening time west of UTC can already fall on the next day here.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_BASIC, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            // Locale.US forces a dot separator; under a default locale such as German the value
            // would carry a comma instead. With five decimals, longitude -86.586123456 becomes
            // -86.58612.
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            requestParams.put("utc", simpleDateFormat.format(date));

            // TextUtils.isEmpty treats null and the empty string alike, so text_language is sent
            // only for a non-empty value.
            if (!TextUtils.isEmpty(language)) {
                requestParams.put("text_language", language);
            }

            requestTextProduct = new RequestTextProduct("reports/bgfs/basic.json", requestParams);
            // A final copy so the anonymous callbacks below can read the request's cancel state at
            // delivery.
            final RequestTextProduct request = requestTextProduct;

            // The outcome reaches the caller only through this inner callback, which turns the raw
            // text reply into a RequestDailyCallback call.
            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {

                @Override
                public void onResponse(String response, Throwable t) {
                    // A transport error or a missing body ends here. The throwable t is passed on
                    // unchanged and no parsing is attempted.
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            // The envelope is parsed on the current thread. Malformed JSON, a
                            // missing bgfs_basic key, or a data value that is not an object throws
                            // JSONException into the catch below.
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("bgfs_basic");
                            final JSONObject jsonData = jsonObject.getJSONObject("data");

                            // Created on the thread that runs onResponse, so it binds to that
                            // thread's Looper and the later post lands on that same thread.
                            final Handler handler = new Handler();

                            // A separate short-lived thread does the entry conversion, so the
                            // receiving thread is not held while parseDailyForecast works.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    final DailyForecast weatherDailyForecast = parseDailyForecast(jsonData);

                                    // Hands the parsed forecast back to the Handler's thread, so
                                    // the caller's callback never runs on the worker thread.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Cancellation is read only at this last step. A
                                            // request canceled during parsing is still parsed, but
                                            // the caller then gets null with a cancel Throwable
                                            // instead of the forecast.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherDailyForecast, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Envelope errors are reported synchronously on the receiving thread,
                            // and no worker thread is started.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        // Null if an argument check failed; otherwise the handle whose isCanceled state decides
        // what the callback receives.
        return requestTextProduct;
    }
    
    /**
     * Make a request to get a Daily forecast for a given location from the BGFS Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from, or null.
     * @param days       The number of day in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestBGFSBasic(final LatLng coordinate, final Date date, final int days, final RequestDailySetCallback callback) {
        // Forwards with a null language, so the five-argument overload leaves text_language out.
        return requestBGFSBasic(coordinate, date, days, null, callback);
    }

    /**
     * Make a request to get a Daily forecast for a given location from the BGFS Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from, or null.
     * @param days       The number of day in the request.
     * @param language   The language to receive a text response translated to the desired language.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestBGFSBasic(final LatLng coordinate, final Date date, final int days, final String language, final RequestDailySetCallback callback) {
        // Null only when the callback or coordinate check fails, because a null date is accepted
        // in this multi-day form.
        RequestTextProduct requestTextProduct = null;

        // Only the callback and the coordinate are validated here; the date is optional.
        if (callback == null) {
            Log.e(TAG, "requestBGFSBasic : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestBGFSBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestBGFSBasic : Coordinate can't be null"));
        } else {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_BASIC, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // The day count is sent as given, with no range check here, so zero or negative values
            // pass through unchanged.
            requestParams.put("days", days);

            // Without a date, the utc key is left out entirely rather than sent empty.
            if (date != null)
                requestParams.put("utc", simpleDateFormat.format(date));

            if (!TextUtils.isEmpty(language))
                requestParams.put("text_language", language);

            // Same path as the single-day overload; here the reply is read as an array of daily
            // entries instead of one object.
            requestTextProduct = new RequestTextProduct("reports/bgfs/basic.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                
                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("bgfs_basic");
                            // Data must be an array in this form. An object in its place makes
                            // getJSONArray throw, and the caller receives that JSONException.
                            final JSONArray jsonData = jsonObject.getJSONArray("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // Built on the worker thread and then handed across to the
                                    // Handler's thread; nothing else touches it in between.
                                    final List<DailyForecast> weatherDailyForecasts = new ArrayList<>();

                                    // An entry for which getJSONObject throws is skipped silently,
                                    // so the list can be shorter than the array: three entries
                                    // with one non-object give a list of two. An empty array gives
                                    // an empty list, never null.
                                    for (int i = 0; i < jsonData.length(); i++)
                                        try {
                                            weatherDailyForecasts.add(parseDailyForecast(jsonData.getJSONObject(i)));
                                        } catch (JSONException ignored) {
                                        }

                                    handler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // A canceled request still gets exactly one callback,
                                            // with a null list and a cancel Throwable.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherDailyForecasts, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Raised before the worker starts, so no partial list is ever
                            // delivered.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }
        
        return requestTextProduct;
    }
    
    /**
     * Make a request to get an hourly forecast for a given location from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param hours      The number of hours in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDHourly(final LatLng coordinate, final int hours, final RequestHourlySetCallback callback) {
        // Forwards with a null date, so the four-argument overload omits utc and sends only the
        // coordinate and the hour count.
        return requestNDFDHourly(coordinate, null, hours, callback);
    }

    /**
     * Make a request to get an hourly forecast for a given location from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so you can cancel the request.
     */
    public static RequestTextProduct requestNDFDHourly(final LatLng coordinate, final Date date, final RequestHourlyCallback callback) {
        // Single-hour form: both coordinate and date are required, and a null result means the
        // request was never started.
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e(TAG, "requestNDFDHourly : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestNDFDHourly : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNDFDHourly : Coordinate can't be null"));
        } else if(date == null ){
            Log.e(TAG, "requestNDFDHourly : Time can't be null");
            callback.onResponse(null, new Throwable("requestNDFDHourly : Time can't be null"));
        }
        else {
            // The hourly pattern in UTC pins the request to a whole hour, so a Date at 08:45 UTC
            // asks for hour 08.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_HOURLY, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            requestParams.put("utc", simpleDateFormat.format(date));

            // The single-hour and multi-hour forms share this path and differ only in the hours
            // key and the reply shape.
            requestTextProduct = new RequestTextProduct("reports/ndfd/hourly.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {

                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The envelope key must be ndfd_hourly and its data a single object;
                            // otherwise the JSONException goes to the caller.
                            jsonObject = jsonObject.getJSONObject("ndfd_hourly");
                            final JSONObject jsonData = jsonObject.getJSONObject("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs on the worker thread; only jsonData, already extracted
                                    // above, is shared with it.
                                    final HourlyForecast weatherHourlyForecast = parseHourlyForecast(jsonData);

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The cancel state is read on the Handler's thread, at
                                            // delivery time only.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherHourlyForecast, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Raised on the receiving thread before any worker thread exists.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        return requestTextProduct;
    }
    
    /**
     * Make a request to get an hourly forecast for a given location from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from, or null.
     * @param hours      The number of hours in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDHourly(final LatLng coordinate, final Date date, final int hours, final RequestHourlySetCallback callback) {
        // Stays null when the callback or coordinate check fails.
        RequestTextProduct requestTextProduct = null;

        // As in the other multi-entry forms, the date is optional and only the callback and
        // coordinate are checked.
        if (callback == null) {
            Log.e(TAG, "requestNDFDHourly : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestNDFDHourly : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNDFDHourly : Coordinate can't be null"));
        } else {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_HOURLY, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // The hour count is sent unchecked; the reply's array length, not this value, decides
            // how many forecasts come back.
            requestParams.put("hours", hours);

            // Leaves utc out when no date is given, as the three-argument overload relies on.
            if (date != null)
                requestParams.put("utc", simpleDateFormat.format(date));

            requestTextProduct = new RequestTextProduct("reports/ndfd/hourly.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {

                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("ndfd_hourly");
                            // A non-array data value throws here and is reported through the catch
                            // below.
                            final JSONArray jsonData = jsonObject.getJSONArray("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    final List<HourlyForecast> weatherHourlyForecasts = new ArrayList<>();

                                    // Entries that getJSONObject rejects are dropped without
                                    // notice, so the list may hold fewer than the array's entries.
                                    for (int i = 0; i < jsonData.length(); i++)
                                        try {
                                            weatherHourlyForecasts.add(parseHourlyForecast(jsonData.getJSONObject(i)));
                                        } catch (JSONException ignored) {
                                        }

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A canceled request yields a null list with a cancel
                                            // Throwable, never the parsed list.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherHourlyForecasts, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Envelope failures skip the worker entirely.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Make a request to get a Daily forecast for a given location from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param days       The number of day in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDBasic(final LatLng coordinate, final int days, final RequestDailySetCallback callback) {
        // Forwards to the five-argument overload with null for both the date and the language.
        return requestNDFDBasic(coordinate, null, days, null, callback);
    }

    /**
     * Make a request to get a Daily forecast for a given location and at a given time from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDBasic(final LatLng coordinate, final Date date, final RequestDailyCallback callback) {
        // A null literal cannot bind to an int, so this resolves to the overload whose third
        // parameter is the String language.
        return requestNDFDBasic(coordinate, date, null, callback);
    }    

    /**
     * Make a request to get a Daily forecast for a given location and at a given time from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param language   The language to receive a text response translated to the desired language.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDBasic(final LatLng coordinate, final Date date, final String language, final RequestDailyCallback callback) {
        // Null whenever a check below fails, including a missing date.
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e(TAG, "requestNDFDBasic : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestNDFDBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNDFDBasic : Coordinate can't be null"));
        } else if (date == null) {
            Log.e(TAG, "requestNDFDBasic : Date can't be null");
            callback.onResponse(null, new Throwable("requestNDFDBasic : Date can't be null"));
        } else {
            // The daily pattern in UTC sends only the calendar day, so the time of day in the Date
            // has no effect.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_BASIC, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            requestParams.put("utc", simpleDateFormat.format(date));

            // Only a non-empty language adds text_language; null and "" behave the same.
            if (!TextUtils.isEmpty(language)) {
                requestParams.put("text_language", language);
            }

            // Single-day NDFD path; the reply is read as one data object.
            requestTextProduct = new RequestTextProduct("reports/ndfd/basic.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {

                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The envelope key must be ndfd_basic, with an object under data; any
                            // mismatch lands in the catch below.
                            jsonObject = jsonObject.getJSONObject("ndfd_basic");
                            final JSONObject jsonData = jsonObject.getJSONObject("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs on the worker thread, away from the thread that
                                    // received the reply.
                                    final DailyForecast weatherDailyForecast = parseDailyForecast(jsonData);

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A late cancel still produces a callback, with null
                                            // and a cancel Throwable.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherDailyForecast, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Reported synchronously, and no worker thread is started.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        // Null if validation failed, otherwise the cancel handle.
        return requestTextProduct;
    }

    /**
     * Make a request to get a Daily forecast for a given location from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param days       The number of day in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDBasic(final LatLng coordinate, final Date date, final int days, final RequestDailySetCallback callback) {
        // Forwards with a null language, so text_language is omitted.
        return requestNDFDBasic(coordinate, date, days, null, callback);
    }
    
    /**
     * Make a request to get a Daily forecast for a given location from the NDFD Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param days       The number of day in the request.
     * @param language   The language to receive a text response translated to the desired language.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestNDFDBasic(final LatLng coordinate, final Date date, final int days, final String language, final RequestDailySetCallback callback) {
        // Null if the callback, coordinate or date check fails.
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e(TAG, "requestNDFDBasic : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestNDFDBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNDFDBasic : Coordinate can't be null"));
        } else if (date == null) {
            // A null date is rejected in this multi-day form too, with the error sent to the
            // callback.
            Log.e(TAG, "requestNDFDBasic : Date can't be null");
            callback.onResponse(null, new Throwable("requestNDFDBasic : Date can't be null"));
        } else {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_BASIC, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // Once past the checks above, utc and days are always both present in this form.
            requestParams.put("utc", simpleDateFormat.format(date));
            requestParams.put("days", days);

            if (!TextUtils.isEmpty(language))
                requestParams.put("text_language", language);

            // Same path as the single-day NDFD form; the reply is read as an array here.
            requestTextProduct = new RequestTextProduct("reports/ndfd/basic.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {

                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("ndfd_basic");
                            // Data must be an array; an object here throws JSONException to the
                            // caller.
                            final JSONArray jsonData = jsonObject.getJSONArray("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    final List<DailyForecast> weatherDailyForecasts = new ArrayList<>();

                                    // Non-object entries are skipped, so an array of five with one
                                    // bad entry gives four forecasts.
                                    for (int i = 0; i < jsonData.length(); i++)
                                        try {
                                            weatherDailyForecasts.add(parseDailyForecast(jsonData.getJSONObject(i)));
                                        } catch (JSONException ignored) {
                                        }

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The cancel state is checked only at delivery on the
                                            // Handler's thread.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherDailyForecasts, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Envelope errors are delivered directly from onResponse.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Make a request to get an hourly forecast for a given location from the PointForecast Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param hours      The number of hours in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestPointForecastHourly(final LatLng coordinate,
    final int hours, final RequestHourlySetCallback callback) {
        // Forwards with a null date, so the four-argument overload omits utc.
        return requestPointForecastHourly(coordinate, null, hours, callback);
    }

    /**
     * Make a request to get an hourly forecast for a given location from the PointForecast Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestPointForecastHourly(final LatLng coordinate, final Date date, final RequestHourlyCallback callback) {

        // Stays null when any of the three checks below fails.
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e(TAG, "requestPointForecastHourly : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestPointForecastHourly : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestPointForecastHourly : Coordinate can't be null"));
        } else if(date == null) {
            Log.e(TAG, "requestPointForecastHourly : Time can't be null");
            callback.onResponse(null, new Throwable("requestPointForecastHourly : Time can't be null"));
        }
        else {
            // Minutes and seconds are dropped, so 23:10 UTC asks for hour 23 of that UTC day.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_HOURLY, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            requestParams.put("utc", simpleDateFormat.format(date));

            // Point-forecast hourly path, shared with the multi-hour form.
            requestTextProduct = new RequestTextProduct("reports/pointforecast/hourly.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                
                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The envelope key must be pointforecast_hourly and its data a single
                            // object.
                            jsonObject = jsonObject.getJSONObject("pointforecast_hourly");
                            final JSONObject jsonData = jsonObject.getJSONObject("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // Conversion runs on the worker thread.
                                    final HourlyForecast weatherHourlyForecast = parseHourlyForecast(jsonData);

                                    handler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // Delivered on the Handler's thread; a canceled
                                            // request gets null and a cancel Throwable.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherHourlyForecast, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // JSON envelope errors are reported before any worker thread starts.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        return requestTextProduct;
    }
    
    /**
     * Make a request to get an hourly forecast for a given location from the PointForecast Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from, or null.
     * @param hours      The number of hours in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestPointForecastHourly(final LatLng coordinate, final Date date, final int hours, final RequestHourlySetCallback callback) {
        // Null when the callback or coordinate check fails.
        RequestTextProduct requestTextProduct = null;

        // The date is optional here, so only the callback and the coordinate are validated.
        if (callback == null) {
            Log.e(TAG, "requestPointForecastHourly : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestPointForecastHourly : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestPointForecastHourly : Coordinate can't be null"));
        } else {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_HOURLY, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // The hour count is passed through unchecked.
            requestParams.put("hours", hours);

            // Without a date, utc is not sent at all.
            if (date != null)
                requestParams.put("utc", simpleDateFormat.format(date));

            requestTextProduct = new RequestTextProduct("reports/pointforecast/hourly.json", requestParams);
            final RequestTextProduct request = requestTextProduct;

            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                
                @Override
                public void onResponse(String response, Throwable t) {
                    if (t != null || response == null) {
                        callback.onResponse(null, t);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject = jsonObject.getJSONObject("pointforecast_hourly");
                            // Data must be an array for the multi-hour form.
                            final JSONArray jsonData = jsonObject.getJSONArray("data");

                            final Handler handler = new Handler();

                            new Thread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    final List<HourlyForecast> weatherHourlyForecasts = new ArrayList<>();

                                    // Entries rejected by getJSONObject are skipped, so an empty
                                    // or all-bad array gives an empty list rather than an error.
                                    for (int i = 0; i < jsonData.length(); i++)
                                        try {
                                            weatherHourlyForecasts.add(parseHourlyForecast(jsonData.getJSONObject(i)));
                                        } catch (JSONException ignored) {
                                        }

                                    handler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // A cancel before delivery turns a finished parse into
                                            // a null result with a cancel Throwable.
                                            if (!request.isCanceled())
                                                callback.onResponse(weatherHourlyForecasts, null);
                                            else
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // Raised before the worker starts, so no partial list is delivered.
                            callback.onResponse(null, e);
                        }
                    }
                }
            });
        }

        // Null if validation failed, otherwise the handle to cancel.
        return requestTextProduct;
    }

    /**
     * Make a request to get a Daily forecast for a given location from the PointForecast Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param days       The number of day in the request.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestPointForecastBasic(final LatLng coordinate, final int days, final RequestDailySetCallback callback) {
        // Forwards the coordinate and day count to a five-argument overload, with null in the two
        // other positions.
        return requestPointForecastBasic(coordinate, null, days, null, callback);
    }

    /**
     * Make a request to get a Daily forecast for a given location and at a given time from the PointForecast Model.
     *
     * @param coordinate Coordinate to fetch the data
     * @param date       The UTC date the forecast will be fetched from.
     * @param callback   The callback used to follow the progress and the result.
     * @return a RequestTextProduct so the request can be canceled
     */
    public static RequestTextProduct requestPointForecastBasic(final LatLng coordinate, final Date date, final RequestDailyCallback callback) {
        // Passes null as the third argument; a null literal cannot bind to an int, so no days
        // overload can be chosen.
        return requestPointForecastBasic(coordinate, date, null, callback);
    }
}
