/*
 * Builds forecast and alert queries, fetches them through RequestTextProduct, and turns the JSON
 * replies into DailyForecast lists or PolyAlert lists for a caller's callback. Each public request
 * method checks its inputs, encodes the coordinate and an optional UTC day as RequestParams, and
 * starts the fetch. When the text arrives, the top-level JSON is unwrapped on the calling thread,
 * the per-item parsing runs on a new worker Thread, and the result is posted back through a
 * Handler. A cancellation check on the shared request object is made only at delivery time, after
 * parsing has already finished. The private parse helpers map nested JSON objects onto builders
 * and tolerate absent sections by leaving those builder fields unset.
 */
package com.bradanor.velocityweather.Core;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class VelocityWeatherAPI {
    /**
     * Log tag shared by every validation message written in this class.
     */
    private static final String TAG = "VelocityWeatherAPI";

    /**
     * Day-only pattern for the "utc" query parameter; each request method pairs it with a UTC time
     * zone so the server gets the UTC calendar day, not the device's local day.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Callback triggered when the requested DailyForecast has been fetched
     */
    public interface RequestDailyCallback {
        /**
         * Response
         *
         * @param dailyForecast Returned DailyForecast
         * @param throwable     Optional error, if there was one
         */
        void onResponse(DailyForecast dailyForecast, Throwable throwable);
    }

    /**
     * Callback triggered when the requested DailyForecasts have been fetched
     */
    public interface RequestDailySetCallback {
        /**
         * Response
         *
         * @param dailyForecasts Returned DailyForecasts
         * @param throwable      Optional error, if there was one
         */
        void onResponse(List<DailyForecast> dailyForecasts, Throwable throwable);
    }

    /**
     * Fetches a single day's basic point forecast for a coordinate and UTC day, optionally in a
     * given text language. Returns the request handle, or null when validation fails. The callback
     * gets either a parsed DailyForecast or a Throwable, never both from this method's own code.
     */
    public static RequestTextProduct requestPointForecastBasic(LatLng coordinate,
                                                               Date date,
                                                               String language,
                                                               final RequestDailyCallback callback) {
        // A null callback leaves nowhere to report errors, so it is only logged; every later check
        // reports through the callback and also returns null.
        if (callback == null) {
            Log.e(TAG, "requestPointForecastBasic : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e(TAG, "requestPointForecastBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestPointForecastBasic : Coordinate can't be null"));
            return null;
        }

        // This single-day overload needs a date, unlike the multi-day overload, where a null date
        // just leaves out the "utc" parameter.
        if (date == null) {
            Log.e(TAG, "requestPointForecastBasic : Date can't be null");
            callback.onResponse(null, new Throwable("requestPointForecastBasic : Date can't be null"));
            return null;
        }

        // A new SimpleDateFormat per call avoids sharing a non-thread-safe formatter between
        // requests. With UTC set, a Date at 21:00 in a UTC-5 zone formats as the following
        // calendar day.
        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        RequestParams params = new RequestParams();
        // Locale.US keeps the decimal separator a period whatever the device locale, and five
        // decimals round the value; for example, a longitude of -97.123456789 is sent as
        // "-97.12346".
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        params.put("utc", dateFormat.format(date));
        // TextUtils.isEmpty treats both null and "" as "no language", so the parameter is left out
        // and the server's default text language applies.
        if (!TextUtils.isEmpty(language)) {
            params.put("text_language", language);
        }

        // The request object is final so the parsing runnables can check isCanceled on the same
        // instance that is returned to the caller.
        final RequestTextProduct request = new RequestTextProduct("reports/pointforecast/basic.json", params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String result, Throwable throwable) {
                // A transport error or an absent body skips parsing; the callback receives
                // whatever throwable the fetch supplied.
                if (throwable != null || result == null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        // The top-level unwrap runs on the callback's thread, so a reply missing
                        // "pointforecast_basic" or its "data" object is reported right away as a
                        // JSONException through the catch below.
                        JSONObject jsonObject = new JSONObject(result).getJSONObject("pointforecast_basic").getJSONObject("data");

                        // new Handler() binds to the Looper of the thread running this callback,
                        // so the result posted from the worker is delivered back on that thread;
                        // that thread must have a Looper or construction throws.
                        final Handler handler = new Handler();
                        Thread runner = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing runs off the callback thread; parseDailyForecast uses
                                // opt* lookups throughout and so does not throw JSONException for
                                // missing fields.
                                final DailyForecast dailyForecast = parseDailyForecast(jsonObject);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancellation is checked only here, after parsing: a
                                        // request canceled while parsing still does the parse
                                        // work, but the callback then gets null with a "canceled"
                                        // Throwable instead of the forecast.
                                        if (!request.isCanceled()) {
                                            callback.onResponse(dailyForecast, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }

                                    }
                                });
                            }
                        });
                        runner.start();
                    } catch (JSONException jException) {
                        // Reached only for failures in the synchronous unwrap above; the worker
                        // thread never reports through this path.
                        callback.onResponse(null, jException);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Multi-day point forecast without a language, delegating with a null language so the
     * "text_language" parameter is omitted.
     */
    public static RequestTextProduct requestPointForecastBasic(LatLng coordinate,
                                                               Date date,
                                                               int days,
                                                               final RequestDailySetCallback callback) {
        return requestPointForecastBasic(coordinate, date, days, null, callback);
    }

    /**
     * Multi-day variant of the point forecast: the reply's "data" is an array of day objects, each
     * parsed into a DailyForecast in array order. A null date is allowed and simply omits "utc".
     * Returns the request handle, or null when the callback or coordinate is null.
     */
    public static RequestTextProduct requestPointForecastBasic(LatLng coordinate,
                                                               Date date,
                                                               int days,
                                                               String language,
                                                               final RequestDailySetCallback callback) {
        if (callback == null) {
            Log.e(TAG, "requestPointForecastBasic : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e(TAG, "requestPointForecastBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestPointForecastBasic : Coordinate can't be null"));
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // "days" is passed through unchecked; zero, negative or very large counts are left for the
        // server to accept or reject.
        params.put("days", days);
        if (date != null) {
            params.put("utc", dateFormat.format(date));
        }
        if (!TextUtils.isEmpty(language)) {
            params.put("text_language", language);
        }

        final RequestTextProduct request = new RequestTextProduct("reports/pointforecast/basic.json", params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String result, Throwable throwable) {
                if (throwable != null || result == null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getJSONArray throws if "data" is an object rather than an array, which
                        // routes the error to the callback through the catch below instead of
                        // starting the worker.
                        final JSONArray jsonArray = jsonObject.getJSONObject("pointforecast_basic").getJSONArray("data");

                        final Handler handler = new Handler();
                        Thread runner = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<DailyForecast> dailyForecasts = new ArrayList<>();
                                // An entry that is not a JSON object throws at getJSONObject and
                                // is skipped, so the list can be shorter than the array; for a
                                // three-entry array whose middle entry is a number, two forecasts
                                // are returned.
                                for (int cursor = 0; cursor < jsonArray.length(); ++cursor) {
                                    try {
                                        DailyForecast dailyForecast = parseDailyForecast(jsonArray.getJSONObject(cursor));
                                        dailyForecasts.add(dailyForecast);
                                    } catch (JSONException jException) {
                                        // Ensure we move past this index
                                    }
                                }

                                // A final copy is needed so the posted runnable can capture the
                                // list; the list is handed over as-is, not wrapped as unmodifiable
                                // like the alert list.
                                final List<DailyForecast> finalDailyForecasts = dailyForecasts;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(finalDailyForecasts, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        });
                        runner.start();

                    } catch (JSONException jException) {
                        callback.onResponse(null, jException);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Multi-day UDFD request with neither a start date nor a language, so both "utc" and
     * "text_language" are left out of the query.
     */
    public static RequestTextProduct requestUDFDBasic(LatLng coordinate, int days, final RequestDailySetCallback callback) {
        return requestUDFDBasic(coordinate, null, days, null, callback);
    }

    /**
     * Single-day UDFD request without a language; the date remains required by the overload it
     * delegates to.
     */
    public static RequestTextProduct requestUDFDBasic(LatLng coordinate, Date date, final RequestDailyCallback callback) {
        return requestUDFDBasic(coordinate, date, null, callback);
    }

    /**
     * Same flow as the single-day point forecast, but against the UDFD endpoint, whose reply wraps
     * its data under "udfd_basic". Returns null and reports through the callback when the
     * coordinate or date is null, and returns null silently when the callback itself is null.
     */
    public static RequestTextProduct requestUDFDBasic(LatLng coordinate, Date date, String language, final RequestDailyCallback callback) {
        if (callback == null) {
            Log.e(TAG, "requestUDFDBasic : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e(TAG, "requestUDFDBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestUDFDBasic : Coordinate can't be null"));
            return null;
        }

        if (date == null) {
            Log.e(TAG, "requestUDFDBasic : Date can't be null");
            callback.onResponse(null, new Throwable("requestUDFDBasic : Date can't be null"));
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        params.put("utc", dateFormat.format(date));
        if (!TextUtils.isEmpty(language)) {
            params.put("text_language", language);
        }

        // Both UDFD overloads share this endpoint; the presence of "days" and the shape of "data"
        // (object or array) are what tell the single and multi-day replies apart.
        final RequestTextProduct request = new RequestTextProduct("reports/udfd/ndfd/basic.json", params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String result, Throwable throwable) {
                if (throwable != null || result == null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        // The reply is expected to hold a single object under "data"; an array
                        // here would throw and be reported through the catch below.
                        JSONObject jsonObject = new JSONObject(result).getJSONObject("udfd_basic").getJSONObject("data");

                        final Handler handler = new Handler();
                        Thread runner = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The same parser handles point forecasts and UDFD days, so both
                                // replies are expected to share the daytime, nighttime and
                                // temperature layout.
                                final DailyForecast udfdForecast = parseDailyForecast(jsonObject);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(udfdForecast, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        });
                        runner.start();

                    } catch (JSONException jException) {
                        callback.onResponse(null, jException);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Multi-day UDFD request without a language; delegates with null so "text_language" is
     * omitted.
     */
    public static RequestTextProduct requestUDFDBasic(LatLng coordinate, Date date, int days, final RequestDailySetCallback callback) {
        return requestUDFDBasic(coordinate, date, days, null, callback);
    }

    /**
     * Multi-day UDFD request: validation, parameters, threading and cancellation rules mirror the
     * multi-day point forecast, only the endpoint and the "udfd_basic" wrapper key differ. A null
     * date omits "utc" rather than failing.
     */
    public static RequestTextProduct requestUDFDBasic(LatLng coordinate, Date date, int days, String language, final RequestDailySetCallback callback) {
        if (callback == null) {
            Log.e(TAG, "requestUDFDBasic : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e(TAG, "requestUDFDBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestUDFDBasic : Coordinate can't be null"));
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        params.put("days", days);
        if (date != null) {
            params.put("utc", dateFormat.format(date));
        }
        if (!TextUtils.isEmpty(language)) {
            params.put("text_language", language);
        }

        final RequestTextProduct request = new RequestTextProduct("reports/udfd/ndfd/basic.json", params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String result, Throwable throwable) {
                if (throwable != null || result == null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // As in the point forecast, a missing "udfd_basic" key or a non-array
                        // "data" ends here with a JSONException delivered to the callback.
                        final JSONArray jsonArray = jsonObject.getJSONObject("udfd_basic").getJSONArray("data");

                        final Handler handler = new Handler();
                        Thread runner = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<DailyForecast> udfdForecasts = new ArrayList<>();
                                // Non-object entries are skipped individually so one malformed day
                                // does not discard the rest of the set.
                                for (int cursor = 0; cursor < jsonArray.length(); ++cursor) {
                                    try {
                                        DailyForecast dailyForecast = parseDailyForecast(jsonArray.getJSONObject(cursor));
                                        udfdForecasts.add(dailyForecast);
                                    } catch (JSONException jException) {
                                        // Ensure we move past this index
                                    }
                                }

                                final List<DailyForecast> finalUdfdForecasts = udfdForecasts;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(finalUdfdForecasts, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        });
                        runner.start();

                    } catch (JSONException jException) {
                        callback.onResponse(null, jException);
                    }
                }
            }
        });
        return request;
    }

    /**
     * Parse MarineZone from json
     *
     * @param json Returned data json to be parsed
     * @return MarineZone identified by the provided JSON
     */
    private static MarineZone parseMarineZone(final JSONObject json) {
        // Builds a MarineZone from an optional "station" object and an optional "zones" array; any
        // section that is missing leaves the matching builder fields unset.
        MarineZone.Builder marineZoneBuilder = MarineZone.builder();

        JSONObject stationObject = json.optJSONObject("station");
        if (stationObject != null) {
            marineZoneBuilder.nwsOfficeName(stationObject.optString("name", null));
            marineZoneBuilder.nwsOfficeId(stationObject.optString("id", null));

            JSONArray coordinateArray = stationObject.optJSONArray("coordinates");
            if (coordinateArray != null) {
                // The coordinate array is read as [longitude, latitude], so index 1 supplies the
                // LatLng latitude; for [-80.1, 25.7] the result is LatLng(25.7, -80.1). A missing
                // element gives NaN from optDouble.
                marineZoneBuilder.coordinate(new LatLng(coordinateArray.optDouble(1), coordinateArray.optDouble(0)));
            }
        }

        JSONArray zonesArray = json.optJSONArray("zones");
        if (zonesArray != null) {
            List<String> zones = new ArrayList<>();
            for (int cursor = 0; cursor < zonesArray.length(); ++cursor) {
                // Non-string or null entries come back as null with this fallback and are dropped,
                // so the zone list holds only real identifiers.
                String zoneId = zonesArray.optString(cursor, null);
                if (zoneId != null) {
                    zones.add(zoneId);
                }
            }
            marineZoneBuilder.zones(zones);
        }

        return marineZoneBuilder.build();
    }

    /**
     * Parse MarineForecast from json
     *
     * @param json Returned data json to be parsed
     * @return MarineForecast identified by the provided JSON
     */
    private static MarineForecast parseMarineForecast(final JSONObject json) {
        // Builds a MarineForecast holding either one free text block or a list of per-period zone
        // forecasts, never both from this method.
        MarineForecast.Builder builder = MarineForecast.builder();

        // These header fields use optString without a fallback, so a missing key yields an empty
        // string rather than null, unlike the text field below.
        builder.category(json.optString("category"));
        builder.fileHeader(json.optString("file_header"));
        builder.blockHeader(json.optString("block_header"));
        builder.issueTime(json.optString("issuetime"));

        JSONObject zoneObject = json.optJSONObject("zone");
        if (zoneObject != null) {
            builder.zoneId(zoneObject.optString("id"));
            builder.nwsOffice(zoneObject.optString("nws_office"));
        }

        // A "text" key wins even if its value is JSON null; in that case text is set to null and
        // any "forecast" array is ignored.
        if (json.has("text")) {
            builder.text(json.optString("text", null));
        } else {
            JSONArray forecastArray = json.optJSONArray("forecast");
            if (forecastArray != null) {
                List<MarineForecast.ZoneForecast> zoneForecasts = new ArrayList<>();

                for (int cursor = 0; cursor < forecastArray.length(); ++cursor) {
                    // Array entries that are not objects are skipped, so the zone forecast list
                    // can be shorter than the "forecast" array.
                    JSONObject forecastObject = forecastArray.optJSONObject(cursor);

                    if (forecastObject != null) {
                        MarineForecast.ZoneForecast.Builder zoneForecastBuilder = MarineForecast.ZoneForecast.builder();

                        zoneForecastBuilder.text(forecastObject.optString("text"));
                        zoneForecastBuilder.period(forecastObject.optString("period"));

                        zoneForecasts.add(zoneForecastBuilder.build());
                    }
                }
                builder.forecasts(zoneForecasts);
            }
        }

        return builder.build();
    }

    /**
     * Parse DailyForecast from json
     *
     * @param json Returned data json to be parsed
     * @return DailyForecast identified by the provided JSON
     */
    private static DailyForecast parseDailyForecast(final JSONObject json) {
        // Builds one DailyForecast from a day object: a description, optional daytime and
        // nighttime periods and an optional max/min temperature pair. Absent sections are simply
        // not set on the builder.
        DailyForecast.Builder builder = DailyForecast.builder();

        builder.description(json.optString("description", null));

        JSONObject daytimeForecastJSON = json.optJSONObject("daytime");
        if (daytimeForecastJSON != null) {
            DailyForecast.Forecast daytimeForecast = parseForecastPeriod(daytimeForecastJSON);
            builder.daytimeForecast(daytimeForecast);
        }

        JSONObject nighttimeForecastJSON = json.optJSONObject("nighttime");
        if (nighttimeForecastJSON != null) {
            DailyForecast.Forecast nighttimeForecast = parseForecastPeriod(nighttimeForecastJSON);
            builder.nighttimeForecast(nighttimeForecast);
        }

        JSONObject temperatureJSON = json.optJSONObject("temperature");
        if (temperatureJSON != null) {
            // Max and min share the temperature object's "units"; a missing "max" or "min" reaches
            // DataValue.build as NaN from optDouble.
            builder.temperatureMax(DataValue.build(temperatureJSON.optDouble("max"), temperatureJSON.optString("units", null)));
            builder.temperatureMin(DataValue.build(temperatureJSON.optDouble("min"), temperatureJSON.optString("units", null)));
        }

        return builder.build();
    }

    /**
     * Parse DailyForecast.Forecast from json
     *
     * @param json Returned data json to be parsed
     * @return DailyForecast.Forecast identified by the provided JSON
     */
    private static DailyForecast.Forecast parseForecastPeriod(final JSONObject json) {
        // Maps one forecast period object onto DailyForecast.Forecast. Each nested section is
        // optional and is read only when present; numeric fields missing inside a present section
        // arrive as NaN, and missing unit strings as null.
        DailyForecast.Forecast.Builder builder = DailyForecast.Forecast.builder();

        builder.description(json.optString("description", null));
        builder.text(json.optString("text", null));

        // A missing "valid_begin" becomes an empty string, which fails to parse; the exception is
        // only printed and validBegin stays unset, so parsing of the remaining fields continues.
        try {
            builder.validBegin(dateFormat.get().parse(json.optString("valid_begin")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Parsed independently of validBegin, so a period can end up with only one of its two
            // bounds.
            builder.validEnd(dateFormat.get().parse(json.optString("valid_end")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject cloudCoverJSON = json.optJSONObject("cloud_cover");
        if (cloudCoverJSON != null) {
            builder.cloudCoverValue(DataValue.build(cloudCoverJSON.optDouble("value"), cloudCoverJSON.optString("units", null)));
            builder.cloudCoverText(cloudCoverJSON.optString("text", null));
        }

        JSONObject relativeHumidityJSON = json.optJSONObject("relative_humidity");
        if (relativeHumidityJSON != null) {
            builder.relativeHumidity(DataValue.build(relativeHumidityJSON.optDouble("value"), relativeHumidityJSON.optString("units", null)));
        }

        JSONObject temperatureJSON = json.optJSONObject("temperature");
        if (temperatureJSON != null) {
            builder.temperature(DataValue.build(temperatureJSON.optDouble("value"), temperatureJSON.optString("units", null)));
            // Dew point, heat index and wind chill have no units of their own and reuse the
            // temperature object's "units".
            builder.dewPoint(DataValue.build(temperatureJSON.optDouble("dew_point"), temperatureJSON.optString("units", null)));
            builder.heatIndex(DataValue.build(temperatureJSON.optDouble("heat_index"), temperatureJSON.optString("units", null)));
            builder.windChill(DataValue.build(temperatureJSON.optDouble("wind_chill"), temperatureJSON.optString("units", null)));
        }

        JSONObject weatherCodeJSON = json.optJSONObject("weather_code");
        if (weatherCodeJSON != null) {
            builder.weatherCodeValue(weatherCodeJSON.optString("value", null));
            builder.weatherCodeText(weatherCodeJSON.optString("text", null));
        }

        JSONObject windJSON = json.optJSONObject("wind");
        if (windJSON != null) {
            // Speed and direction carry separate unit keys, "speed_units" and "dir_units".
            builder.windSpeed(DataValue.build(windJSON.optDouble("speed"), windJSON.optString("speed_units", null)));
            builder.windDirection(DataValue.build(windJSON.optDouble("dir"), windJSON.optString("dir_units", null)));
            // Gust has no unit key of its own and reuses "speed_units", the same as the sustained
            // speed.
            builder.windGust(DataValue.build(windJSON.optDouble("gust"), windJSON.optString("speed_units", null)));
        }

        JSONObject precipitationJSON = json.optJSONObject("precipitation");
        if (precipitationJSON != null) {
            // Snow and liquid accumulation share one "units" value; probability lives in a
            // separate object with its own units.
            JSONObject accumulationJSON = precipitationJSON.optJSONObject("accumulation");
            if (accumulationJSON != null) {
                builder.precipitationSnow(DataValue.build(accumulationJSON.optDouble("snow"), accumulationJSON.optString("units", null)));
                builder.precipitationLiquid(DataValue.build(accumulationJSON.optDouble("liquid"), accumulationJSON.optString("units", null)));
            }

            JSONObject probabilityJSON = precipitationJSON.optJSONObject("probability");
            if (probabilityJSON != null) {
                builder.precipitationProbability(DataValue.build(probabilityJSON.optDouble("value"), probabilityJSON.optString("units", null)));
            }
        }

        JSONObject pressureJSON = json.optJSONObject("pressure");
        if (pressureJSON != null) {
            // The daily period reads the average from "avg" plus max and min, whereas the hourly
            // parser reads a single "value".
            builder.pressure(DataValue.build(pressureJSON.optDouble("avg"), pressureJSON.optString("units", null)));
            builder.pressureMax(DataValue.build(pressureJSON.optDouble("max"), pressureJSON.optString("units", null)));
            builder.pressureMin(DataValue.build(pressureJSON.optDouble("min"), pressureJSON.optString("units", null)));
        }

        return builder.build();
    }

    /**
     * Builds an HourlyForecast from one hour object using the same nested sections as
     * parseForecastPeriod, but with a single valid_begin, a daylight flag, no accumulation fields
     * and one pressure value.
     */
    private static HourlyForecast parseHourlyForecast(final JSONObject json) {
        HourlyForecast.Builder builder = HourlyForecast.builder();

        // When "daylight" is absent, or not readable as a boolean, the hour is treated as
        // daylight.
        builder.daylight(json.optBoolean("daylight", true));

        try {
            // An unparsable or missing "valid_begin" is printed and skipped, leaving validBegin
            // unset while the other fields are still filled in.
            builder.validBegin(dateFormat.get().parse(json.optString("valid_begin")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject cloudCoverJSON = json.optJSONObject("cloud_cover");
        if (cloudCoverJSON != null) {
            builder.cloudCoverValue(DataValue.build(cloudCoverJSON.optDouble("value"), cloudCoverJSON.optString("units", null)));
            builder.cloudCoverText(cloudCoverJSON.optString("text", null));
        }

        JSONObject relativeHumidityJSON = json.optJSONObject("relative_humidity");
        if (relativeHumidityJSON != null) {
            builder.relativeHumidity(DataValue.build(relativeHumidityJSON.optDouble("value"), relativeHumidityJSON.optString("units", null)));
        }

        JSONObject temperatureJSON = json.optJSONObject("temperature");
        if (temperatureJSON != null) {
            builder.temperature(DataValue.build(temperatureJSON.optDouble("value"), temperatureJSON.optString("units", null)));
            builder.dewPoint(DataValue.build(temperatureJSON.optDouble("dew_point"), temperatureJSON.optString("units", null)));
            builder.heatIndex(DataValue.build(temperatureJSON.optDouble("heat_index"), temperatureJSON.optString("units", null)));
            builder.windChill(DataValue.build(temperatureJSON.optDouble("wind_chill"), temperatureJSON.optString("units", null)));
        }

        JSONObject weatherCodeJSON = json.optJSONObject("weather_code");
        if (weatherCodeJSON != null) {
            builder.weatherCodeValue(weatherCodeJSON.optString("value", null));
            builder.weatherCodeText(weatherCodeJSON.optString("text", null));
        }

        JSONObject windJSON = json.optJSONObject("wind");
        if (windJSON != null) {
            builder.windSpeed(DataValue.build(windJSON.optDouble("speed"), windJSON.optString("speed_units", null)));
            builder.windDirection(DataValue.build(windJSON.optDouble("dir"), windJSON.optString("dir_units", null)));
            builder.windGust(DataValue.build(windJSON.optDouble("gust"), windJSON.optString("speed_units", null)));
        }

        JSONObject precipitationJSON = json.optJSONObject("precipitation");
        if (precipitationJSON != null) {
            // Only probability is read here; any accumulation object in an hourly reply is
            // ignored.
            JSONObject probabilityJSON = precipitationJSON.optJSONObject("probability");
            if (probabilityJSON != null) {
                builder.precipitationProbability(DataValue.build(probabilityJSON.optDouble("value"), probabilityJSON.optString("units", null)));
            }
        }

        JSONObject pressureJSON = json.optJSONObject("pressure");
        if (pressureJSON != null) {
            // Hourly pressure is read from "value", not from "avg" as in daily periods.
            builder.pressure(DataValue.build(pressureJSON.optDouble("value"), pressureJSON.optString("units", null)));
        }

        return builder.build();
    }

    /**
     * Callback triggered when the requested PolyAlerts have been fetched
     * JSON request: reports/alert/poly/region.json
     */
    public interface RequestPolyAlertsCallback {
        /**
         * Response
         *
         * @param alerts    The PolyAlert list
         * @param throwable Optional error, if there was one
         */
        void onResponse(List<PolyAlert> alerts, Throwable throwable);
    }

    /**
     * Retrieves a PolyAlert list
     * JSON request: reports/alert/poly/region.json
     *
     * @param callback To be triggered when the alert list has been fetched
     * @return RequestTextProduct for the request, or null if the callback is null
     */
    public static RequestTextProduct requestPolyAlerts(final RequestPolyAlertsCallback callback) {
        // With a null callback nothing is requested and null is returned after logging.
        if (callback == null) {
            Log.e(TAG, "requestPolyAlerts : Callback can't be null");
            return null;
        }


        RequestParams params = new RequestParams();
        // The bounding box spans every longitude from -180 to 179.999 and every latitude from -90
        // to 90, so the query has no geographic filter.
        params.put("w_lon", Double.toString(-180));
        params.put("e_lon", Double.toString(179.999));
        params.put("n_lat", Double.toString(90));
        params.put("s_lat", Double.toString(-90));

        final RequestTextProduct request = new RequestTextProduct("reports/alert/poly/region.json", params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String result, Throwable throwable) {
                // Parsing and delivery run only when a body arrived without an error.
                if (result != null && throwable == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply missing "alert" or a non-array "data" throws here and is
                        // reported to the callback as a JSONException.
                        final JSONArray jsonArray = jsonObject.getJSONObject("alert").getJSONArray("data");

                        final Handler handler = new Handler();
                        Thread parseThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<PolyAlert> alerts = new ArrayList<>();
                                for (int cursor = 0; cursor < jsonArray.length(); ++cursor) {
                                    try {
                                        // Null results from parsePolyAlert and non-object entries
                                        // are both left out, so the delivered list holds only
                                        // parsed alerts.
                                        PolyAlert polyAlert = parsePolyAlert(jsonArray.getJSONObject(cursor));
                                        if (polyAlert != null) {
                                            alerts.add(polyAlert);
                                        }
                                    } catch (JSONException jException) {
                                        // Ensure we move past this index
                                    }
                                }

                                final List<PolyAlert> finalAlerts = alerts;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            // The alert list is wrapped as unmodifiable before
                                            // delivery, so callers cannot add to or remove from
                                            // it; when the request was canceled the callback gets
                                            // null and a "canceled" Throwable instead.
                                            callback.onResponse(Collections.unmodifiableList(finalAlerts), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        });
                        parseThread.start();

                    } catch (JSONException jException) {
                        callback.onResponse(null, jException);
                    }
                }
            }
        });
        return request;
    }

}
