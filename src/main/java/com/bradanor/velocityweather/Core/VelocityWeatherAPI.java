/*
 * Wraps the Velocity Weather astronomy and airport endpoints in static request methods. Each one
 * checks its arguments, builds query parameters, starts a RequestTextProduct and returns that
 * request so the caller can cancel it. When the text response arrives, the method walks down to
 * the relevant JSON node on the callback thread. It then parses that node into model objects on a
 * new background thread and posts the result back through a Handler created on the callback
 * thread. Cancellation is checked only at that final delivery step. All date text, both request
 * parameters and response timestamps, goes through one per-thread UTC SimpleDateFormat.
 */
package com.bradanor.velocityweather.Core;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import androidx.annotation.Nullable;
import com.bradanor.velocityweather.Core.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.PointQuery.TextPointQuery;
import com.bradanor.velocityweather.Core.PointQuery.VectorPointQuery;
import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.bradanor.velocityweather.Utilities.Placemark;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object used to request data from the Velocity Weather APIs.
 */
public final class VelocityWeatherAPI {

    private VelocityWeatherAPI() {
        // Don't allow clients to instantiate this class
    }

    /**
     * Interface used to receive the {@link MoonEvent} objects returned when you request
     * information about the Moon events for a location.
     *
     * @see VelocityWeatherAPI#requestMoonEvents(Date, LatLng, RequestMoonEventsCallback)
     */
    public interface RequestMoonEventsCallback {
        /**
         * When a request of a list of {@link MoonEvent} gets its callback called.
         *
         * @param events   The list of events of the Moon or <code>null</code> if the request fails.
         * @param throwable If the request failed, contains a reference to the Throwable
         *                  object that was thrown in order for the request to fail.
         */
        void onResponse(List<MoonEvent> events, Throwable throwable);
    }

    /**
     * Interface used to receive the {@link MoonPhase} object returned when you request
     * information about the Moon phase for a date.
     *
     * @see VelocityWeatherAPI#requestMoonPhase(Date, RequestMoonPhaseCallback)
     */
    public interface RequestMoonPhaseCallback {
        /**
         * When a request of a {@link MoonPhase} gets its callback called.
         *
         * @param moonPhase The data of the Moon phase or <code>null</code> if the request fails.
         * @param throwable If the request failed, contains a reference to the Throwable
         *                  object that was thrown in order for the request to fail.
         */
        void onResponse(MoonPhase moonPhase, Throwable throwable);
    }

    /**
     * Interface used to receive the {@link SunEvents} object returned when you request
     * information about the Sun events for a location.
     *
     * @see VelocityWeatherAPI#requestSunEvents(Date, LatLng, RequestSunEventsCallback)
     */
    public interface RequestSunEventsCallback {
        /**
         * When a request of a {@link SunEvents} gets its callback called.
         *
         * @param sunEvents The data of the Sun events or <code>null</code> if the request fails.
         * @param throwable If the request failed, contains a reference to the Throwable
         *                  object that was thrown in order for the request to fail.
         */
        void onResponse(SunEvents sunEvents, Throwable throwable);
    }

    /**
     * Interface used to receive the {@link SunPosition} object returned when you request
     * information about the Sun position for a location.
     *
     * @see VelocityWeatherAPI#requestSunPosition(Date, LatLng, RequestSunPositionCallback)
     */
    public interface RequestSunPositionCallback {
        /**
         * When a request of a {@link SunPosition} gets its callback called.
         *
         * @param sunPosition The data of the Sun position or <code>null</code> if the request fails.
         * @param throwable    If the request failed, contains a reference to the Throwable
         *                     object that was thrown in order for the request to fail.
         */
        void onResponse(SunPosition sunPosition, Throwable throwable);
    }

    /**
     * Interface used to receive the {@link Airport} object returned when you request
     * information about an airport station.
     *
     * @see VelocityWeatherAPI#requestAirportStation(String, RequestAirportStationCallback)
     */
    public interface RequestAirportStationCallback {
        /**
         * When a request of an {@link Airport} gets its callback called.
         *
         * @param airport   The data of the airport or <code>null</code> if the request fails.
         * @param throwable If the request failed, contains a reference to the Throwable
         *                  object that was thrown in order for the request to fail.
         */
        void onResponse(Airport airport, Throwable throwable);
    }

    /**
     * Interface used to receive the list of {@link Airport} objects returned when you request
     * information about a list of airport stations.
     *
     * @see VelocityWeatherAPI#requestAirports(RequestAirportsCallback)
     */
    public interface RequestAirportsCallback {
        /**
         * When a request of a list of {@link Airport} gets its callback called.
         *
         * @param airports The list of airports or <code>null</code> if the request fails.
         * @param throwable If the request failed, contains a reference to the Throwable
         *                  object that was thrown in order for the request to fail.
         */
        void onResponse(List<Airport> airports, Throwable throwable);
    }

    /*
    There's no sense to create a new instance of SimpleDateFormat every time a format operation needs
    to be done. This ThreadLocal stores a single instance of SimpleDateFormat in each Thread available
    on the application, ensure the Thread safety when the code is executed in a multi-thread environment.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        // Runs once per thread, on that thread's first get(). The main thread, each parsing worker
        // and any other caller therefore build their own formatter lazily and never share one
        // instance.
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        // Builds the single wire format used by every endpoint here. Both the date parameters sent
        // in requests and the timestamps read from responses go through this one pattern, so a
        // change here affects every request and every parser.
        protected SimpleDateFormat createDateFormat() {
            // The Z is a quoted literal, not a zone field. Formatting always writes a bare Z, and
            // parsing accepts only a literal Z, with no offset. Locale.US keeps the digits and
            // separators ASCII whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Because the pattern carries no zone information, this line alone makes the text UTC.
            // Without it, times would be formatted and parsed in the device's default zone while
            // still ending in Z, shifting every date sent and every time read.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf;
        }
    };

    // The same UTC pattern, under the names the later parts read it by.
    static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = dateFormat;
    static final ThreadLocal<SimpleDateFormat> JSON_DATE_FORMAT = dateFormat;

    // ------------- Astronomy, moon ------------- //

    /**
     * Requests information about the time when events of the Moon occur at a location.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestMoonEvents(startTime, mLocation, new VelocityWeatherAPI.RequestMoonEventsCallback() {
     * @Override public void onResponse(List<MoonEvent> moonEvents, Throwable throwable) {
     *     if (moonEvents != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param date       Datetime to get the events of the Moon
     * @param coordinate Latitude/Longitude where you want to get the events of the Moon
     * @param callback   Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestMoonEventsCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestMoonEvents(Date date, LatLng coordinate, RequestMoonEventsCallback callback) {
        // Stays null on every early exit. A null return therefore means no network request was
        // started, and there is nothing to cancel.
        RequestTextProduct request = null;
        // With no callback there is nowhere to report errors, so the method only logs and returns
        // null.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestMoonEvents : Callback can't be null");
        } else {
            // Argument errors are reported synchronously through the callback, before this method
            // returns null. A caller must be ready for its callback to run during this call, not
            // only later.
            if (date == null) {
                Log.e("VelocityWeatherAPI", "requestMoonEvents : date == null");
                callback.onResponse(null, new Throwable("requestMoonEvents : date == null"));
            } else {
                if (coordinate == null) {
                    Log.e("VelocityWeatherAPI", "requestMoonEvents : Coordinates can't be null");
                    callback.onResponse(null, new Throwable("requestMoonEvents : Coordinates can't be null"));
                } else {
                    RequestParams params = new RequestParams();

                    // The date is sent as UTC text in the shared pattern. A local time near
                    // midnight can therefore fall on a different calendar day than the caller's
                    // local day, and the server sees that UTC day.
                    params.put("date", dateFormat.get().format(date));
                    // Rounded to two decimals with Locale.US so the separator is always a dot,
                    // never a comma. For example 41.2565 becomes 41.26 and -95.9345 becomes
                    // -95.93, about a kilometre of latitude precision.
                    params.put("lat", String.format(Locale.US, "%.2f", coordinate.latitude));
                    params.put("lon", String.format(Locale.US, "%.2f", coordinate.longitude));

                    // Created before it is started so that the final copy below can be captured by
                    // the nested callbacks for the cancellation check.
                    request = new RequestTextProduct("reports/astronomy/moon/events.json", params);
                    // The anonymous classes need an effectively final reference. This copy lets
                    // them ask at delivery time whether the caller canceled.
                    final RequestTextProduct currentRequest = request;
                    request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                        @Override
                        public void onResponse(String result, Throwable throwable) {
                            // A transport failure, meaning a null result or a non-null throwable,
                            // skips all parsing and goes to the else branch.
                            if (result != null && throwable == null) {
                                // Resolves astronomy, then data, then moon, then events on the
                                // callback thread. A missing level throws JSONException and fails
                                // the whole request, whereas a bad individual event is skipped
                                // later without failing anything.
                                try {
                                    // Final to allow its use in the Runnable.
                                    final JSONArray jsonArray = new JSONObject(result).getJSONObject("astronomy")
                                            .getJSONObject("data").getJSONObject("moon").getJSONArray("events");

                                    /*
                                    Parsing the data to get the MoonEvent objects can be a heavy task
                                    for the thread that is being used, why not to switch to another
                                    thread to do this process.
                                    */

                                    final Handler hndResult = new Handler();
                                    // One new thread per response. The Handler above was created
                                    // with no Looper argument, so it is bound to the callback
                                    // thread's Looper, and that thread must have one. The post
                                    // below returns the parsed result to that same thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list is wrapped as unmodifiable before delivery.
                                            // An events array whose entries all fail to parse
                                            // gives an empty list, which is still delivered as a
                                            // success with a null throwable.
                                            final List<MoonEvent> result = Collections.unmodifiableList(parseMoonEvents(jsonArray));
                                            hndResult.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Cancellation is checked only here, after the
                                                    // network and parsing work have already finished. A
                                                    // canceled request still calls its callback exactly
                                                    // once, with null and a Throwable, rather than
                                                    // staying silent.
                                                    if (!currentRequest.isCanceled()) {
                                                        callback.onResponse(result, null);
                                                    } else {
                                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                } catch (JSONException exception) {
                                    // A structural JSON failure is reported straight away on the
                                    // callback thread, and no worker thread is started.
                                    callback.onResponse(null, exception);
                                }
                            } else {
                                // Forwards the transport outcome unchanged. If the result and the
                                // throwable were both null, the callback receives two nulls.
                                callback.onResponse(null, throwable);
                            }
                        }
                    });
                }
            }
        }
        // Returned so the caller can cancel it. Canceling only changes what the callback receives
        // when the result is delivered.
        return request;
    }

    /**
     * Turns each entry of the events array into a MoonEvent, keeping the array order. Every entry
     * is handled inside its own try, so a bad entry is dropped without affecting its neighbours.
     */
    private static List<MoonEvent> parseMoonEvents(JSONArray array) {
        List<MoonEvent> moonEvents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                // A missing time field throws JSONException, and text that does not match the
                // shared UTC pattern throws ParseException. Either one drops only this entry.
                String timeString = object.getString("time");
                Date date = dateFormat.get().parse(timeString);

                // This default label is kept when the type is none of the three known values. Such
                // an event is still added to the list, labelled No data, rather than dropped.
                String typeName = "No data";
                // A missing type field throws here and drops the entry. An unknown type value, by
                // contrast, falls through the switch and is kept.
                String typeObjName = object.getString("type");
                // Maps the lowercase wire names to capitalised labels, for example transit becomes
                // Transit. The match is exact and case-sensitive.
                switch (typeObjName) {
                    case "rise":
                        typeName = "Rise";
                        break;
                    case "set":
                        typeName = "Set";
                        break;
                    case "transit":
                        typeName = "Transit";
                        break;
                }

                moonEvents.add(new MoonEvent(typeName, date));
            } catch (ParseException | JSONException exception) {
                // Wrong format
            }
        }

        // May be empty but is never null, because the list is created before the loop and only
        // ever appended to.
        return moonEvents;
    }

    /**
     * Requests information about the Moon phase of a datetime.
     *
     * <pre>{@code
     * VelocityWeatherAPI.requestMoonPhase(currentTime, new VelocityWeatherAPI.RequestMoonPhaseCallback() {
     * @Override public void onResponse(MoonPhase moonPhase, Throwable throwable) {
     *     if (moonPhase != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</pre>
     *
     * @param date     Datetime to get the phase of the Moon
     * @param callback Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestMoonPhaseCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestMoonPhase(Date date, RequestMoonPhaseCallback callback) {
        RequestTextProduct request = null;
        // Same contract as requestMoonEvents. With no callback the method only logs and returns
        // null, and a null date is reported through the callback before returning null.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestMoonPhase : Callback can't be null");
        } else {
            if (date == null) {
                Log.e("VelocityWeatherAPI", "requestMoonPhase : date == null");
                callback.onResponse(null, new Throwable("requestMoonPhase : date == null"));
            } else {
                RequestParams params = new RequestParams();

                // Only the date is sent. This request carries no coordinates at all.
                params.put("date", dateFormat.get().format(date));

                request = new RequestTextProduct("reports/astronomy/moon/phase.json", params);
                final RequestTextProduct currentRequest = request;
                request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                    @Override
                    public void onResponse(String result, Throwable throwable) {
                        if (result != null && throwable == null) {
                            try {
                                // Resolves astronomy, then data, then moon. A missing level is
                                // reported synchronously as a JSONException on the callback
                                // thread.
                                final JSONObject jsonObject = new JSONObject(result).getJSONObject("astronomy")
                                        .getJSONObject("data").getJSONObject("moon");

                                /*
                                Parsing the data to get the MoonPhase object can be a heavy task
                                for the thread that is being used, why not to switch to another
                                thread to do this process.
                                */

                                final Handler hndResult = new Handler();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // parseMoonPhase returns null for an unrecognised or
                                        // absent phase. In that case the callback below receives a
                                        // null phase together with a null throwable.
                                        final MoonPhase result = parseMoonPhase(jsonObject);
                                        hndResult.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // As in the other requests, a cancel takes effect
                                                // only at this delivery step, after parsing has
                                                // already run.
                                                if (!currentRequest.isCanceled()) {
                                                    callback.onResponse(result, null);
                                                } else {
                                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            } catch (JSONException exception) {
                                callback.onResponse(null, exception);
                            }
                        } else {
                            callback.onResponse(null, throwable);
                        }
                    }
                });
            }
        }
        return request;
    }

    /**
     * Builds a MoonPhase from the moon object, or returns null when the phase text is not one of
     * the eight recognised names. The match is exact and case-sensitive: Waxing Crescent maps to
     * Waxing crescent, but waxing crescent falls through and yields null.
     */
    private static MoonPhase parseMoonPhase(JSONObject object) {
        // optString returns an empty string when phase is absent, so a missing phase still reaches
        // the switch and ends in the No data branch.
        String objPhase = object.optString("phase");

        if (objPhase != null) {
            String phaseValue = "No data";
            // Only the case of the second word changes, giving sentence case. New and Full pass
            // through unchanged.
            switch (objPhase) {
                case "New": {
                    phaseValue = "New";
                }
                break;
                case "Waxing Crescent": {
                    phaseValue = "Waxing crescent";
                }
                break;
                case "First Quarter": {
                    phaseValue = "First quarter";
                }
                break;
                case "Waxing Gibbous": {
                    phaseValue = "Waxing gibbous";
                }
                break;
                case "Full": {
                    phaseValue = "Full";
                }
                break;
                case "Waning Gibbous": {
                    phaseValue = "Waning gibbous";
                }
                break;
                case "Last Quarter": {
                    phaseValue = "Last quarter";
                }
                break;
                case "Waning Crescent": {
                    phaseValue = "Waning crescent";
                }
                break;
            }

            // If the data value is invalid (can't produce a matching phase) or missing, return null
            if (!TextUtils.equals(phaseValue, "No data")) {

                // Builder start
                final MoonPhase.Builder builder = MoonPhase.builder(phaseValue);

                // Illuminated
                JSONObject illuminated = object.optJSONObject("illuminated");
                // illuminated is optional. When it is present, a missing value becomes NaN through
                // optDouble, missing units become null, and the builder receives whatever
                // DataValue.build makes of that pair.
                if (illuminated != null) {
                    builder.illuminated(DataValue.build(illuminated.optDouble("value"), illuminated.optString("units", null)));
                }

                // Last new moon
                try {
                    // lastNewMoon is set only when new_moon exists and matches the UTC pattern.
                    // Otherwise it is left at the builder's default and the phase is still
                    // returned.
                    builder.lastNewMoon(dateFormat.get().parse(object.getString("new_moon")));
                } catch (ParseException | JSONException ignored) {
                }

                return builder.build();
            }
        }
        // Reached for every unrecognised phase, including an absent one.
        return null;
    }

    // ------------- Astronomy, sun ------------- //

    /**
     * Requests information about the time when events of the Sun occur at a location.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestSunEvents(mTime, mLocation, new VelocityWeatherAPI.RequestSunEventsCallback() {
     * @Override public void onResponse(SunEvents sunEvents, Throwable throwable) {
     *     if (sunEvents != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param date       Datetime to get the events of the Sun
     * @param coordinate Latitude/Longitude where you want to get the events of the Sun
     * @param callback   Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestSunEventsCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestSunEvents(Date date, LatLng coordinate, RequestSunEventsCallback callback) {
        RequestTextProduct request = null;
        // Same validation order as the moon requests: callback, then date, then coordinate. Only
        // the first problem found is reported.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestSunEvents : Callback can't be null");
        } else {
            if (date == null) {
                Log.e("VelocityWeatherAPI", "requestSunEvents : date == null");
                callback.onResponse(null, new Throwable("requestSunEvents : date == null"));
            } else {
                if (coordinate == null) {
                    Log.e("VelocityWeatherAPI", "requestSunEvents : Coordinate can't be null");
                    callback.onResponse(null, new Throwable("requestSunEvents : Coordinate can't be null"));
                } else {
                    RequestParams params = new RequestParams();

                    // Date and coordinates are formatted exactly as in requestMoonEvents: UTC
                    // pattern text and two-decimal, dot-separated latitude and longitude.
                    params.put("date", dateFormat.get().format(date));
                    params.put("lat", String.format(Locale.US, "%.2f", coordinate.latitude));
                    params.put("lon", String.format(Locale.US, "%.2f", coordinate.longitude));

                    // Shares the astronomy, data, sun nesting with requestSunPosition but calls
                    // the events endpoint.
                    request = new RequestTextProduct("reports/astronomy/sun/events.json", params);
                    final RequestTextProduct currentRequest = request;
                    request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                        @Override
                        public void onResponse(String result, Throwable throwable) {
                            if (result != null && throwable == null) {
                                try {
                                    // A missing astronomy, data or sun level aborts the request
                                    // with a synchronous JSONException, before any thread is
                                    // started.
                                    final JSONObject jsonObject = new JSONObject(result).getJSONObject("astronomy")
                                            .getJSONObject("data").getJSONObject("sun");

                                /*
                                Parsing the data to get the SunEvents object can be a heavy task
                                for the thread that is being used, why not to switch to another
                                thread to do this process.
                                */

                                    final Handler hndResult = new Handler();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Null when the type is missing or unknown. That null
                                            // is delivered as a null SunEvents with no throwable.
                                            final SunEvents result = parseSunEvents(jsonObject);
                                            hndResult.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The cancel check happens only at delivery, as in
                                                    // the other requests.
                                                    if (!currentRequest.isCanceled()) {
                                                        callback.onResponse(result, null);
                                                    } else {
                                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                } catch (JSONException exception) {
                                    callback.onResponse(null, exception);
                                }
                            } else {
                                callback.onResponse(null, throwable);
                            }
                        }
                    });

                }
            }
        }
        return request;
    }

    /**
     * Builds SunEvents only when type is regular, polar_day, polar_night or polar_twilight; any
     * other or absent type yields null. Each time field is parsed on its own, so when rise or set
     * is absent the other fields are still filled.
     */
    private static SunEvents parseSunEvents(JSONObject object) {
        // The null fallback makes an absent type return null here, so the method skips straight to
        // its final return.
        String objString = object.optString("type", null);
        if (objString != null) {
            String typeValue = "No data";
            // Snake-case wire values become spaced labels, for example polar_twilight becomes
            // Polar twilight. The match is exact and case-sensitive.
            switch (objString) {
                case "regular": {
                    typeValue = "Regular";
                }
                break;
                case "polar_day": {
                    typeValue = "Polar day";
                }
                break;
                case "polar_night": {
                    typeValue = "Polar night";
                }
                break;
                case "polar_twilight": {
                    typeValue = "Polar twilight";
                }
                break;
            }

            // If the data value is invalid (can't produce a matching type) or missing, return null
            if (!TextUtils.equals(typeValue, "No data")) {
                SunEvents.Builder builder = SunEvents.builder(typeValue);

                // Every time field has its own try. A missing or malformed field leaves only that
                // field unset: JSONException covers an absent key, and ParseException covers a
                // timestamp that does not match the shared UTC pattern.
                try {
                    builder.setTime(dateFormat.get().parse(object.getString("set")));
                } catch (JSONException | ParseException ignored) {
                }

                // rise, dawn, dusk and noon follow the same per-field pattern as set. The order of
                // these blocks does not matter because none depends on another.
                try {
                    builder.riseTime(dateFormat.get().parse(object.getString("rise")));
                } catch (JSONException | ParseException ignored) {
                }

                try {
                    builder.dawnTime(dateFormat.get().parse(object.getString("dawn")));
                } catch (JSONException | ParseException ignored) {
                }

                try {
                    builder.duskTime(dateFormat.get().parse(object.getString("dusk")));
                } catch (JSONException | ParseException ignored) {
                }

                try {
                    builder.noonTime(dateFormat.get().parse(object.getString("noon")));
                } catch (JSONException | ParseException ignored) {
                }

                // Returned even if none of the five times parsed, as long as the type was
                // recognised.
                return builder.build();

            }
        }
        return null;
    }

    /**
     * Requests information about the position of the Sun.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestSunPosition(time, mLocation, new VelocityWeatherAPI.RequestSunPositionCallback() {
     * @Override public void onResponse(SunPosition sunPosition, Throwable throwable) {
     *     if (sunPosition != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param date       Datetime to get the position of the Sun
     * @param coordinate Latitude/Longitude where you want to get the position of the Sun
     * @param callback   Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestSunPositionCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestSunPosition(Date date, LatLng coordinate, RequestSunPositionCallback callback) {
        RequestTextProduct request = null;
        // Same validation sequence as requestSunEvents: callback first, then date, then
        // coordinate.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestSunPosition : Callback can't be null");
        } else {
            if (date == null) {
                Log.e("VelocityWeatherAPI", "requestSunPosition : date == null");
                callback.onResponse(null, new Throwable("date == null"));
            } else {
                if (coordinate == null) {
                    Log.e("VelocityWeatherAPI", "requestSunPosition : Coordinate can't be null");
                    callback.onResponse(null, new Throwable("requestSunPosition : Coordinate can't be null"));
                } else {
                    RequestParams params = new RequestParams();

                    // Date and rounded coordinates are sent with the same formatting as the events
                    // requests.
                    params.put("date", dateFormat.get().format(date));
                    params.put("lat", String.format(Locale.US, "%.2f", coordinate.latitude));
                    params.put("lon", String.format(Locale.US, "%.2f", coordinate.longitude));

                    // Uses the same astronomy, data, sun nesting as requestSunEvents, so the same
                    // JSON path is resolved below.
                    request = new RequestTextProduct("reports/astronomy/sun/position.json", params);
                    final RequestTextProduct currentRequest = request;
                    request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                        @Override
                        public void onResponse(String result, Throwable throwable) {
                            if (result != null && throwable == null) {
                                try {
                                    // A missing astronomy, data or sun level fails synchronously
                                    // with JSONException, before any worker thread starts.
                                    final JSONObject jsonObject = new JSONObject(result).getJSONObject("astronomy")
                                            .getJSONObject("data").getJSONObject("sun");

                                    /*
                                    Parsing the data to get the SunPosition object can be a heavy task
                                    for the thread that is being used, why not to switch to another
                                    thread to do this process.
                                    */

                                    final Handler hndResult = new Handler();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // parseSunPosition never returns null. A successful
                                            // delivery therefore always carries an object, even
                                            // when its fields came from defaults.
                                            final SunPosition result = parseSunPosition(jsonObject);
                                            hndResult.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The cancel check happens only at delivery, as in
                                                    // the other requests.
                                                    if (!currentRequest.isCanceled()) {
                                                        callback.onResponse(result, null);
                                                    } else {
                                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                } catch (JSONException exception) {
                                    callback.onResponse(null, exception);
                                }
                            } else {
                                callback.onResponse(null, throwable);
                            }
                        }
                    });
                }
            }
        }
        return request;
    }

    /**
     * Always returns a SunPosition. daylight falls back to false when absent because optBoolean
     * defaults to false, and elevation and azimuth are set only when their objects exist.
     */
    private static SunPosition parseSunPosition(JSONObject object) {
        SunPosition.Builder builder = SunPosition.builder(object.optBoolean("daylight"));

        JSONObject objElevation = object.optJSONObject("elevation");

        // Inside the elevation object, a missing value becomes NaN through optDouble and missing
        // units become null.
        if (objElevation != null) {
            builder.elevation(DataValue.build(objElevation.optDouble("value"), objElevation.optString("units", null)));
        }

        JSONObject objAzimuth = object.optJSONObject("azimuth");

        // Azimuth follows the same optional pattern as elevation, with the same NaN and null
        // fallbacks.
        if (objAzimuth != null) {
            builder.azimuth(DataValue.build(objAzimuth.optDouble("value"), objAzimuth.optString("units", null)));
        }

        return builder.build();
    }

    // ------------- Airports ------------- //

    /**
     * Requests information about the station of an airport.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestAirportStation("KOMA", new VelocityWeatherAPI.RequestAirportStationCallback() {
     * @Override public void onResponse(Airport airport, Throwable throwable) {
     *     if (airport != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param identifier Identifier of the station of the airport
     * @param callback   Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestAirportStationCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestAirportStation(String identifier, RequestAirportStationCallback callback) {
        RequestTextProduct request = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAirportStation : Callback can't be null");
        } else {
            // Only a null identifier is rejected. Any other string is used exactly as given.
            if (identifier == null) {
                Log.e("VelocityWeatherAPI", "requestAirportStation : Identifier can't be null");
                callback.onResponse(null, new Throwable("requestAirportStation : Identifier can't be null"));
            } else {
                // The identifier goes into the path rather than into a parameter, so no params
                // object is needed. For example KOMA gives reports/airport/station/KOMA.
                request = new RequestTextProduct("reports/airport/station/" + identifier, null);
                final RequestTextProduct currentRequest = request;
                request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                    @Override
                    public void onResponse(String result, Throwable throwable) {
                        if (result != null && throwable == null) {
                            try {
                                // Here data is a single object, unlike the list endpoints where
                                // data is an array. A missing airports or data level fails
                                // synchronously.
                                final JSONObject jsonObject = new JSONObject(result).getJSONObject("airports")
                                        .getJSONObject("data");

                                /*
                                Parsing the data to get the Airport object can be a heavy task
                                for the thread that is being used, why not to switch to another
                                thread to do this process.
                                */

                                final Handler hndResult = new Handler();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Whatever parseAirport returns is delivered as is,
                                        // including null, with no throwable.
                                        final Airport result = parseAirport(jsonObject);
                                        hndResult.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A cancel is honoured only at this delivery step,
                                                // as in the astronomy requests.
                                                if (!currentRequest.isCanceled()) {
                                                    callback.onResponse(result, null);
                                                } else {
                                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            } catch (JSONException exception) {
                                callback.onResponse(null, exception);
                            }
                        } else {
                            callback.onResponse(null, throwable);
                        }
                    }
                });
            }
        }
        return request;
    }

    /**
     * Requests information about the stations of airports within a radius of a location.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestAirports(mLocation, radius, new VelocityWeatherAPI.RequestAirportsCallback() {
     * @Override public void onResponse(List<Airport> airports, Throwable throwable) {
     *     if (airports != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param coordinate Location you want to get the stations of airports near it
     * @param radius     Radius around the location
     * @param callback   Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestAirportsCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestAirports(LatLng coordinate, int radius, RequestAirportsCallback callback) {
        RequestTextProduct request = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAirports : Callback can't be null");
        } else {
            // The radius is not validated. Any int, including zero or a negative value, is sent as
            // given.
            if (coordinate == null) {
                Log.e("VelocityWeatherAPI", "requestAirports : Coordinate can't be null");
                callback.onResponse(null, new Throwable("requestAirports : Coordinate can't be null"));
            } else {
                RequestParams params = new RequestParams();
                // Unlike the astronomy requests, coordinates are sent at full double precision
                // through String.valueOf. For example 41.2565 stays 41.2565 instead of being
                // rounded.
                params.add("lat", String.valueOf(coordinate.latitude));
                params.add("lon", String.valueOf(coordinate.longitude));
                params.add("radius", String.valueOf(radius));
                request = new RequestTextProduct("reports/airport/radius", params);
                final RequestTextProduct currentRequest = request;
                // requestBatchProduct delivers a list of response strings rather than one. Each
                // string is parsed below as its own JSON document.
                request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                    @Override
                    public void onResponse(final List<String> result, Throwable throwable) {
                        // All JSON parsing for this request happens on the worker thread. A
                        // malformed response is therefore never reported as an error; it only
                        // shrinks the resulting list.
                        if (result != null && throwable == null) {
                            // Parsing all the data to get the objects can be a heavy task for the
                            // thread that is being used! Why not to switch the thread?
                            final Handler hndAirports = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Collects airports across every response string in order: all
                                    // of the first string's array, then the second's, and so on.
                                    final List<Airport> airports = new ArrayList<>();
                                    for (String string : result) {
                                        try {
                                            // A string that is not valid JSON, or lacks airports
                                            // with data as an array, throws. That drops only this
                                            // string's airports, and the loop moves on to the next
                                            // string.
                                            JSONObject jsonObject = new JSONObject(string);
                                            JSONArray jsonArray = jsonObject.getJSONObject("airports").getJSONArray("data");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // optJSONObject yields null for array entries that
                                                // are not objects. Those entries are skipped instead
                                                // of aborting the rest of the array.
                                                JSONObject element = jsonArray.optJSONObject(i);
                                                if (element != null) {
                                                    // Parse!
                                                    Airport airport = parseAirport(element);
                                                    // Null results from parseAirport are left out, so
                                                    // the list holds only parsed airports and may be
                                                    // empty.
                                                    if (airport != null) {
                                                        airports.add(airport);
                                                    }
                                                }
                                            }
                                        } catch (JSONException ignored) {
                                        }
                                    }

                                    // Posted to the callback thread only after the whole list is
                                    // built. Even if every string failed, an empty list is
                                    // delivered as a success.
                                    hndAirports.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A cancel that arrives while parsing is running still
                                            // takes effect here, and the collected airports are
                                            // discarded.
                                            if (!currentRequest.isCanceled()) {
                                                callback.onResponse(Collections.unmodifiableList(airports), null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();

                        } else {
                            // A transport failure from the batch request is forwarded unchanged,
                            // without starting any thread.
                            callback.onResponse(null, throwable);
                        }
                    }
                });
            }
        }
        return request;
    }

    /**
     * Requests information about the stations of airports within a region.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestAirports(mNorthWest, mSouthEast, new VelocityWeatherAPI.RequestAirportsCallback() {
     * @Override public void onResponse(List<Airport> airports, Throwable throwable) {
     *     if (airports != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param nw       LatLng of the North-West of the area from where you want to know the location of airport stations
     * @param se       LatLng of the South-East of the area from where you want to know the location of airport stations
     * @param callback Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestAirportsCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestAirports(LatLng nw, LatLng se, RequestAirportsCallback callback) {
        RequestTextProduct request = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAirports : Callback can't be null");
        } else {
            if (nw == null) {
                Log.e("VelocityWeatherAPI", "requestAirports : North-West coordinate can't be null");
                callback.onResponse(null, new Throwable("requestAirports : North-West coordinate can't be null"));
            } else {
                if (se == null) {
                    Log.e("VelocityWeatherAPI", "requestAirports : South-East coordinate can't be null");
                    callback.onResponse(null, new Throwable("requestAirports : South-East coordinate can't be null"));
                } else {
                    // By default the box uses the two corners' longitudes directly, which is
                    // correct whenever the west edge is not greater than the east edge.
                    double east = se.longitude;
                    double west = nw.longitude;

                    // The region crosses the antimeridian: clamp the side closer to it
                    if (nw.longitude > se.longitude) {
                        // A region crossing the antimeridian cannot be sent as one west-to-east
                        // span, so it is trimmed to its larger side. distFromWest is how far the
                        // east edge lies past -180, and distFromEast is how far the west edge lies
                        // before 180. For nw 170 and se -175 these are 5 and 10.
                        double distFromWest = Math.abs(-180 - se.longitude);
                        double distFromEast = Math.abs(nw.longitude - 180);

                        // With nw 170 and se -175, 5 is not greater than 10, so east becomes
                        // 179.999 and the box covers 170 to 179.999. With nw 178 and se -160, 20
                        // beats 2, so west becomes -179.999. A tie takes the else branch.
                        if (distFromWest > distFromEast) {
                            west = -179.999;
                        } else {
                            east = 179.999;
                        }
                    }

                    RequestParams params = new RequestParams();
                    // Longitudes go out as full-precision Double.toString text. Latitudes are
                    // taken from the two corners as given, with no reordering.
                    params.put("w_lon", Double.toString(west));
                    params.put("e_lon", Double.toString(east));
                    params.put("n_lat", Double.toString(nw.latitude));
                    params.put("s_lat", Double.toString(se.latitude));

                    // The same batch parsing as the radius overload follows. Only the endpoint and
                    // its parameters differ.
                    request = new RequestTextProduct("reports/airport/region", params);
                    final RequestTextProduct currentRequest = request;
                    request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                        @Override
                        public void onResponse(final List<String> result, Throwable throwable) {

                            if (result != null && throwable == null) {
                                // Parsing all the data to get the objects can be a heavy task for the
                                // thread that is being used! Why not to switch the thread?
                                final Handler hndAirports = new Handler();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final List<Airport> airports = new ArrayList<>();
                                        for (String string : result) {
                                            try {
                                                // A string that fails to parse drops only its own
                                                // airports, exactly as in the radius overload.
                                                JSONObject jsonObject = new JSONObject(string);
                                                JSONArray jsonArray = jsonObject.getJSONObject("airports").getJSONArray("data");
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject element = jsonArray.optJSONObject(i);
                                                    if (element != null) {
                                                        // Parse!
                                                        Airport airport = parseAirport(element);
                                                        if (airport != null) {
                                                            airports.add(airport);
                                                        }
                                                    }
                                                }
                                            } catch (JSONException ignored) {
                                            }
                                        }

                                        // Delivered only after all strings are processed, possibly
                                        // as an empty list.
                                        hndAirports.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The cancel check at delivery works the same way as
                                                // in the other list requests.
                                                if (!currentRequest.isCanceled()) {
                                                    callback.onResponse(Collections.unmodifiableList(airports), null);
                                                } else {
                                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                callback.onResponse(null, throwable);
                            }
                        }
                    });
                }
            }
        }
        return request;
    }

    /**
     * Requests all the stations of airports from the Velocity Weather system.
     *
     * <pre><code>{@code
     * VelocityWeatherAPI.requestAirports(new VelocityWeatherAPI.RequestAirportsCallback() {
     * @Override public void onResponse(List<Airport> airports, Throwable throwable) {
     *     if (airports != null && throwable == null) {
     *         // Request returned data
     *     }
     * } });</code></pre>
     *
     * @param callback Called when the request is complete.
     * @return request associated with this request or <code>null</code>. Registering this parameter
     *         is useful to be able to cancel the request if it's needed
     * @see RequestAirportsCallback
     * @see RequestTextProduct
     */
    public static RequestTextProduct requestAirports(RequestAirportsCallback callback) {
        RequestTextProduct request = null;

        // Only the callback can be missing here, so this overload never reports argument errors
        // through the callback.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAirports : Callback can't be null");
        } else {
            // No parameters are sent, so the whole catalogue is requested, in as many strings as
            // requestBatchProduct returns.
            request = new RequestTextProduct("reports/airport/all", null);
            final RequestTextProduct currentRequest = request;
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> result, Throwable throwable) {
                    // Everything from here mirrors the other two list overloads, including
                    // dropping failed strings silently.
                    if (result != null && throwable == null) {
                        // Parsing all the data to get the objects can be a heavy task for
                        // the thread that is being used! Why not to switch the thread?
                        final Handler hndAirports = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<Airport> airports = new ArrayList<>();
                                for (String string : result) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(string);
                                        JSONArray jsonArray = jsonObject.getJSONObject("airports").getJSONArray("data");

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject element = jsonArray.optJSONObject(i);
                                            if (element != null) {
                                                // Parse!
                                                Airport airport = parseAirport(element);
                                                if (airport != null) {
                                                    airports.add(airport);
                                                }
                                            }
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }

                                // The unmodifiable view wraps the list built on the worker thread.
                                // It reaches the callback thread only through this Handler post.
                                hndAirports.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As elsewhere, a cancel made while the full list was
                                        // being parsed only swaps the result for null and a
                                        // Throwable.
                                        if (!currentRequest.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(airports), null);
                                        } else {
                                            callback
                                                    .onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();

                    } else {
                        // A transport failure is forwarded unchanged, and no worker thread is
                        // started.
                        callback.onResponse(null, throwable);
                    }
                }
            });
        }
        // Null only when the callback was missing.
        return request;
    }


    // ------------- Part 2 (was VelocityWeatherAPI.2.java) ------------- //

    /*
     * Turns text responses from the weather service into typed aircraft-report and airport objects,
     * and classifies raw METAR text into a flight category. Each public request method checks its
     * arguments, builds a RequestTextProduct for one service path with its query parameters, and
     * starts a batch request. The batch callback hands the returned text chunks to a new background
     * thread, which parses each chunk's "aircraft_reports" → "data" array through parseAircraftReport.
     * The merged list is posted back through a Handler created on the thread that received the batch
     * result. The cancel flag of that same RequestTextProduct decides whether the caller gets the list
     * or a cancellation error.
     */
    /*
     * Has only static members and no fields, so requests never share state; each request's state lives
     * only in its returned RequestTextProduct and in the callback captured by the anonymous classes.
     */

    /**
     * The result arrives either as an unmodifiable list with a null error, or as a null list with
     * the error from argument checks, the batch request or cancellation.
     */
    public interface RequestAircraftReportsCallback {
        void onResponse(List<AircraftReport> reports, Throwable error);
    }

    /**
     * Returns null when the object has no "station" child, and the builder is used only inside
     * that branch. String keys read with optString(key, null) reach the builder as null when
     * absent, and optional sub-objects are skipped when absent, so their builder fields are never
     * set.
     */
    private static Airport parseAirport(JSONObject airportJSON) {

        Airport result = null;
        Airport.Builder builder = Airport.builder();

        JSONObject stationJSON = airportJSON.optJSONObject("station");
        if (stationJSON != null) {
            builder.name(stationJSON.optString("name", null));
            builder.identifier(stationJSON.optString("id", null));

            JSONArray coordsJSON = stationJSON.optJSONArray("coordinates");
            if (coordsJSON != null) {
                // The coordinates array is ordered longitude then latitude, so index 1 becomes the
                // latitude; for example [-97.04, 32.9] gives latitude 32.9 and longitude -97.04. A
                // missing entry becomes NaN through optDouble.
                builder.coordinate(new LatLng(coordsJSON.optDouble(1), coordsJSON.optDouble(0)));
            }

            JSONObject elevationJSON = stationJSON.optJSONObject("elevation");
            if (elevationJSON != null) {
                // Unlike most string reads here, the units use optString without a fallback, so a
                // missing key gives an empty string rather than null, and a missing value gives
                // NaN.
                builder.elevation(DataValue.build(elevationJSON.optDouble("value"), elevationJSON.optString("units")));
            }

            // optString without a fallback returns an empty string when the key is absent, so the
            // switch never receives null. A type string not listed below leaves the builder's type
            // untouched.
            String typeStr = stationJSON.optString("type");
            switch (typeStr) {
                case "large_airport":
                    builder.type(0);
                    break;
                case "medium_airport":
                    builder.type(1);
                    break;
                case "small_airport":
                    builder.type(2);
                    break;
                case "heliport":
                    builder.type(3);
                    break;
                case "seaplane_base":
                    builder.type(4);
                    break;
                case "balloonport":
                    builder.type(5);
                    break;
                case "closed":
                    builder.type(6);
                    break;
            }

            // "extended" is read from the outer airport object, not from the station, but only
            // when a station object exists.
            JSONObject extendedJSON = airportJSON.optJSONObject("extended");
            if (extendedJSON != null) {

                JSONObject urlsJSON = extendedJSON.optJSONObject("urls");
                if (urlsJSON != null) {
                    String homeURLStr = urlsJSON.optString("home", null);
                    try {
                        // Double quotes inside the value are removed before parsing. A missing key
                        // passes null to the builder. A malformed URL throws before the builder
                        // call, so that field stays unset and only a stack trace is printed.
                        URL homeUrl = (homeURLStr != null) ? new URL(homeURLStr.replaceAll("\"", "")) : null;
                        builder.homePageURL(homeUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // Parsed in its own try block, so a bad home-page URL does not stop the wiki
                    // URL from being set.
                    String wikiURLStr = urlsJSON.optString("wikipedia", null);
                    try {
                        URL wikiUrl = (wikiURLStr != null) ? new URL(wikiURLStr.replaceAll("\"", "")) : null;
                        builder.wikiPageURL(wikiUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject locationJSON = extendedJSON.optJSONObject("location");
                if (locationJSON != null) {

                    JSONObject countryJSON = locationJSON.optJSONObject("country");
                    if (countryJSON != null) {
                        builder.countryCode(countryJSON.optString("code", null));
                        builder.country(countryJSON.optString("name", null));
                    }

                    JSONObject regionJSON = locationJSON.optJSONObject("region");
                    if (regionJSON != null) {
                        builder.regionCode(regionJSON.optString("code", null));
                        builder.region(regionJSON.optString("name", null));
                    }

                    JSONObject continentJSON = locationJSON.optJSONObject("continent");
                    if (continentJSON != null) {
                        builder.continentCode(continentJSON.optString("code", null));
                        builder.continent(continentJSON.optString("name", null));
                    }

                    builder.municipality(locationJSON.optString("municipality", null));
                    builder.city(locationJSON.optString("city", null));
                }

                // Keywords are passed on as one unsplit string.
                builder.keywords(extendedJSON.optString("keywords", null));

                JSONObject codesJSON = extendedJSON.optJSONObject("codes");
                if (codesJSON != null) {
                    builder.gps(codesJSON.optString("gps", null));
                    builder.iata(codesJSON.optString("iata", null));
                    builder.local(codesJSON.optString("local", null));
                }

                // optBoolean yields false when the key is absent or its value cannot be read as a
                // boolean.
                builder.scheduledService(extendedJSON.optBoolean("scheduled_service"));
            }

            result = builder.build();
        }

        return result;
    }

    //==============================================================================================
    // Aircraft Reports
    //==============================================================================================

    /**
     * Request all aircraft reports in the world.
     *
     * @param callback requesting feedback
     */
    public static RequestTextProduct requestAircraftReports(final RequestAircraftReportsCallback callback) {
        // Stays null when the callback is missing, so callers must handle a null return; in that
        // case no request is started and only the log line reports the problem.
        RequestTextProduct requestProduct = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAircraftReports : Callback can't be null");
        } else {
            final String API_METHOD_NAME = "reports/aircraft_report/all";
            RequestParams params = new RequestParams();
            // The worldwide path sends no query parameters, so the RequestParams passed here is
            // empty.
            requestProduct = new RequestTextProduct(API_METHOD_NAME, params);
            // Final copy so the delivery runnable can read this request's cancel flag after
            // parsing.
            final RequestTextProduct finalRequestProduct = requestProduct;
            // The batch result is a list of text chunks, each parsed as its own JSON document;
            // reports from all chunks are merged into one list in chunk order.
            requestProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(List<String> result, Throwable error) {
                    if (result != null && error == null) {
                        // Created on the thread that delivers the batch result, so it is bound to
                        // that thread's Looper and later posts the parsed list back there. That
                        // thread must have a Looper, or the Handler constructor throws.
                        final Handler responseHandler = new Handler();
                        // Each successful batch starts a new thread, so parsing many reports never
                        // blocks the thread that delivered the batch result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                List<AircraftReport> items = new ArrayList<>();

                                // A chunk that is not valid JSON, or lacks the "aircraft_reports"
                                // object or its "data" array, throws before the inner loop starts,
                                // so that whole chunk adds nothing while the other chunks still
                                // count.
                                for (String facility : result) {
                                    try {
                                        JSONObject aircraftReportsJSONObj =
                                                new JSONObject(facility).getJSONObject("aircraft_reports");
                                        JSONArray dataJSONArr = aircraftReportsJSONObj.getJSONArray("data");

                                        // Entries that are not objects, and entries that
                                        // parseAircraftReport rejects for lacking a station,
                                        // coordinates or id, are dropped silently. The final list
                                        // can therefore be shorter than the data array, or empty.
                                        for (int i = 0; i < dataJSONArr.length(); i++) {
                                            JSONObject reportJSON = dataJSONArr.optJSONObject(i);
                                            if (reportJSON != null) {
                                                AircraftReport report = parseAircraftReport(reportJSON);
                                                if (report != null) {
                                                    items.add(report);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Skip chunks that can't be parsed
                                    }
                                }

                                // Cancellation is checked only at delivery time, so a request
                                // canceled during parsing still finishes the parse but reports a
                                // cancellation Throwable instead of the list.
                                responseHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!finalRequestProduct.isCanceled()) {
                                            // The list is wrapped so callers cannot change it. An
                                            // empty list with a null error means the request
                                            // succeeded but no report could be used.
                                            callback.onResponse(Collections.unmodifiableList(items), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // The batch error is forwarded exactly as received, so when only the
                        // result is missing the caller can receive null for both arguments.
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        return requestProduct;
    }

    /**
     * Request all aircraft reports within a provided bounding box defined by north-west corner and south-east corner.
     *
     * @param northWestCorner top left {@link LatLng} coordinate of the bounding box;
     * @param southEastCorner bottom right {@link LatLng} coordinate of the bounding box;
     * @param callback        requesting feedback
     */
    public static RequestTextProduct requestAircraftReports(final LatLng northWestCorner,
                                                            final LatLng southEastCorner, final
                                                            RequestAircraftReportsCallback callback) {
        // Same null-return rule as the worldwide request. When a corner is missing, the callback
        // runs synchronously on the caller's thread before this method returns null.
        RequestTextProduct requestProduct = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAircraftReports : Callback can't be null");
        } else {
            // Argument errors are reported straight through the callback, not posted through a
            // Handler, and no request object is created.
            if (northWestCorner == null) {
                Log.e("VelocityWeatherAPI", "requestAircraftReports : North-West coordinate can't be null");
                callback.onResponse(null, new Throwable("requestAircraftReports : " +
                        "North-West coordinate can't be null"));
            } else if (southEastCorner == null) {
                Log.e("VelocityWeatherAPI", "requestAircraftReports : South-East coordinate can't be null");
                callback.onResponse(null, new Throwable("requestAircraftReports : " +
                        "South-East coordinate can't be null"));
            } else {
                // Clamp a box that crosses the antimeridian to the side nearer to it
                double westLongitude = northWestCorner.longitude;
                double eastLongitude = southEastCorner.longitude;

                // When the west edge is greater than the east edge, the box spans the ±180
                // meridian. The first distance is the width of the piece east of -180, and the
                // second is the width of the piece west of +180, and the wider piece is kept. For
                // example, west 170 and east -175 give 5 and 10, so east becomes 179.999 and the
                // query covers 170 to 179.999. West 178 and east -170 give 10 and 2, so west
                // becomes -179.999. A tie keeps the western piece.
                if (westLongitude > eastLongitude) {
                    double westToEast180 = Math.abs(-180 - southEastCorner.longitude);
                    double eastToWest180 = Math.abs(westLongitude - 180);

                    if (westToEast180 > eastToWest180) {
                        westLongitude = -179.999;
                    } else {
                        eastLongitude = 179.999;
                    }
                }

                RequestParams params = new RequestParams();
                // Only the longitudes may have been clamped; the latitudes go out unchanged. All
                // four go out as Double.toString text, so a clamped edge is sent as "-179.999" or
                // "179.999".
                params.put("w_lon", Double.toString(westLongitude));
                params.put("e_lon", Double.toString(eastLongitude));
                params.put("n_lat", Double.toString(northWestCorner.latitude));
                params.put("s_lat", Double.toString(southEastCorner.latitude));

                final String API_METHOD_NAME = "reports/aircraft_report/region";
                requestProduct = new RequestTextProduct(API_METHOD_NAME, params);
                final RequestTextProduct finalRequestProduct = requestProduct;
                // Handles the response the same way as the worldwide request: parsing on a
                // background thread, chunks merged in order, delivery on the Handler's thread, and
                // a cancel check just before the callback.
                requestProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                    @Override
                    public void onResponse(List<String> result, Throwable error) {
                        if (result != null && error == null) {
                            final Handler responseHandler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    List<AircraftReport> items = new ArrayList<>();

                                    // A chunk missing "aircraft_reports" or "data" throws before
                                    // any of its reports are added, so the whole chunk is skipped.
                                    for (String facility : result) {
                                        try {
                                            JSONObject facilityJSONObj = new JSONObject(facility);
                                            JSONObject aircraftReportsJSONObj =
                                                    facilityJSONObj.getJSONObject("aircraft_reports");
                                            JSONArray dataJSONArr = aircraftReportsJSONObj.getJSONArray("data");

                                            for (int i = 0; i < dataJSONArr.length(); i++) {
                                                JSONObject reportJSON = dataJSONArr.optJSONObject(i);
                                                if (reportJSON != null) {
                                                    AircraftReport report = parseAircraftReport(reportJSON);
                                                    if (report != null) {
                                                        items.add(report);
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // Skip chunks that can't be parsed
                                        }
                                    }

                                    responseHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A request canceled while its chunks were being
                                            // parsed gets a cancellation Throwable here instead of
                                            // the parsed list.
                                            if (!finalRequestProduct.isCanceled()) {
                                                callback.onResponse(Collections.unmodifiableList(items), null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            callback.onResponse(null, error);
                        }
                    }
                });
            }
        }
        return requestProduct;
    }

    /**
     * Requests all the aircraft reports within the radius of the given location.
     *
     * @param coordinate location to center the search at
     * @param radius     search radius
     * @param callback   requesting feedback
     */
    public static RequestTextProduct requestAircraftReports(final LatLng coordinate, final float radius,
                                                            final RequestAircraftReportsCallback callback) {
        // Returns null and starts no request when the callback, coordinate or radius is invalid.
        // Only a missing callback avoids calling the callback.
        RequestTextProduct requestProduct = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAircraftReports : Callback can't be null");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestAircraftReports : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestAircraftReports : Coordinate can't be null"));
        } else if (radius <= 0) {
            Log.e("VelocityWeatherAPI", "requestAircraftReports : Radius can't be less then 0");
            callback.onResponse(null, new Throwable("requestAircraftReports : Radius can't be less then 0"));
        } else {
            RequestParams params = new RequestParams();
            // The radius goes to RequestParams as a float, while latitude and longitude are turned
            // into strings here; how the float is written out depends on RequestParams.
            params.put("radius", radius);
            params.put("lat", Double.toString(coordinate.latitude));
            params.put("lon", Double.toString(coordinate.longitude));

            final String API_METHOD_NAME = "reports/aircraft_report/radius";
            requestProduct = new RequestTextProduct(API_METHOD_NAME, params);
            final RequestTextProduct finalRequestProduct = requestProduct;
            requestProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(List<String> result, Throwable error) {
                    // Same pipeline as the other two requests: each chunk is parsed on a new
                    // thread, and the result is delivered through a Handler bound to this
                    // callback's thread, with a cancel check at delivery.
                    if (result != null && error == null) {
                        final Handler responseHandler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                List<AircraftReport> items = new ArrayList<>();

                                for (String facility : result) {
                                    try {
                                        JSONObject facilityJSONObj = new JSONObject(facility);
                                        JSONObject aircraftReportsJSONObj =
                                                facilityJSONObj.getJSONObject("aircraft_reports");
                                        JSONArray dataJSONArr = aircraftReportsJSONObj.getJSONArray("data");

                                        for (int i = 0; i < dataJSONArr.length(); i++) {
                                            JSONObject reportJSON = dataJSONArr.optJSONObject(i);
                                            if (reportJSON != null) {
                                                AircraftReport report = parseAircraftReport(reportJSON);
                                                if (report != null) {
                                                    items.add(report);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Skip chunks that can't be parsed
                                    }
                                }

                                responseHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The cancel flag is read after all chunks have been
                                        // parsed, so cancellation only decides what the caller
                                        // receives, not whether parsing runs.
                                        if (!finalRequestProduct.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(items), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();

                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        return requestProduct;
    }

    /**
     * Converts one element of a data array into an AircraftReport. It returns null unless the
     * "station" object has both a "coordinates" array and an "id", because the builder is created
     * from these two values. Every other section is read independently, so a missing section
     * leaves only that part unset.
     */
    private static AircraftReport parseAircraftReport(JSONObject reportJSON) {

        AircraftReport result = null;

        JSONObject stationJSON = reportJSON.optJSONObject("station");
        if (stationJSON != null) {

            JSONArray coordinatesJSON = stationJSON.optJSONArray("coordinates");
            LatLng coordinate = null;
            // The null fallback makes a missing id null, and the check below then rejects the
            // whole report.
            String identifier = stationJSON.optString("id", null);

            if (coordinatesJSON != null && identifier != null) {

                // Longitude comes first in the array, so index 1 becomes the latitude, as in
                // parseAirport.
                coordinate = new LatLng(coordinatesJSON.optDouble(1), coordinatesJSON.optDouble(0));

                AircraftReport.Builder builder = AircraftReport.builder(coordinate, identifier);

                // AIREP maps to 0 and PIREP to 1. Any other value, including a missing key (which
                // optString turns into an empty string), maps to 2.
                String reportTypeStr = reportJSON.optString("report_type");
                switch (reportTypeStr) {
                    case "AIREP":
                        builder.reportType(0);
                        break;
                    case "PIREP":
                        builder.reportType(1);
                        break;
                    default:
                        builder.reportType(2);
                        break;
                }

                // Turbulence conditions
                JSONArray turbulenceConditionsArr = reportJSON.optJSONArray("turbulence_conditions");
                if (turbulenceConditionsArr != null) {

                    List<AircraftReport.TurbulenceCondition> turbulenceConditions = new ArrayList<>();

                    for (int i = 0; i < turbulenceConditionsArr.length(); i++) {
                        JSONObject turbulenceConditionJSON = turbulenceConditionsArr.optJSONObject(i);
                        if (turbulenceConditionJSON != null) {

                            // -1 marks an unrecognised turbulence type, and such entries are
                            // dropped entirely rather than kept with an unknown type.
                            int type = -1;
                            String typeStr = turbulenceConditionJSON.optString("type");
                            switch (typeStr) {
                                case "CAT":
                                    type = 0;
                                    break;
                                case "CHOP":
                                    type = 1;
                                    break;
                                case "LLWS":
                                    type = 2;
                                    break;
                                case "MWAVE":
                                    type = 3;
                                    break;
                            }

                            if (type != -1) {

                                AircraftReport.TurbulenceCondition.Builder conditionBuilder = AircraftReport
                                        .TurbulenceCondition.builder(type);

                                // Base and top are each optional; a missing value inside them
                                // becomes NaN and missing units become null.
                                JSONObject baseJSON = turbulenceConditionJSON.optJSONObject("base");
                                if (baseJSON != null) {
                                    conditionBuilder.base(DataValue.build(baseJSON.optDouble("value"),
                                            baseJSON.optString("units", null)));
                                }

                                JSONObject topJSON = turbulenceConditionJSON.optJSONObject("top");
                                if (topJSON != null) {
                                    conditionBuilder.top(DataValue.build(topJSON.optDouble("value"),
                                            topJSON.optString("units", null)));
                                }

                                // Unlike the type, an unknown or missing frequency keeps the
                                // condition and records -1. ISOL, OCNL and CONT map to 0, 1 and 2.
                                String frequencyStr = turbulenceConditionJSON.optString("frequency");
                                switch (frequencyStr) {
                                    case "ISOL":
                                        conditionBuilder.frequency(0);
                                        break;
                                    case "OCNL":
                                        conditionBuilder.frequency(1);
                                        break;
                                    case "CONT":
                                        conditionBuilder.frequency(2);
                                        break;
                                    default:
                                        conditionBuilder.frequency(-1);
                                }

                                String intensityStr = turbulenceConditionJSON.optString("intensity");
                                // The nine listed codes map to 0 through 8 in the order shown.
                                // Anything else, including a missing key, records -1 and still
                                // keeps the condition.
                                switch (intensityStr) {
                                    case "NEG":
                                        conditionBuilder.intensity(0);
                                        break;
                                    case "SMTH-LGT":
                                        conditionBuilder.intensity(1);
                                        break;
                                    case "LGT":
                                        conditionBuilder.intensity(2);
                                        break;
                                    case "LGT-MOD":
                                        conditionBuilder.intensity(3);
                                        break;
                                    case "MOD":
                                        conditionBuilder.intensity(4);
                                        break;
                                    case "MOD-SEV":
                                        conditionBuilder.intensity(5);
                                        break;
                                    case "SEV":
                                        conditionBuilder.intensity(6);
                                        break;
                                    case "SEV-EXTM":
                                        conditionBuilder.intensity(7);
                                        break;
                                    case "EXTM":
                                        conditionBuilder.intensity(8);
                                        break;
                                    default:
                                        conditionBuilder.intensity(-1);
                                        break;
                                }

                                // Only conditions with a recognised type reach the list, so the
                                // list can be empty even when the JSON array is not.
                                turbulenceConditions.add(conditionBuilder.build());
                            }
                        }
                    }

                    builder.turbulenceConditions(turbulenceConditions);
                }

                // Icing conditions
                JSONArray icingConditionsArr = reportJSON.optJSONArray("icing_conditions");
                if (icingConditionsArr != null) {

                    List<AircraftReport.IcingCondition> icingConditions = new ArrayList<>();

                    for (int i = 0; i < icingConditionsArr.length(); i++) {
                        JSONObject icingConditionJSON = icingConditionsArr.optJSONObject(i);
                        if (icingConditionJSON != null) {

                            // Icing uses "icing_"-prefixed keys throughout, unlike turbulence. As
                            // with turbulence, an unknown type drops the entry.
                            int type = -1;
                            String typeStr = icingConditionJSON.optString("icing_type");
                            switch (typeStr) {
                                case "RIME":
                                    type = 0;
                                    break;
                                case "CLEAR":
                                    type = 1;
                                    break;
                                case "MIXED":
                                    type = 2;
                                    break;
                            }

                            if (type != -1) {

                                AircraftReport.IcingCondition.Builder icingConditionBuilder =
                                        AircraftReport.IcingCondition.builder(type);

                                JSONObject baseJSON = icingConditionJSON.optJSONObject("icing_base");
                                if (baseJSON != null) {
                                    icingConditionBuilder.base(DataValue.build(baseJSON.optDouble("value"),
                                            baseJSON.optString("units", null)));
                                }

                                JSONObject topJSON = icingConditionJSON.optJSONObject("icing_top");
                                if (topJSON != null) {
                                    icingConditionBuilder.top(DataValue.build(topJSON.optDouble("value"),
                                            topJSON.optString("units", null)));
                                }

                                // The ten listed codes map to 0 through 9 in the order shown; any
                                // other value records -1.
                                String intensityStr = icingConditionJSON.optString("icing_intensity");
                                switch (intensityStr) {
                                    case "NEG":
                                        icingConditionBuilder.intensity(0);
                                        break;
                                    case "NEGclr":
                                        icingConditionBuilder.intensity(1);
                                        break;
                                    case "TRC":
                                        icingConditionBuilder.intensity(2);
                                        break;
                                    case "TRC-LGT":
                                        icingConditionBuilder.intensity(3);
                                        break;
                                    case "LGT":
                                        icingConditionBuilder.intensity(4);
                                        break;
                                    case "LGT-MOD":
                                        icingConditionBuilder.intensity(5);
                                        break;
                                    case "MOD":
                                        icingConditionBuilder.intensity(6);
                                        break;
                                    case "MOD-SEV":
                                        icingConditionBuilder.intensity(7);
                                        break;
                                    case "HVY":
                                        icingConditionBuilder.intensity(8);
                                        break;
                                    case "SEV":
                                        icingConditionBuilder.intensity(9);
                                        break;
                                    default:
                                        icingConditionBuilder.intensity(-1);
                                        break;
                                }

                                icingConditions.add(icingConditionBuilder.build());
                            }
                        }
                    }

                    builder.icingConditions(icingConditions);
                }

                // Sky conditions
                JSONArray skyConditionsArr = reportJSON.optJSONArray("sky_conditions");
                if (skyConditionsArr != null) {

                    List<AircraftReport.SkyCondition> skyConditions = new ArrayList<>();

                    for (int i = 0; i < skyConditionsArr.length(); i++) {
                        JSONObject skyConditionJSON = skyConditionsArr.optJSONObject(i);
                        if (skyConditionJSON != null) {

                            // 11 is the result for a missing or unrecognised sky cover. Unlike
                            // turbulence and icing, a sky entry is never dropped for an unknown
                            // code.
                            int type = 11;

                            String skyCoverStr = skyConditionJSON.optString("sky_cover");
                            switch (skyCoverStr) {
                                case "VMC":
                                    type = 0;
                                    break;
                                case "VFR":
                                    type = 1;
                                    break;
                                case "SKC":
                                    type = 2;
                                    break;
                                case "CLR":
                                    type = 3;
                                    break;
                                case "CAVOC":
                                    type = 4;
                                    break;
                                case "FEW":
                                    type = 5;
                                    break;
                                case "SCT":
                                    type = 6;
                                    break;
                                case "BKN":
                                    type = 7;
                                    break;
                                case "OVC":
                                    type = 8;
                                    break;
                                case "OVX":
                                    type = 9;
                                    break;
                                case "IFR":
                                    type = 10;
                                    break;
                            }

                            AircraftReport.SkyCondition.Builder skyConditionBuilder =
                                    AircraftReport.SkyCondition.builder(type);

                            // Cloud base and top use "cloud_"-prefixed keys. Each is set only when
                            // its object is present.
                            JSONObject baseJSON = skyConditionJSON.optJSONObject("cloud_base");
                            if (baseJSON != null) {
                                skyConditionBuilder.base(DataValue.build(baseJSON.optDouble("value"),
                                        baseJSON.optString("units", null)));
                            }

                            JSONObject topJSON = skyConditionJSON.optJSONObject("cloud_top");
                            if (topJSON != null) {
                                skyConditionBuilder.top(DataValue.build(topJSON.optDouble("value"),
                                        topJSON.optString("units", null)));
                            }

                            skyConditions.add(skyConditionBuilder.build());
                        }
                    }

                    builder.skyConditions(skyConditions);
                }

                // Elevation
                JSONObject elevationJSON = stationJSON.optJSONObject("elev");
                // Elevation is read from the station's "elev" key, whereas parseAirport reads
                // "elevation".
                if (elevationJSON != null) {
                    builder.elevation(DataValue.build(elevationJSON.optDouble("value"),
                            elevationJSON.optString("units", null)));
                }

                // Weather
                JSONObject weatherJSON = reportJSON.optJSONObject("weather");
                if (weatherJSON != null) {
                    builder.weatherEncoded(weatherJSON.optString("encoded", null));
                    builder.weatherDecoded(weatherJSON.optString("decoded", null));
                }

                // Raw text
                builder.rawText(reportJSON.optString("raw_text", null));

                // Temperature
                JSONObject temperatureJSON = reportJSON.optJSONObject("temperature");
                // A missing "value" gives NaN and missing "units" gives null, the same as every
                // other DataValue built here.
                if (temperatureJSON != null) {
                    builder.temperature(DataValue.build(temperatureJSON.optDouble("value"),
                            temperatureJSON.optString("units", null)));
                }

                // Wind
                JSONObject windJSON = reportJSON.optJSONObject("wind");
                if (windJSON != null) {
                    // A missing speed, direction or gust becomes NaN through optDouble. The
                    // vertical gust reuses "speed_units" because no separate unit key is read for
                    // it.
                    builder.windSpeed(DataValue.build(windJSON.optDouble("speed"),
                            windJSON.optString("speed_units", null)));
                    builder.windDirection(DataValue.build(windJSON.optDouble("dir"),
                            windJSON.optString("dir_units", null)));
                    builder.windVerticalGust(DataValue.build(windJSON.optDouble("vertical_gust"),
                            windJSON.optString("speed_units", null)));
                }

                // Flight level
                String rawText = reportJSON.optString("raw_text");
                // Raw text is read here with the empty-string fallback, so split never sees null.
                // Tokens are separated by a single space or a slash, and the first match ends the
                // scan. For example, "UA /OV XYZ/TM 1200/FL330/TP B737" yields tokens including
                // "TM", "1200" and "FL330", giving a flight level of 330. If no token matches, the
                // level stays unset.
                for (String subItem : rawText.split(" |/")) {
                    // Handles both the FL330 and the F330 form
                    if (subItem.startsWith("FL") && !TextUtils.isEmpty(subItem.substring(2)) && TextUtils.isDigitsOnly(subItem.substring(2))) {
                        builder.flightLevel(Integer.parseInt(subItem.substring(2)));
                        break;
                    } else if (subItem.startsWith("F") && !TextUtils.isEmpty(subItem.substring(1)) && TextUtils.isDigitsOnly(subItem.substring(1))) {
                        builder.flightLevel(Integer.parseInt(subItem.substring(1)));
                        break;
                    }
                }

                // Reached only when the station, coordinates and id were all present.
                result = builder.build();
            }
        }

        return result;
    }

    /**
     * Returns 0 for VFR, 1 for marginal VFR, 2 for IFR or 3 for LIFR, from a ceiling taken from
     * the METAR text and the visibility passed in. The ceiling thresholds 5, 10 and 30 are
     * compared with the digits of a METAR cloud group, which METAR gives in hundreds of feet.
     */
    public static int getFlightCategory(String RawMetar, double visibility) {
        // A null METAR returns 0 (VFR) without looking at visibility.
        int flightCategory = 0;
        if (RawMetar == null)
            return flightCategory;

        // A visibility of exactly 0 is read as 10, which puts it in the best visibility band.
        // Negative values are used as given.
        if (visibility == 0) {
            visibility = 10;
        }

        List<String> RawMetarArray = Arrays.asList(RawMetar.split(" "));
        // MAX_VALUE marks that no ceiling was found. The first VFR test excludes it, but because
        // it exceeds every threshold it still passes the ceiling parts of the nested tests.
        int heightOfCeiling = Integer.MAX_VALUE;

        // These codes match only when surrounded by spaces, so a code at the very start or end of
        // the string is not matched. Any match sets the ceiling to 120, which the VFR test below
        // accepts whatever the visibility.
        if (RawMetar.contains(" CLR ") || RawMetar.contains(" SKC ")
                || RawMetar.contains(" NSC ") || RawMetar.contains(" NCD ") || RawMetar.contains(" CAVOK ")) {
            heightOfCeiling = 120;
        } else {
            // Takes the first BKN or OVC group in text order and keeps only its digits. For
            // example, "BKN015" gives 15 and "OVC008CB" gives 8. A group with no digits, such as
            // "BKN///", leaves an empty string, so parseInt throws and the scan moves on to the
            // next group.
            for (String METARBlock : RawMetarArray) {
                if (METARBlock.contains("BKN") || METARBlock.contains("OVC")) {
                    try {
                        heightOfCeiling = Integer.parseInt(METARBlock.replaceAll("\\D+", ""));
                        break;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        // Worked cases: ceiling 40 with visibility 10 gives 0; ceiling 15 with visibility 10 fails
        // the first test, passes both the 5 and 10 checks, then fails ceiling > 30, giving 1;
        // ceiling 8 with visibility 2 fails the 10 check, giving 2; ceiling 3 fails the 5 check,
        // giving 3.
        if ((heightOfCeiling > 30 && visibility > 5 && heightOfCeiling != Integer.MAX_VALUE) || heightOfCeiling == 120) {
            //VFR
            flightCategory = 0;
        } else if (heightOfCeiling >= 5 && !(visibility < 1)) {
            if (heightOfCeiling >= 10 && !(visibility < 3)) {
                // The inner VFR result is reached only when no ceiling was found and visibility is
                // above 5. A real ceiling above 30 with visibility above 5 has already taken the
                // first branch.
                if (heightOfCeiling > 30 && !(visibility <= 5)) {
                    //VFR
                    flightCategory = 0;
                } else {
                    //Marginal VFR
                    flightCategory = 1;
                }
            } else {
                //IFR
                flightCategory = 2;
            }
        } else {
            //LIFR
            flightCategory = 3;
        }
        // Every path assigns one of 0 to 3, so the result is always in that range.
        return flightCategory;
    }

    // ------------- Part 3 (was VelocityWeatherAPI.3.java) ------------- //

    /*
     * Fetches aviation text products (area forecasts, domestic and international AIRMET/SIGMET
     * reports, and TAFs) through RequestTextProduct and turns the returned JSON strings into model
     * objects. Each public request method checks its callback and arguments, starts a batch request,
     * and on success starts a worker thread that parses every returned string. The worker then posts
     * the result through a Handler back to the thread that received the batch response. Cancellation
     * is checked only at delivery, so a canceled request still parses but reports a Throwable instead
     * of data. The private parse helpers are shared by the request methods, while getFlightCategory is
     * a standalone calculation.
     */
    /*
     * This class performs requests to server.
     */

    /**
     * Shared by all four AIRMET/SIGMET request methods. On success it receives an unmodifiable
     * list that holds only entries whose type was recognized. On failure, on bad arguments or on
     * cancellation it receives null data with a Throwable.
     */
    public interface RequestAirSigMetCallback {
        void onResponse(List<AirSigMet> data, Throwable error);
    }

    /**
     * Receives every zone parsed from all returned strings, in response order, as an unmodifiable
     * list, or null data with an error.
     */
    public interface RequestAreaForecastsZonesCallback {
        void onResponse(List<AreaForecastsZone> data, Throwable error);
    }

    /**
     * Receives a single zone, the first one parsed. When nothing was parsed, both data and error
     * are null, so callers must treat null data without an error as "no zone".
     */
    public interface RequestAreaForecastCallback {
        void onResponse(AreaForecastsZone data, Throwable error);
    }

    /**
     * Returns flight category.
     * @param visibility visibility
     * @param ceiling ceiling
     * @return 0 (VFR), 1 (MVFR), 2 (IFR) or 3 (LIFR)
     */
    public static int getFlightCategory(double visibility, double ceiling) {

        int flightCategory;

        // visibility != visibility is true only for NaN. A zero or NaN visibility is treated as
        // missing and replaced by 10.0, which exceeds every visibility threshold below, so a
        // missing value never worsens the category.
        if ((visibility == 0) || (visibility != visibility)) {
            visibility = 10.0;
        }
        // Same handling for ceiling: zero or NaN becomes 40.0, which is above the 30.0 bound, so
        // the category is then decided by visibility alone.
        if ((ceiling == 0) || (ceiling != ceiling)) {
            ceiling = 40.0;
        }
        // The best category needs both values strictly above their bounds, so ceiling 30.0 with
        // visibility 10.0 fails here and ends up as 1. After this test the worst case is tested
        // before the middle ones, so the most restrictive bound wins.
        if ((ceiling > 30.0) && (visibility > 5.0)) {
            flightCategory = 0;
        } else if ((ceiling < 5.0) || (visibility < 1.0)) {
            flightCategory = 3;
        } else if ((ceiling < 10.0) || (visibility < 3.0)) {
            flightCategory = 2;
        } else {
            flightCategory = 1;
        }

        return flightCategory;
    }

    /**
     * Returns null without sending anything when the callback is null, and only logs the problem.
     * Otherwise it returns the started request so the caller can cancel it. Cancellation takes
     * effect when parsed results are delivered.
     */
    public static RequestTextProduct requestAreaForecastsZones(final RequestAreaForecastsZonesCallback callback) {
        RequestTextProduct request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestAreaForecastsZones : Callback can't be null");
        } else {
            // The final copy request_ exists so the anonymous inner classes below can read the
            // request's cancel state. No query parameters are sent for this path.
            final RequestTextProduct request_ = request = new RequestTextProduct("reports/area_forecasts/all", null);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, Throwable error) {
                    // An upstream failure, or a null response, is forwarded at once on the calling
                    // thread, with no worker thread started.
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        // new Handler() binds to the Looper of the thread running this batch
                        // callback. That thread must have a Looper or construction throws. Posting
                        // through the Handler makes the final callback run on that same thread.
                        final Handler handler = new Handler();
                        // JSON parsing runs on a fresh thread so the thread that received the
                        // batch response is not blocked. A new thread is created for every
                        // response.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<AreaForecastsZone> results = new ArrayList<>();
                                // Each string in the batch response is parsed on its own, and
                                // zones from all strings are appended to one list in order.
                                for (String result : response) {
                                    try {
                                        // A string that is not JSON, or lacks area_forecasts.data,
                                        // throws a JSONException here before anything is added.
                                        // That string then contributes nothing, while zones from
                                        // other strings are kept.
                                        JSONArray forecastsJSONArray = new JSONObject(result).getJSONObject("area_forecasts").getJSONArray("data");
                                        for (int i = 0; i < forecastsJSONArray.length(); ++i) {
                                            JSONObject jsonObject = forecastsJSONArray.optJSONObject(i);
                                            // Array elements that are not JSON objects are
                                            // skipped. parseAreaForecastsZone never returns null,
                                            // so every object element yields a zone.
                                            if (null != jsonObject) {
                                                results.add(parseAreaForecastsZone(jsonObject));
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The cancel flag is read only here, after all parsing. A
                                        // request canceled mid-parse still does the full work but
                                        // reports an error.
                                        if (!request_.isCanceled()) {
                                            // The list is wrapped as read-only, so callers cannot
                                            // change the delivered results.
                                            callback.onResponse(Collections.unmodifiableList(results), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }

    /**
     * Reports argument errors synchronously: a null or empty identifier calls the callback with an
     * error before returning null. A null callback only logs and also returns null.
     */
    public static RequestTextProduct requestAreaForecast(String identifier, final RequestAreaForecastCallback callback) {
        RequestTextProduct request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestAreaForecast : Callback can't be null");
        } else if ((null == identifier) || (identifier.isEmpty())) {
            Log.e("VelocityWeatherAPI", "requestAreaForecast : identifier == null || identifier.isEmpty()");
            callback.onResponse(null, new Throwable("requestAreaForecast : identifier == null || identifier.isEmpty()"));
        } else {
            // The identifier is inserted verbatim into the path through the %1$s placeholder,
            // without encoding.
            final RequestTextProduct request_ = request = new RequestTextProduct(String.format("reports/area_forecasts/station/%1$s", identifier), null);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, Throwable error) {
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // All zones are collected exactly as in requestAreaForecastsZones,
                                // but only the first is delivered below.
                                final List<AreaForecastsZone> results = new ArrayList<>();
                                for (String result : response) {
                                    try {
                                        JSONArray forecastsJSONArray = new JSONObject(result).getJSONObject("area_forecasts").getJSONArray("data");
                                        for (int i = 0; i < forecastsJSONArray.length(); ++i) {
                                            JSONObject jsonObject = forecastsJSONArray.optJSONObject(i);
                                            if (null != jsonObject) {
                                                results.add(parseAreaForecastsZone(jsonObject));
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request_.isCanceled()) {
                                            // Any extra zones are discarded. An empty result gives
                                            // null data with a null error, not a Throwable.
                                            callback.onResponse(results.isEmpty() ? null : results.get(0), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }

    /**
     * Builds one zone from a forecast entry. A missing station object leaves identifier and name
     * unset, and optString(key, null) yields null for an absent key. A missing forecasts array
     * leaves forecasts unset rather than setting an empty list.
     */
    private static AreaForecastsZone parseAreaForecastsZone(JSONObject object) {
        AreaForecastsZone.Builder builder = AreaForecastsZone.builder();
        JSONObject station = object.optJSONObject("station");
        if (null != station) {
            builder.identifier(station.optString("id", null));
            builder.name(station.optString("name", null));
        }
        JSONArray forecasts = object.optJSONArray("forecasts");
        if (null != forecasts) {
            int count = forecasts.length();
            List<AreaForecast> forecastsValue = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                try {
                    // optJSONObject returns null for a non-object element. The following getString
                    // then throws a NullPointerException, which the catch below turns into a
                    // skipped entry.
                    JSONObject jsonObject = forecasts.optJSONObject(i);
                    AreaForecast.Builder forecastBuilder = AreaForecast.builder();
                    // getString throws when raw_text is absent, so an entry without text is
                    // dropped rather than built with null text.
                    forecastBuilder.rawText(jsonObject.getString("raw_text"));
                    // issuetime is parsed with the same dateFormat that the point requests use to
                    // format their from parameter. A ParseException or a missing key drops only
                    // this entry.
                    forecastBuilder.issueTime(dateFormat.get().parse(jsonObject.getString("issuetime")));
                    forecastsValue.add(forecastBuilder.build());
                } catch (Exception exception) {
                    // The stack trace is printed and the loop continues, so one bad forecast does
                    // not lose the others in the zone.
                    exception.printStackTrace();
                }
            }
            builder.forecasts(forecastsValue);
        }
        AreaForecastsZone value = builder.build();
        return value;
    }

    /**
     * Requests every domestic AIRMET/SIGMET report. The flow matches the other request methods: a
     * null callback only logs and returns null, upstream errors are forwarded directly, and
     * parsing runs on a worker thread.
     */
    public static RequestTextProduct requestAirSigMetDomesticReports(final RequestAirSigMetCallback callback) {
        RequestTextProduct  request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetDomesticReports : Callback can't be null");
        } else {
            // String.format with no arguments returns the path unchanged.
            final RequestTextProduct request_ = request = new RequestTextProduct(String.format("reports/airsigmet/all"), null);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, final Throwable error) {
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<AirSigMet> results = new ArrayList<>();
                                for (String result : response) {
                                    try {
                                        // Domestic responses put their entries under
                                        // airsigmet.data. The international methods read
                                        // airmets_and_sigmets.data instead.
                                        JSONArray airSigMetDomesticJSONArray = new JSONObject(result).getJSONObject("airsigmet").getJSONArray("data");
                                        for (int i = 0; i < airSigMetDomesticJSONArray.length(); ++i) {
                                            JSONObject airSigMetDomesticJSONObject = airSigMetDomesticJSONArray.optJSONObject(i);
                                            if (null != airSigMetDomesticJSONObject) {
                                                // parseAirSigMet returns null for entries whose type
                                                // is not AIRMET, SIGMET or OUTLOOK, so those entries
                                                // are left out of the list.
                                                AirSigMet airSigMet = parseAirSigMet(airSigMetDomesticJSONObject);
                                                if (null != airSigMet) {
                                                    results.add(airSigMet);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request_.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(results), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }

    /**
     * Point query for domestic reports. Arguments are checked in the order callback, from,
     * coordinate, and the first failure is reported synchronously through the callback while null
     * is returned.
     */
    public static RequestTextProduct requestAirSigMetDomesticReports(LatLng coordinate, Date from, final RequestAirSigMetCallback callback) {
        RequestTextProduct request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetDomesticReports : Callback can't be null");
        } else if (null == from) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetDomesticReports : from == null");
            callback.onResponse(null, new Throwable("from == null"));
        } else if (null == coordinate) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetDomesticReports : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestAirSigMetDomesticReports : Coordinate can't be null"));
        } else {
            RequestParams params = new RequestParams();
            // Latitude and longitude are sent as the decimal strings produced by
            // String.valueOf(double).
            params.add("lat", String.valueOf(coordinate.latitude));
            params.add("lon", String.valueOf(coordinate.longitude));
            // from is formatted with dateFormat, the same formatter that parses issuetime. It is
            // set through put, while lat and lon are set through add.
            params.put("from", dateFormat.get().format(from));
            // The parsed data below is read from the same airsigmet.data key as the all-reports
            // call.
            final RequestTextProduct request_ = request = new RequestTextProduct("reports/airsigmet/point", params);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, final Throwable error) {
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<AirSigMet> results = new ArrayList<>();
                                for (String result : response) {
                                    try {
                                        JSONArray airSigMetDomesticJSONArray = new JSONObject(result).getJSONObject("airsigmet").getJSONArray("data");
                                        for (int i = 0; i < airSigMetDomesticJSONArray.length(); ++i) {
                                            JSONObject airSigMetDomesticJSONObject = airSigMetDomesticJSONArray.optJSONObject(i);
                                            if (null != airSigMetDomesticJSONObject) {
                                                AirSigMet airSigMet = parseAirSigMet(airSigMetDomesticJSONObject);
                                                if (null != airSigMet) {
                                                    results.add(airSigMet);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request_.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(results), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }

    /**
     * Requests every international AIRMET/SIGMET report, using the same validation, threading and
     * delivery steps as the domestic variant.
     */
    public static RequestTextProduct requestAirSigMetInternationalReports(final RequestAirSigMetCallback callback) {
        RequestTextProduct request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetInternationalReports : Callback can't be null");
        } else {
            final RequestTextProduct request_ = request = new RequestTextProduct("reports/airmets_and_sigmets/all", null);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, Throwable error) {
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<AirSigMet> results = new ArrayList<>();
                                for (String result : response) {
                                    try {
                                        // International responses keep their entries under
                                        // airmets_and_sigmets.data. A string without that key is
                                        // skipped whole.
                                        JSONArray airSigMetDomesticJSONArray = new JSONObject(result).getJSONObject("airmets_and_sigmets").getJSONArray("data");
                                        for (int i = 0; i < airSigMetDomesticJSONArray.length(); ++i) {
                                            JSONObject airSigMetDomesticJSONObject = airSigMetDomesticJSONArray.optJSONObject(i);
                                            if (null != airSigMetDomesticJSONObject) {
                                                AirSigMet airSigMet = parseAirSigMet(airSigMetDomesticJSONObject);
                                                if (null != airSigMet) {
                                                    results.add(airSigMet);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request_.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(results), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }

    /**
     * Point query for international reports, with the same argument order and synchronous error
     * reporting as the domestic point query.
     */
    public static RequestTextProduct requestAirSigMetInternationalReports(LatLng coordinate, Date from, final RequestAirSigMetCallback callback) {
        RequestTextProduct request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetInternationalReports : Callback can't be null");
        } else if (null == from) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetInternationalReports : from == null");
            callback.onResponse(null, new Throwable("from == null"));
        } else if (null == coordinate) {
            Log.e("VelocityWeatherAPI", "requestAirSigMetInternationalReports : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestAirSigMetInternationalReports : Coordinate can't be null"));
        } else {
            RequestParams params = new RequestParams();
            params.add("lat", String.valueOf(coordinate.latitude));
            params.add("lon", String.valueOf(coordinate.longitude));
            params.put("from", dateFormat.get().format(from));
            // lat, lon and from are built exactly as in the domestic point query, and only the
            // path and the response key differ.
            final RequestTextProduct request_ = request = new RequestTextProduct("reports/airmets_and_sigmets/point", params);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, Throwable error) {
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<AirSigMet> results = new ArrayList<>();
                                for (String result : response) {
                                    try {
                                        // The response key must be airmets_and_sigmets here, not
                                        // airsigmet, or every string is skipped and an empty list
                                        // is delivered.
                                        JSONArray airSigMetDomesticJSONArray = new JSONObject(result).getJSONObject("airmets_and_sigmets").getJSONArray("data");
                                        for (int i = 0; i < airSigMetDomesticJSONArray.length(); ++i) {
                                            JSONObject airSigMetDomesticJSONObject = airSigMetDomesticJSONArray.optJSONObject(i);
                                            if (null != airSigMetDomesticJSONObject) {
                                                AirSigMet airSigMet = parseAirSigMet(airSigMetDomesticJSONObject);
                                                if (null != airSigMet) {
                                                    results.add(airSigMet);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request_.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(results), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }

    /**
     * Returns null unless the type string is recognized, and callers use that null to drop the
     * entry. Every other field is optional: absent objects leave the matching builder fields
     * unset.
     */
    private static AirSigMet parseAirSigMet(JSONObject object) {
        AirSigMet airSigMet = null;
        int type;
        // optString without a default returns an empty string for a missing key. The switch then
        // treats that as unknown instead of throwing.
        String typeString = object.optString("type");
        // 0 = AIRMET, 1 = SIGMET, 2 = OUTLOOK, -1 = unknown
        switch (typeString) {
            case "AIRMET"  : type = 0; break;
            case "SIGMET"  : type = 1; break;
            case "OUTLOOK" : type = 2; break;
            default        : type = -1; break;
        }
        // Only recognized types are built. type is passed to AirSigMet.builder because it is
        // required up front, while the remaining fields are set one at a time.
        if (type != -1) {
            AirSigMet.Builder builder = AirSigMet.builder(type);
            builder.rawText(object.optString("raw_text", null));
            // Validity bounds are passed on as raw strings and are not parsed into dates here.
            builder.validBegin(object.optString("valid_begin", null));
            builder.validEnd(object.optString("valid_end", null));
            JSONObject region = object.optJSONObject("region");
            if (null != region) {
                builder.regionId(region.optString("id", null));
                builder.regionName(region.optString("name", null));
            }
            JSONObject icao = object.optJSONObject("icao");
            if (null != icao) {
                builder.icaoId(icao.optString("id", null));
            }
            JSONObject altitude = object.optJSONObject("altitude");
            if (null != altitude) {
                JSONObject min = altitude.optJSONObject("min");
                if (null != min) {
                    // optDouble yields NaN when value is absent or not numeric, so a DataValue may
                    // carry NaN alongside its units.
                    builder.altitudeMin(DataValue.build(min.optDouble("value"), min.optString("units", null)));
                }
                JSONObject max = altitude.optJSONObject("max");
                if (null != max) {
                    builder.altitudeMax(DataValue.build(max.optDouble("value"), max.optString("units", null)));
                }
            }
            JSONObject hazard = object.optJSONObject("hazard");
            if (null != hazard) {
                builder.hazardQualifier(hazard.optString("qualifier", null));
                String hazardTypeString = hazard.optString("type");
                // Hazard codes map to fixed integers. ASH and VA both give 5, UNKNOWN gives 13,
                // and any other or missing string gives -1.
                switch (hazardTypeString) {
                    case "MTN OBSCN"  : builder.hazardType(0); break;
                    case "IFR"        : builder.hazardType(1); break;
                    case "TURB"       : builder.hazardType(2); break;
                    case "ICE"        : builder.hazardType(3); break;
                    case "CONVECTIVE" : builder.hazardType(4); break;
                    case "ASH"        : builder.hazardType(5); break;
                    case "VA"         : builder.hazardType(5); break;
                    case "DS"         : builder.hazardType(6); break;
                    case "MTW"        : builder.hazardType(7); break;
                    case "RDOACT CLD" : builder.hazardType(8); break;
                    case "SS"         : builder.hazardType(9); break;
                    case "TC"         : builder.hazardType(10); break;
                    case "TS"         : builder.hazardType(11); break;
                    case "TSGR"       : builder.hazardType(12); break;
                    case "UNKNOWN"    : builder.hazardType(13); break;
                    default           : builder.hazardType(-1); break;
                }
                String hazardSeverityString = hazard.optString("severity");
                // Severity codes map from 0 for NONE up to 4 for SEV. A missing or unrecognized
                // severity gives -1.
                switch (hazardSeverityString) {
                    case "NONE"    : builder.hazardSeverity(0); break;
                    case "LT-MOD"  : builder.hazardSeverity(1); break;
                    case "MOD"     : builder.hazardSeverity(2); break;
                    case "MOD-SEV" : builder.hazardSeverity(3); break;
                    case "SEV"     : builder.hazardSeverity(4); break;
                    default        : builder.hazardSeverity(-1); break;
                }
            }
            JSONObject movement = object.optJSONObject("movement");
            if (null != movement) {
                JSONObject direction = movement.optJSONObject("direction");
                if (null != direction) {
                    // Direction and speed each keep their own units string and may carry NaN, as
                    // with altitude.
                    builder.movementDirection(DataValue.build(direction.optDouble("value"), direction.optString("units", null)));
                }
                JSONObject speed = movement.optJSONObject("speed");
                if (null != speed) {
                    builder.movementSpeed(DataValue.build(speed.optDouble("value"), speed.optString("units", null)));
                }
            }
            JSONObject geometry = object.optJSONObject("geometry");
            if (null != geometry) {
                // A missing type string becomes an empty string, which falls into the default
                // branch.
                String geometryTypeString = geometry.optString("type");
                // 0 = point, 1 = line string, 2 = polygon (also the fallback)
                switch (geometryTypeString) {
                    case "Point"       : builder.geometryType(0); break;
                    case "LineString"  : builder.geometryType(1); break;
                    case "Polygon"     : builder.geometryType(2); break;
                    // Any unrecognized geometry type is stored as a polygon, 2, the same value as
                    // an explicit Polygon.
                    default            : builder.geometryType(2); break;
                }
                JSONArray coordinates = geometry.optJSONArray("coordinates");
                if (null != coordinates) {
                    List<LatLng> coordinatesValues = new ArrayList<>();
                    for (int i=0; i<coordinates.length(); ++i) {
                        // Each element of coordinates must itself be an array holding one
                        // position. Elements that are not arrays are skipped, and a missing index
                        // inside a pair becomes NaN through optDouble.
                        JSONArray coordinate = coordinates.optJSONArray(i);
                        if (null != coordinate) {
                            // coordinates come as [longitude, latitude]
                            coordinatesValues.add(new LatLng(coordinate.optDouble(1), coordinate.optDouble(0)));
                        }
                    }
                    // The list keeps the response order of the positions, with skipped elements
                    // removed.
                    builder.coordinates(coordinatesValues);
                }
            }
            airSigMet = builder.build();
        }
        return airSigMet;
    }

    /**
     * Requests all TAFs. An empty RequestParams is passed, whereas the other all-reports methods
     * pass null.
     */
    public static RequestTextProduct requestTAFs(final RequestTAFsCallback callback) {
        RequestTextProduct request = null;
        if (null == callback) {
            Log.e("VelocityWeatherAPI", "requestTAFs : Callback can't be null");
        } else {
            final RequestParams params = new RequestParams();
            final RequestTextProduct request_ = request = new RequestTextProduct("reports/taf/all", params);
            request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(final List<String> response, final Throwable error) {
                    if ((null == response) || (null != error)) {
                        callback.onResponse(null, error);
                    } else {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<TAF> results = new ArrayList<>();
                                for (String result : response) {
                                    try {
                                        // TAF entries live under tafs.data. A string without that
                                        // path is skipped whole, while results from other strings
                                        // remain.
                                        JSONArray airportsJSONArray = new JSONObject(result).getJSONObject("tafs").getJSONArray("data");
                                        for (int i = 0; i < airportsJSONArray.length(); ++i) {
                                            JSONObject airportJSONObject = airportsJSONArray.optJSONObject(i);
                                            if (null != airportJSONObject) {
                                                // Entries for which parseTAF returns null are left
                                                // out of the delivered list.
                                                TAF airport = parseTAF(airportJSONObject);
                                                if (null != airport) {
                                                    results.add(airport);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                        // malformed response is skipped
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As in the other methods, cancellation is only checked
                                        // here, after parsing. A canceled request reports a
                                        // Throwable and drops its parsed TAFs.
                                        if (!request_.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(results), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
        return request;
    }


    // ------------- Part 4 (was VelocityWeatherAPI.4.java) ------------- //

    /*
     * Static entry points that fetch aviation text reports (TAF reports by region, radius or station;
     * TFR records for everything or around a point) and hand back parsed model lists through a
     * callback. Each public method validates its inputs, builds a RequestParams set and a
     * RequestTextProduct for a report path, and starts a batch request. When the batch callback fires,
     * the returned JSON strings are parsed on a new worker thread. The result is then posted through a
     * Handler to the thread the batch callback ran on. Only there is the request's cancel flag
     * checked, and the final list or error is delivered.
     */
    /*
     * Holds no state: every method is static and the only shared pieces are the private parsers and
     * the dateFormat holder, so concurrent requests do not interfere through this class.
     */

    /**
     * Called exactly once per accepted request, on the Handler thread, with either an unmodifiable
     * list and a null throwable or a null list and a throwable. When input validation fails, it is
     * called synchronously on the caller's thread before the method returns null.
     */
    public interface RequestTAFsCallback {
        void onResponse(List<TAF> taf, Throwable throwable);
    }

    /**
     * Same delivery contract as RequestTAFsCallback. The list holds whatever parseTFR returned for
     * each JSON entry, in response order.
     */
    public interface RequestTFRsCallback {
        void onResponse(List<TFR> tfr, Throwable throwable);
    }

    /**
     * The request regional TAF information.
     *
     * @param northWestCoordinate the north-west coordinate.
     * @param southEastCoordinate the south-east coordinate.
     * @param callback the callback that handles the response.
     * @return an {@link RequestTextProduct} object.
     */
    public static RequestTextProduct requestTAFs(LatLng northWestCoordinate,
                                                 LatLng southEastCoordinate,
                                                 final RequestTAFsCallback callback) {
        // With no callback there is nowhere to report an error, so the method only logs and
        // returns null without starting any request.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTAFs : Callback can't be null");
            return null;
        }

        // Invalid coordinates are reported through the callback right away, on the calling thread,
        // and no request object is created; callers must handle a null return.
        if (northWestCoordinate == null) {
            Log.e("VelocityWeatherAPI", "requestTAFs : North-West coordinate can't be null");
            callback.onResponse(null, new Throwable("requestTAFs : North-West coordinate can't be null"));
            return null;
        }

        if (southEastCoordinate == null) {
            Log.e("VelocityWeatherAPI", "requestTAFs : South-East coordinate can't be null");
            callback.onResponse(null, new Throwable("requestTAFs : South-East coordinate can't be null"));
            return null;
        }

        // Default case: the box does not wrap, so west is the north-west longitude and east is the
        // south-east longitude, and both are passed through unchanged.
        double maxLon = southEastCoordinate.longitude;
        double minLon = northWestCoordinate.longitude;
        // The region crosses the antimeridian: clip it to the larger side.
        if (northWestCoordinate.longitude > southEastCoordinate.longitude) {
            // Compares the span east of the antimeridian with the span west of it and keeps the
            // wider one. Example: NW lon 175, SE lon -150 gives |−180+150| = 30 versus |175−180| =
            // 5, so minLon becomes -179.999 and the query covers -179.999..-150. NW 170, SE -170
            // gives 10 versus 10, not greater, so maxLon becomes 179.999 and the query covers
            // 170..179.999.
            if (Math.abs(-180 - southEastCoordinate.longitude) > Math.abs(northWestCoordinate.longitude - 180)) {
                minLon = -179.999;
            } else {
                maxLon = 179.999;
            }
        }

        // Longitudes come from the possibly clipped min/max values, while latitudes are taken
        // straight from the corners. The north latitude is not checked against the south latitude.
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(minLon));
        params.put("e_lon", Double.toString(maxLon));
        params.put("n_lat", Double.toString(northWestCoordinate.latitude));
        params.put("s_lat", Double.toString(southEastCoordinate.latitude));

        // The request object is created before the callback is registered because the anonymous
        // callbacks capture it (it must be final) to read isCanceled() at delivery time.
        final RequestTextProduct request = new RequestTextProduct("reports/taf/region", params);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {

            @Override
            public void onResponse(final List<String> response, Throwable throwable) {
                // A failed batch is forwarded as is. If the response is null and no throwable was
                // given, the caller receives (null, null), so callers must test the list rather
                // than only the throwable.
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                    return;
                }

                // The no-argument Handler binds to the Looper of the thread running this batch
                // callback. Android throws if that thread has no Looper, and results are delivered
                // back on that same thread.
                final Handler handler = new Handler();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Parsing runs on a fresh thread so large responses do not block the
                        // callback thread. The list is only touched here until it is handed to the
                        // posted Runnable.
                        List<TAF> tafs = new ArrayList<>();
                        for (String item : response) {
                            try {
                                // getJSONObject and getJSONArray throw when "tafs" or "data" is
                                // missing or the string is not JSON. That skips only this batch
                                // item, and the other items are still parsed. Entries that are not
                                // objects, or that parseTAF rejects, are dropped silently.
                                JSONArray tafArray = new JSONObject(item).getJSONObject("tafs").getJSONArray("data");
                                for (int i = 0; i < tafArray.length(); i++) {
                                    JSONObject object = tafArray.optJSONObject(i);
                                    if (object == null) {
                                        continue;
                                    }
                                    TAF taf = VelocityWeatherAPI.parseTAF(object);
                                    if (taf != null) {
                                        tafs.add(taf);
                                    }
                                }
                            } catch (JSONException ignored) {}
                        }

                        // Delivery is posted back rather than invoked from the worker, so the
                        // callback always runs on the Handler's thread.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Cancellation is checked only here, after all parsing has
                                // finished. A request canceled mid-parse still does the work, but
                                // the caller then gets a "canceled" throwable and no list.
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(tafs), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Returned before any response arrives. The callback fires later, so this object is the
        // caller's handle whose isCanceled() state decides the final delivery.
        return request;
    }

    /**
     * The request nearby TAF information.
     *
     * @param coordinate the coordinate.
     * @param radius the radius.
     * @param callback the callback that handles the response.
     * @return an {@link RequestTextProduct} object.
     */
    public static RequestTextProduct requestTAFs(LatLng coordinate,
                                                 float radius,
                                                 final RequestTAFsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTAFs : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestTAFs : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestTAFs : Coordinate can't be null"));
            return null;
        }

        // Zero and negative radii are both rejected, so only strictly positive values reach the
        // request.
        if (radius <= 0) {
            Log.e("VelocityWeatherAPI", "requestTAFs : Radius can't be less then 0");
            callback.onResponse(null, new Throwable("requestTAFs : Radius can't be less then 0"));
            return null;
        }

        RequestParams params = new RequestParams();
        // Unlike the coordinates, the radius is put as a Float object rather than a string. How
        // RequestParams serializes it depends on that class.
        params.put("radius", Float.valueOf(radius));
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));

        // From here on, the flow is identical to the regional variant: batch request,
        // worker-thread parse of tafs.data, and a posted delivery that checks cancellation.
        final RequestTextProduct request = new RequestTextProduct("reports/taf/radius", params);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {

            @Override
            public void onResponse(final List<String> response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                    return;
                }

                final Handler handler = new Handler();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<TAF> tafs = new ArrayList<>();
                        for (String item : response) {
                            try {
                                JSONArray tafArray = new JSONObject(item).getJSONObject("tafs").getJSONArray("data");
                                for (int i = 0; i < tafArray.length(); i++) {
                                    JSONObject object = tafArray.optJSONObject(i);
                                    if (object == null) {
                                        continue;
                                    }
                                    TAF taf = VelocityWeatherAPI.parseTAF(object);
                                    if (taf != null) {
                                        tafs.add(taf);
                                    }
                                }
                            } catch (JSONException ignored) {}
                        }

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(tafs), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    /**
     * The request airport TAF information.
     *
     * @param stationName the station identifier.
     * @param callback the callback that handles the response.
     * @return an {@link RequestTextProduct} object.
     */
    public static RequestTextProduct requestTAFs(String stationName,
                                                 final RequestTAFsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTAFs : Callback can't be null");
            return null;
        }

        // An empty station name is rejected as well as null, because it would produce the path
        // "reports/taf/station/.json".
        if (stationName == null || stationName.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestTAFs : stationName == null || stationName.isEmpty()");
            callback.onResponse(null, new Throwable("requestTAFs : stationName == null || stationName.isEmpty()"));
            return null;
        }

        // The station identifier is inserted into the path verbatim, and no query parameters are
        // added. For example, "KJFK" yields reports/taf/station/KJFK.json.
        String path = String.format("reports/taf/station/%s.json", stationName);
        RequestParams params = new RequestParams();

        // An empty RequestParams is still passed because the constructor takes a params object in
        // every call here.
        final RequestTextProduct request = new RequestTextProduct(path, params);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {

            @Override
            public void onResponse(final List<String> response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                    return;
                }

                final Handler handler = new Handler();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<TAF> tafs = new ArrayList<>();
                        for (String item : response) {
                            try {
                                JSONArray tafArray = new JSONObject(item).getJSONObject("tafs").getJSONArray("data");
                                for (int i = 0; i < tafArray.length(); i++) {
                                    JSONObject object = tafArray.optJSONObject(i);
                                    if (object == null) {
                                        continue;
                                    }
                                    TAF taf = VelocityWeatherAPI.parseTAF(object);
                                    if (taf != null) {
                                        tafs.add(taf);
                                    }
                                }
                            } catch (JSONException ignored) {}
                        }

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(tafs), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // Parses the received JSON object and returns an object representing the TAF report.
    private static TAF parseTAF(JSONObject object) {
        // A report is kept only when it has a station object with both a coordinates array and an
        // id. Otherwise null is returned and the caller drops the entry.
        JSONObject stationObject = object.optJSONObject("station");
        if (stationObject == null) {
            return null;
        }

        JSONArray coordinateArray = stationObject.optJSONArray("coordinates");
        // Passing null as the fallback makes a missing id come back as null, not as an empty
        // string, which is what lets the check below reject it.
        String stationID = stationObject.optString("id", null);
        if (coordinateArray == null || stationID == null) {
            return null;
        }

        // The coordinates array is read as [longitude, latitude], so index 1 becomes the LatLng
        // latitude. org.json's optDouble yields NaN for a missing index, so a short array produces
        // NaN coordinates rather than a rejection.
        TAF.Builder builder = TAF.builder(new LatLng(coordinateArray.optDouble(1), coordinateArray.optDouble(0)), stationID);
        // Elevation is optional. When present, its value may be NaN if "value" is absent, and its
        // units may be null.
        JSONObject elevationObject = stationObject.optJSONObject("elev");
        if (elevationObject != null) {
            builder.elevation(DataValue.build(
                    elevationObject.optDouble("value"),
                    elevationObject.optString("units", null))
            );
        }

        // Raw text and remarks use a null fallback, while the time fields below use optString
        // without a fallback. Those therefore receive an empty string when the key is absent.
        builder.rawText(object.optString("raw_text", null));
        builder.remarks(object.optString("remarks", null));
        // Times are handed to the builder as the raw strings from the JSON. Any date conversion
        // happens inside TAF.Builder.
        builder.validBegin(object.optString("valid_begin"));
        builder.validEnd(object.optString("valid_end"));
        builder.bulletinTime(object.optString("bulletin_time"));
        builder.issueTime(object.optString("issue_time"));

        // Forecast entries that are not JSON objects are skipped. Every remaining entry produces a
        // Forecast even when all of its sub-objects are missing.
        JSONArray forecasts = object.optJSONArray("forecasts");
        if (forecasts != null) {
            List<TAF.Forecast> forecastList = new ArrayList<>();
            for (int i = 0; i < forecasts.length(); i++) {
                JSONObject rawForecastObject = forecasts.optJSONObject(i);
                if (rawForecastObject == null) {
                    continue;
                }

                TAF.Forecast.Builder forecastBuilder = TAF.Forecast.builder();
                forecastBuilder.undecodedRawText(rawForecastObject.optString("undecoded_raw_text", null));

                JSONObject changeIndicatorObject = rawForecastObject.optJSONObject("change_indicator");
                if (changeIndicatorObject != null) {
                    // optString without a fallback never returns null, so switching on it is safe
                    // from a NullPointerException. An absent or unrecognized value maps to -1, and
                    // TEMPO, BECMG, FM and PROB map to 0 through 3.
                    switch (changeIndicatorObject.optString("value")) {
                        case "TEMPO":
                            forecastBuilder.changeIndicatorValue(0);
                            break;
                        case "BECMG":
                            forecastBuilder.changeIndicatorValue(1);
                            break;
                        case "FM":
                            forecastBuilder.changeIndicatorValue(2);
                            break;
                        case "PROB":
                            forecastBuilder.changeIndicatorValue(3);
                            break;
                        default:
                            forecastBuilder.changeIndicatorValue(-1);
                            break;

                    }
                    // The change time and probability are only set when a change_indicator object
                    // exists. Otherwise the builder keeps its own defaults for them.
                    forecastBuilder.changeIndicatorTime(changeIndicatorObject.optString("time_becoming"));

                    JSONObject changeIndicatorProbabilityObject = changeIndicatorObject.optJSONObject("probability");
                    if (changeIndicatorProbabilityObject != null) {
                        forecastBuilder.changeIndicatorProbability(DataValue.build(
                                changeIndicatorProbabilityObject.optDouble("value"),
                                changeIndicatorProbabilityObject.optString("units", null)
                        ));
                    }
                }

                JSONObject windObject = rawForecastObject.optJSONObject("wind");
                if (windObject != null) {
                    forecastBuilder.windSpeed(DataValue.build(windObject.optDouble("speed"), windObject.optString("speed_units", null)));
                    forecastBuilder.windDirection(DataValue.build(windObject.optDouble("dir"), windObject.optString("dir_units", null)));
                    // Gust is the one wind field stored as a plain float rather than a DataValue.
                    // It defaults to 0 when absent, while the other wind fields default to NaN
                    // values with null units.
                    forecastBuilder.windGust((float) windObject.optDouble("gust", 0d));
                    forecastBuilder.windShear(DataValue.build(windObject.optDouble("shear"), windObject.optString("shear_units", null)));
                    forecastBuilder.windShearHeight(DataValue.build(windObject.optDouble("shear_height"), windObject.optString("shear_height_units", null)));
                    forecastBuilder.windShearDirection(DataValue.build(windObject.optDouble("shear_dir"), windObject.optString("shear_dir_units", null)));
                }

                JSONObject visibilityObject = rawForecastObject.optJSONObject("visibility");
                if (visibilityObject != null) {
                    forecastBuilder.visibility(DataValue.build(visibilityObject.optDouble("value"), visibilityObject.optString("units", null)));
                }

                // The flight category is computed from the report-level raw_text, the same for
                // every forecast in this loop, and a scaled visibility. The visibility value is
                // multiplied by 0.0006213, for example 8000 × 0.0006213 ≈ 4.97. When there is no
                // visibility object, or it has no value, 0 is passed.
                forecastBuilder.flightCategory(VelocityWeatherAPI.getFlightCategory(object.optString("raw_text", null), visibilityObject != null ? visibilityObject.optDouble("value", 0d) * 0.0006213 : 0));

                JSONObject altimeterObject = rawForecastObject.optJSONObject("altimeter");
                if (altimeterObject != null) {
                    forecastBuilder.altimeter(DataValue.build(altimeterObject.optDouble("value"), altimeterObject.optString("units", null)));
                }

                // These are the forecast period's own bounds, read from the forecast object, and
                // they are distinct from the report-wide valid_begin and valid_end set earlier.
                forecastBuilder.validBegin(rawForecastObject.optString("valid_begin"));
                forecastBuilder.validEnd(rawForecastObject.optString("valid_end"));

                JSONObject temperatureObject = rawForecastObject.optJSONObject("temperature");
                if (temperatureObject != null) {
                    forecastBuilder.temperatureTime(temperatureObject.optString("valid_time"));
                    forecastBuilder.temperatureSurface(DataValue.build(temperatureObject.optDouble("surface"), temperatureObject.optString("units", null)));
                    forecastBuilder.temperatureMax(DataValue.build(temperatureObject.optDouble("max"), temperatureObject.optString("units", null)));
                    forecastBuilder.temperatureMin(DataValue.build(temperatureObject.optDouble("min"), temperatureObject.optString("units", null)));
                }

                // Sky conditions keep their JSON order. Non-object entries are skipped, and each
                // remaining entry always yields a SkyCondition.
                JSONArray skyConditionArray = rawForecastObject.optJSONArray("sky_condition");
                if (skyConditionArray != null) {
                    List<TAF.Forecast.SkyCondition> skyConditionList = new ArrayList<>();
                    for (int j = 0; j < skyConditionArray.length(); j++) {
                        JSONObject skyConditionObject = skyConditionArray.optJSONObject(j);
                        if (skyConditionObject == null) {
                            continue;
                        }

                        TAF.Forecast.SkyCondition.Builder skyConditionBuilder = TAF.Forecast.SkyCondition.builder();

                        // Codes map to 0 through 7 in the order NSC, SKC, CLR, FEW, SCT, BKN, OVC,
                        // OVX. A missing or unknown code becomes -1. Any change to this numbering
                        // must match whatever reads skyCover.
                        switch (skyConditionObject.optString("sky_cover")) {
                            case "NSC":
                                skyConditionBuilder.skyCover(0);
                                break;
                            case "SKC":
                                skyConditionBuilder.skyCover(1);
                                break;
                            case "CLR":
                                skyConditionBuilder.skyCover(2);
                                break;
                            case "FEW":
                                skyConditionBuilder.skyCover(3);
                                break;
                            case "SCT":
                                skyConditionBuilder.skyCover(4);
                                break;
                            case "BKN":
                                skyConditionBuilder.skyCover(5);
                                break;
                            case "OVC":
                                skyConditionBuilder.skyCover(6);
                                break;
                            case "OVX":
                                skyConditionBuilder.skyCover(7);
                                break;
                            default:
                                skyConditionBuilder.skyCover(-1);
                                break;
                        }

                        // Only CB, CU and TCU are recognized, as 0, 1 and 2. Anything else,
                        // including an absent cloud_type, becomes -1.
                        switch (skyConditionObject.optString("cloud_type")) {
                            case "CB":
                                skyConditionBuilder.cloudType(0);
                                break;
                            case "CU":
                                skyConditionBuilder.cloudType(1);
                                break;
                            case "TCU":
                                skyConditionBuilder.cloudType(2);
                                break;
                            default:
                                skyConditionBuilder.cloudType(-1);
                                break;
                        }

                        JSONObject cloudBaseObject = skyConditionObject.optJSONObject("cloud_base");
                        if (cloudBaseObject != null) {
                            skyConditionBuilder.base(DataValue.build(cloudBaseObject.optDouble("value"), cloudBaseObject.optString("units", null)));
                        }
                        // A SkyCondition is built even without a cloud_base. Its base is then left
                        // at the builder's default.
                        skyConditionList.add(skyConditionBuilder.build());
                    }
                    forecastBuilder.skyConditions(skyConditionList);
                }

                JSONObject weatherObject = rawForecastObject.optJSONObject("weather");
                if (weatherObject != null) {
                    forecastBuilder.weatherDecoded(weatherObject.optString("decoded", null));
                    forecastBuilder.weatherEncoded(weatherObject.optString("encoded", null));
                }

                JSONArray icingConditionArray = rawForecastObject.optJSONArray("icing_condition");
                if (icingConditionArray != null) {
                    List<TAF.Forecast.IcingCondition> icingConditions = new ArrayList<>();
                    for (int j = 0; j < icingConditionArray.length(); j++) {
                        JSONObject icingConditionObject = icingConditionArray.optJSONObject(j);
                        if (icingConditionObject == null) {
                            continue;
                        }

                        TAF.Forecast.IcingCondition.Builder icingConditionBuilder = TAF.Forecast.IcingCondition.builder();
                        // optInt defaults to 0 when intensity is missing or not numeric, so an
                        // absent intensity is indistinguishable from an explicit 0.
                        icingConditionBuilder.intensity(icingConditionObject.optInt("intensity"));
                        JSONObject altitudeObject = icingConditionObject.optJSONObject("altitude");
                        if (altitudeObject != null) {
                            JSONObject minObject = altitudeObject.optJSONObject("min");
                            if (minObject != null) {
                                icingConditionBuilder.altitudeMin(DataValue.build(minObject.optDouble("value"), minObject.optString("units", null)));
                            }

                            JSONObject maxObject = altitudeObject.optJSONObject("max");
                            if (maxObject != null) {
                                icingConditionBuilder.altitudeMax(DataValue.build(maxObject.optDouble("value"), maxObject.optString("units", null)));
                            }
                        }
                        icingConditions.add(icingConditionBuilder.build());
                    }
                    forecastBuilder.icingConditions(icingConditions);
                }

                JSONArray turbulenceConditionArray = rawForecastObject.optJSONArray("turbulence_condition");
                if (turbulenceConditionArray != null) {
                    List<TAF.Forecast.TurbulenceCondition> turbulenceConditions = new ArrayList<>();
                    for (int j = 0; j < turbulenceConditionArray.length(); j++) {
                        JSONObject turbulenceConditionObject = turbulenceConditionArray.optJSONObject(j);
                        if (turbulenceConditionObject == null) {
                            continue;
                        }

                        TAF.Forecast.TurbulenceCondition.Builder turbulenceConditionBuilder = TAF.Forecast.TurbulenceCondition.builder();
                        // Turbulence intensity is kept as decoded and encoded strings rather than
                        // mapped to a number as icing intensity is. Either string may be null.
                        JSONObject intensityObject = turbulenceConditionObject.optJSONObject("intensity");
                        if (intensityObject != null) {
                            turbulenceConditionBuilder.intensityDecoded(intensityObject.optString("decoded", null));
                            turbulenceConditionBuilder.intensityEncoded(intensityObject.optString("encoded", null));
                        }

                        JSONObject altitudeObject = turbulenceConditionObject.optJSONObject("altitude");
                        if (altitudeObject != null) {
                            JSONObject minObject = altitudeObject.optJSONObject("min");
                            if (minObject != null) {
                                turbulenceConditionBuilder.altitudeMin(DataValue.build(minObject.optDouble("value"), minObject.optString("units", null)));
                            }

                            JSONObject maxObject = altitudeObject.optJSONObject("max");
                            if (maxObject != null) {
                                turbulenceConditionBuilder.altitudeMax(DataValue.build(maxObject.optDouble("value"), maxObject.optString("units", null)));
                            }
                        }
                        turbulenceConditions.add(turbulenceConditionBuilder.build());
                    }
                    forecastBuilder.turbulenceConditions(turbulenceConditions);
                }
                // A forecast is added even if none of the optional sections were present.
                forecastList.add(forecastBuilder.build());
            }
            builder.forecasts(forecastList);
        }
        // Reached only when the station checks passed. Forecast, sky, icing and turbulence lists
        // are set only when their JSON arrays exist, so builder defaults apply otherwise.
        return builder.build();
    }

    /**
     * The request all TFR information.
     *
     * @param callback the callback that handles the response.
     * @return an {@link RequestTextProduct} object.
     */
    public static RequestTextProduct requestTFRs(final RequestTFRsCallback callback) {
        // Same contract as the TAF methods: with no callback, nothing is requested and null is
        // returned.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTFRs : Callback can't be null");
            return null;
        }

        // No filters are sent, so the whole reports/tfr/all product is requested. The response
        // flow matches the TAF methods, except for the parser and the JSON keys.
        final RequestTextProduct request = new RequestTextProduct("reports/tfr/all", new RequestParams());
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {

            @Override
            public void onResponse(final List<String> response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                    return;
                }

                final Handler handler = new Handler();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<TFR> tfrs = new ArrayList<>();
                        for (String item : response) {
                            try {
                                // Here "data" must be an array. If it is a single object,
                                // getJSONArray throws and the whole item contributes nothing,
                                // since this variant has no fallback.
                                JSONArray tfrArray = new JSONObject(item).getJSONObject("tfrs").getJSONArray("data");
                                for (int i = 0; i < tfrArray.length(); i++) {
                                    JSONObject object = tfrArray.optJSONObject(i);
                                    if (object != null) {
                                        // Unlike the TAF path, the parser's return value is added
                                        // without a null check, so the list holds exactly what
                                        // parseTFR returns for each object entry.
                                        tfrs.add(VelocityWeatherAPI.parseTFR(object));
                                    }
                                }
                            } catch (JSONException ignored) { }
                        }

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(tfrs), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    /**
     * The request nearby TFR information.
     *
     * @param coordinate the coordinate.
     * @param from - start date.
     * @param callback the callback that handles the response.
     * @return an {@link RequestTextProduct} object.
     */
    public static RequestTextProduct requestTFRs(LatLng coordinate,
                                                 Date from,
                                                 final RequestTFRsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestTFRs : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestTFRs : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestTFRs : Coordinate can't be null"));
            return null;
        }

        // The start date is required. A missing date is reported through the callback immediately,
        // and no request is created.
        if (from == null) {
            Log.e("VelocityWeatherAPI", "requestTFRs : From can't be null");
            callback.onResponse(null, new Throwable("requestTFRs : From can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));
        // The date is turned into the "from" string by the class's dateFormat holder, obtained
        // through get() each time.
        params.put("from", VelocityWeatherAPI.dateFormat.get().format(from));

        final RequestTextProduct request = new RequestTextProduct("reports/tfr/point", params);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {

            @Override
            public void onResponse(final List<String> response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                    return;
                }

                final Handler handler = new Handler();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<TFR> tfrs = new ArrayList<>();
                        for (String item : response) {
                            try {
                                // Array form first. If this throws, the catch below parses the
                                // item again from scratch and tries "data" as one object, so an
                                // item without a "tfrs" object still yields nothing.
                                JSONArray tfrArray = new JSONObject(item).getJSONObject("tfrs").getJSONArray("data");
                                for (int i = 0; i < tfrArray.length(); i++) {
                                    JSONObject object = tfrArray.optJSONObject(i);
                                    if (object != null) {
                                        tfrs.add(VelocityWeatherAPI.parseTFR(object));
                                    }
                                }
                            } catch (JSONException ignored) {
                                // "data" may hold a single object instead of an array
                                try {
                                    // Anything added from the array before the exception stays in
                                    // the list, and the fallback may then add one more record from
                                    // the same item.
                                    tfrs.add(VelocityWeatherAPI.parseTFR(new JSONObject(item).getJSONObject("tfrs").getJSONObject("data")));
                                } catch (JSONException ignored2) { }
                            }
                        }

                        // Delivery mirrors the other methods: it runs on the Handler thread, the
                        // cancel state is checked at this point, and the list is wrapped as
                        // unmodifiable.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(tfrs), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }


    // ------------- Part 5 (was VelocityWeatherAPI.5.java) ------------- //

    /*
     * Builds the request for each aviation-weather report type (SIGWX charts, NOTAM stations, NOTAM
     * lists and volcanic eruptions) and turns the JSON text that comes back into model objects. Each
     * public method checks its arguments, creates a RequestTextProduct for a report path and starts
     * it. In its completion callback it parses the JSON on a new background thread. A Handler created
     * on the thread that ran that callback then hands the result to the caller's callback. The
     * request's cancel flag is read only at that final step, so a cancelled request still downloads
     * and parses but reports a cancellation error instead of data. The private parse helpers are
     * static and hold no state; the only shared state they read is the dateFormat holder used for
     * forecast times.
     */
    /*
     * Static-only entry point: every public method returns the started RequestTextProduct, so the
     * caller can cancel it, or null when the request was never started because the arguments failed
     * validation.
     */

    /**
     * Receives either an unmodifiable list of charts with a null error, or a null list with the
     * network, parse-level or cancellation error.
     */
    public interface RequestSIGWXsCallback {
        void onResponse(List<SIGWX> sigwxs, Throwable error);
    }

    /**
     * Maps one TFR JSON object onto TFR.Builder; absent string fields become null, while absent
     * numeric fields take the org.json opt defaults (0 for ints, NaN for doubles) rather than
     * being left unset.
     */
    private static TFR parseTFR(JSONObject json) {
        TFR.Builder tfr = TFR.builder();
        tfr.issueTime(json.optString("issuetime", null));
        tfr.modified(json.optString("modified", null));
        tfr.notamId(json.optString("notam_id", null));
        // optInt without a default gives 0 when "id" is missing or not numeric, so 0 cannot be
        // told apart from an absent identifier.
        tfr.identifier(json.optInt("id"));
        tfr.type(json.optString("type", null));
        tfr.shape(json.optString("shape", null));
        tfr.comment(json.optString("comment", null));
        tfr.text(json.optString("text", null));
        tfr.name(json.optString("name", null));

        // Appearance, altitude and geometry are each optional; a missing block simply leaves those
        // builder fields unset.
        JSONObject jsonAppearance = json.optJSONObject("appearance");
        if (jsonAppearance != null) {
            JSONObject jsonOutline = jsonAppearance.optJSONObject("outline");
            if (jsonOutline != null) {
                tfr.outlineColor(jsonOutline.optString("color", null));
                tfr.outlineWidth(jsonOutline.optInt("width"));
            }
            JSONObject jsonFill = jsonAppearance.optJSONObject("fill");
            if (jsonFill != null) {
                tfr.fillColor(jsonFill.optString("color", null));
                tfr.fillPattern(jsonFill.optString("pattern", null));
                // Any fill type other than "partial", including a missing one, is stored as 1;
                // only "partial" maps to 0.
                tfr.fillType("partial".equals(jsonFill.optString("type")) ? 0 : 1);
            }
        }

        JSONObject jsonAltitude = json.optJSONObject("altitude");
        if (jsonAltitude != null) {
            JSONObject jsonMin = jsonAltitude.optJSONObject("min");
            if (jsonMin != null) {
                // A missing "value" gives NaN through optDouble, so the DataValue is still built
                // and callers must check for NaN.
                tfr.altitudeMin(DataValue.build(jsonMin.optDouble("value"), jsonMin.optString("units")));
                // The same two-way rule as the fill type: "AGL" maps to 0 and every other
                // reference point, or none, maps to 1.
                tfr.altitudeMinReferencePoint("AGL".equals(jsonMin.optString("reference_point")) ? 0 : 1);
            }
            JSONObject jsonMax = jsonAltitude.optJSONObject("max");
            if (jsonMax != null) {
                tfr.altitudeMax(DataValue.build(jsonMax.optDouble("value"), jsonMax.optString("units")));
                tfr.altitudeMaxReferencePoint("AGL".equals(jsonMax.optString("reference_point")) ? 0 : 1);
            }
        }

        // The geometry is read as coordinates[0] = list of polygons, each polygon a list of
        // points; for example [[[[-80,35],[-79,35],[-79,36]]]] yields one polygon of three LatLng
        // points.
        JSONObject jsonGeometry = json.optJSONObject("geometry");
        if (jsonGeometry != null) {
            JSONArray jsonCoordinates = jsonGeometry.optJSONArray("coordinates");
            if (jsonCoordinates != null) {
                // Only the first element of "coordinates" is read; any further elements in that
                // array are ignored.
                JSONArray jsonPolygons = jsonCoordinates.optJSONArray(0);
                if (jsonPolygons != null) {
                    List<List<LatLng>> polygons = new ArrayList<>();
                    for (int i = 0; i < jsonPolygons.length(); i++) {
                        JSONArray jsonPolygon = jsonPolygons.optJSONArray(i);
                        // Entries that are not arrays are skipped at both levels, but a polygon
                        // whose points were all skipped is still added as an empty list.
                        if (jsonPolygon != null) {
                            List<LatLng> polygon = new ArrayList<>();
                            for (int j = 0; j < jsonPolygon.length(); j++) {
                                JSONArray jsonPoint = jsonPolygon.optJSONArray(j);
                                if (jsonPoint != null) {
                                    // Points are stored as [longitude, latitude]
                                    polygon.add(new LatLng(jsonPoint.optDouble(1), jsonPoint.optDouble(0)));
                                }
                            }
                            // Polygons keep the order in which they appear in the JSON.
                            polygons.add(polygon);
                        }
                    }
                    tfr.polygons(polygons);
                }
            }
        }

        return tfr.build();
    }

    /**
     * Fetches every SIGWX chart through a batch request, which may return the report as several
     * JSON text parts that are merged into one list here.
     */
    public static RequestTextProduct requestSIGWXs(final RequestSIGWXsCallback callback) {
        RequestTextProduct rp = null;

        // With no callback there is nowhere to report, so the method only logs and returns null
        // without issuing any request.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestSIGWXs : Callback can't be null");
        } else {
            // An empty RequestParams is passed here, whereas the other "all" requests pass null
            // for their parameters.
            rp = new RequestTextProduct("reports/sigwx_chart/all", new RequestParams());
            // A final copy is needed so the anonymous classes below can read the request's cancel
            // flag later.
            final RequestTextProduct request = rp;
            rp.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(List<String> response, Throwable error) {
                    // Parsing runs only when the batch succeeded; otherwise the callback is called
                    // directly, on the callback's thread, with whatever error was given.
                    if (response != null && error == null) {
                        // The Handler binds to the Looper of the thread delivering this callback,
                        // so the result is later posted back to that same thread rather than to
                        // the worker.
                        final Handler handler = new Handler();
                        // JSON parsing of possibly large batches is moved to a fresh thread for
                        // each response; no pool is used.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<SIGWX> sigwxs = new ArrayList<>();
                                // Each part is parsed on its own: a part that is not valid JSON or
                                // lacks "sigwx_charts" or "data" is dropped silently, and the
                                // charts from the other parts are kept.
                                for (String part : response) {
                                    try {
                                        JSONObject json = new JSONObject(part);
                                        // getJSONObject and getJSONArray throw when a key is
                                        // missing, which ends processing of this part only;
                                        // parseSIGWX itself uses opt methods and does not throw.
                                        JSONArray jsonSIGWXs = json.getJSONObject("sigwx_charts").getJSONArray("data");
                                        for (int i = 0; i < jsonSIGWXs.length(); i++) {
                                            JSONObject jo = jsonSIGWXs.optJSONObject(i);
                                            if (jo != null) {
                                                SIGWX sigwx = parseSIGWX(jo);
                                                sigwxs.add(sigwx);
                                            }
                                        }

                                    } catch (JSONException ignore) {
                                    }
                                }
                                // Delivery happens even when every part failed, in which case the
                                // caller gets an empty list with a null error.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancellation is checked only here, after parsing, so
                                        // cancelling during the download or parse still produces
                                        // exactly one callback, carrying the cancellation error.
                                        if (!request.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(sigwxs), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // On failure the error from RequestTextProduct is passed through
                        // unchanged.
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        // Returned immediately while the request continues asynchronously; null only when the
        // callback was null.
        return rp;
    }

    /**
     * Builds one chart: name fields default to null, and "flight_levels" is read only when it is
     * an array, otherwise the builder's flight levels stay unset.
     */
    private static SIGWX parseSIGWX(JSONObject json) {
        SIGWX.Builder sigwx = SIGWX.builder();
        sigwx.icaoCode(json.optString("icao_code", null));
        sigwx.name(json.optString("name", null));
        sigwx.abbreviatedName(json.optString("abbreviated_name", null));

        // Flight levels keep the JSON order; each one carries separate colour and monochrome
        // forecast lists.
        JSONArray jsonFlightLevels = json.optJSONArray("flight_levels");
        if (jsonFlightLevels != null) {
            List<SIGWX.FlightLevel> flightLevels = new ArrayList<>();
            for (int j = 0; j < jsonFlightLevels.length(); j++) {
                SIGWX.FlightLevel.Builder flightLevel = SIGWX.FlightLevel.builder();
                JSONObject jsonFlightLevel = jsonFlightLevels.optJSONObject(j);
                flightLevel.name(jsonFlightLevel.optString("name", null));
                // Missing min or max bounds default to 0 rather than null.
                flightLevel.min(jsonFlightLevel.optInt("min", 0));
                flightLevel.max(jsonFlightLevel.optInt("max", 0));
                // parseForecasts returns null for a missing array, so a level can have null colour
                // or monochrome forecasts but never both replaced by empty lists.
                flightLevel.colorForecasts(parseForecasts(jsonFlightLevel.optJSONArray("color_forecasts")));
                flightLevel.monochromeForecasts(parseForecasts(jsonFlightLevel.optJSONArray("monochrome_forecasts")));
                flightLevels.add(flightLevel.build());
            }
            sigwx.flightLevels(flightLevels);
        }

        return sigwx.build();
    }

    /**
     * Converts an array of forecast objects into Forecast values, returning null when the array
     * itself is absent and an empty list when it has no elements.
     */
    private static List<SIGWX.FlightLevel.Forecast> parseForecasts(JSONArray jsonForecasts) {
        // Kept null until an array is present so callers can tell a missing key from an empty one.
        List<SIGWX.FlightLevel.Forecast> forecasts = null;
        if (jsonForecasts != null) {
            forecasts = new ArrayList<>();
            for (int k = 0; k < jsonForecasts.length(); k++) {
                SIGWX.FlightLevel.Forecast.Builder forecast = SIGWX.FlightLevel.Forecast.builder();
                JSONObject jsonForecast = jsonForecasts.optJSONObject(k);

                try {
                    // Each of the three fields is parsed in its own try block, so a bad issue time
                    // still leaves the valid time and image URL to be set.
                    String issueTime = jsonForecast.optString("issuetime", null);
                    // A missing time leaves the field null; an unparseable one is logged, and
                    // issueTime is never called for that forecast, so the builder keeps its own
                    // default.
                    forecast.issueTime(issueTime != null ? dateFormat.get().parse(issueTime) : null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    String validTime = jsonForecast.optString("valid_time", null);
                    forecast.validTime(validTime != null ? dateFormat.get().parse(validTime) : null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    String image = jsonForecast.optString("image", null);
                    // All double-quote characters are removed before building the URL, so a value
                    // that arrives wrapped in quotes still forms a URL; a malformed one is logged
                    // and leaves imageUrl unset.
                    forecast.imageUrl(image != null ? new URL(image.replaceAll("\"", "")) : null);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Every array element produces a forecast, even when none of its fields could be
                // parsed.
                forecasts.add(forecast.build());
            }

        }
        // Null when the input array was null; otherwise a list with one entry per array element.
        return forecasts;
    }

    /**
     * Receives one station with a null error, or a null station with the validation, JSON, network
     * or cancellation error.
     */
    public interface RequestNOTAMStationCallback {
        void onResponse(NOTAMStation station, Throwable error);
    }

    /**
     * Fetches the NOTAMs for one station, with the identifier appended directly to the report
     * path; a single request rather than a batch is used.
     */
    public static RequestTextProduct requestNOTAMStation(final String identifier, final RequestNOTAMStationCallback callback) {
        RequestTextProduct rp = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMStation : Callback can't be null");
        } else if (identifier == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMStation : Identifier can't be null");
            callback.onResponse(null, new Throwable("requestNOTAMStation : Identifier can't be null"));
        } else {
            // No query parameters are sent; the identifier is the only input and is placed into
            // the path without encoding.
            rp = new RequestTextProduct("reports/notam/station/" + identifier, null);
            final RequestTextProduct request = rp;
            rp.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                @Override
                public void onResponse(String response, Throwable error) {
                    // Only a successful response is parsed; otherwise the error is forwarded as
                    // received.
                    if (response != null && error == null) {
                        try {
                            // The outer structure is checked on the callback's thread, so a
                            // missing "notams" or "data" object is reported at once, without
                            // starting a worker thread.
                            final JSONObject jsonNOTAMStation = new JSONObject(response).getJSONObject("notams").getJSONObject("data");
                            // Captures the current thread's Looper so the parsed station is
                            // delivered back on the thread that ran this callback.
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // parseNOTAMStation returns null when the data has no
                                    // "station" object, in which case the callback receives a null
                                    // station together with a null error.
                                    final NOTAMStation station = parseNOTAMStation(jsonNOTAMStation);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A request cancelled while parsing still calls back
                                            // once, with a null station and the cancellation
                                            // error.
                                            if (!request.isCanceled()) {
                                                callback.onResponse(station, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException e) {
                            // The JSONException itself is handed to the caller as the error.
                            callback.onResponse(null, e);
                        }
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        return rp;
    }

    /**
     * Shared by all three NOTAM list requests: an unmodifiable list of stations with a null error,
     * or a null list with the error.
     */
    public interface RequestNOTAMsCallback {
        void onResponse(List<NOTAMStation> stations, Throwable error);
    }

    /**
     * Fetches NOTAM stations inside a box given by its north-west and south-east corners, using a
     * batch request whose parts are merged.
     */
    public static RequestTextProduct requestNOTAMs(LatLng nw, LatLng se, final RequestNOTAMsCallback callback) {
        RequestTextProduct rp = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMs : Callback can't be null");
        } else if (nw == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMs : North-West coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNOTAMs : North-West coordinate can't be null"));
        } else if (se == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMs : South-East coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNOTAMs : South-East coordinate can't be null"));
        } else {
            // The longitudes start as given and are changed only when the box crosses the
            // antimeridian, that is when the west edge lies east of the east edge.
            double w_lon = nw.longitude;
            double e_lon = se.longitude;

            // Clamp one side to avoid issues around the international date line
            if (nw.longitude > se.longitude) {
                // The wider side is kept: for nw 175 and se -150, the west part spans 5 degrees
                // and the east part 30, so w_lon becomes -179.999 and the query covers -179.999 to
                // -150; on a tie, such as 170 and -170, e_lon becomes 179.999 instead.
                if (Math.abs(-180 - se.longitude) > Math.abs(nw.longitude - 180)) {
                    w_lon = -179.999;
                } else {
                    e_lon = 179.999;
                }
            }

            // Latitudes are passed through as given; only the longitudes are adjusted above.
            RequestParams params = new RequestParams();
            params.put("w_lon", Double.toString(w_lon));
            params.put("e_lon", Double.toString(e_lon));
            params.put("n_lat", Double.toString(nw.latitude));
            params.put("s_lat", Double.toString(se.latitude));

            // The clamped box is sent as four string parameters, so the part of the box beyond the
            // antimeridian is not queried.
            rp = new RequestTextProduct("reports/notam/region", params);
            final RequestTextProduct request = rp;
            // Batch responses are parsed exactly as in the other list requests: each part is read
            // separately and merged into a single list.
            rp.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(List<String> response, Throwable error) {
                    if (response != null && error == null) {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<NOTAMStation> stations = new ArrayList<>();
                                // A part that fails to parse, or lacks "notams" or "data", is
                                // skipped entirely; stations from the other parts are kept.
                                for (String part : response) {
                                    try {
                                        JSONObject json = new JSONObject(part);
                                        // Unlike the single-station request, "data" here must be
                                        // an array of station objects.
                                        JSONArray jsonArray = json.getJSONObject("notams").getJSONArray("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonNOTAMStation = jsonArray.optJSONObject(i);
                                            if (jsonNOTAMStation != null) {
                                                NOTAMStation station = parseNOTAMStation(jsonNOTAMStation);
                                                // Entries without a "station" object give null from
                                                // parseNOTAMStation and are left out of the list
                                                // rather than added as null.
                                                if (station != null) {
                                                    stations.add(station);
                                                }
                                            }
                                        }

                                    } catch (JSONException ignore) {
                                    }

                                }
                                // Even with every part rejected, the caller receives an empty list
                                // and a null error unless the request was cancelled.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(stations), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        return rp;
    }

    /**
     * Fetches NOTAM stations around a point; radius is sent as given, with no range check, and its
     * units are set by the server.
     */
    public static RequestTextProduct requestNOTAMs(LatLng coordinate, int radius, final RequestNOTAMsCallback callback) {
        RequestTextProduct rp = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMs : Callback can't be null");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMs : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNOTAMs : Coordinate can't be null"));
        } else {
            // Parameters are added with add here, while the box and volcanic requests use put;
            // both are RequestParams methods.
            RequestParams params = new RequestParams();
            params.add("lat", String.valueOf(coordinate.latitude));
            params.add("lon", String.valueOf(coordinate.longitude));
            params.add("radius", String.valueOf(radius));

            // The result parsing below repeats the box request's: per-part tolerance, null
            // stations dropped, unmodifiable result, cancellation checked at delivery.
            rp = new RequestTextProduct("reports/notam/radius", params);
            final RequestTextProduct request = rp;
            rp.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(List<String> response, Throwable error) {
                    if (response != null && error == null) {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<NOTAMStation> stations = new ArrayList<>();
                                for (String part : response) {
                                    try {
                                        JSONObject json = new JSONObject(part);
                                        JSONArray jsonArray = json.getJSONObject("notams").getJSONArray("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonNOTAMStation = jsonArray.optJSONObject(i);
                                            if (jsonNOTAMStation != null) {
                                                NOTAMStation station = parseNOTAMStation(jsonNOTAMStation);
                                                if (station != null) {
                                                    stations.add(station);
                                                }
                                            }
                                        }

                                    } catch (JSONException ignore) {
                                    }

                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(stations), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        return rp;
    }

    /**
     * Fetches every NOTAM station with no filtering parameters, through the same batch-and-merge
     * path as the regional requests.
     */
    public static RequestTextProduct requestNOTAMs(final RequestNOTAMsCallback callback) {
        RequestTextProduct rp = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNOTAMs : Callback can't be null");
        } else {
            // Null is passed as the parameters because this report takes no query.
            rp = new RequestTextProduct("reports/notam/all", null);
            final RequestTextProduct request = rp;
            rp.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                @Override
                public void onResponse(List<String> response, Throwable error) {
                    if (response != null && error == null) {
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<NOTAMStation> stations = new ArrayList<>();
                                for (String part : response) {
                                    try {
                                        JSONObject json = new JSONObject(part);
                                        JSONArray jsonArray = json.getJSONObject("notams").getJSONArray("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonNOTAMStation = jsonArray.optJSONObject(i);
                                            if (jsonNOTAMStation != null) {
                                                NOTAMStation station = parseNOTAMStation(jsonNOTAMStation);
                                                if (station != null) {
                                                    stations.add(station);
                                                }
                                            }
                                        }

                                    } catch (JSONException ignore) {
                                    }

                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(stations), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        return rp;
    }

    /**
     * Builds a station from one NOTAM data entry and returns null when it has no "station" object,
     * even if NOTAMs are present.
     */
    private static NOTAMStation parseNOTAMStation(JSONObject jsonNOTAMStation) {
        NOTAMStation station = null;
        NOTAMStation.Builder builder = NOTAMStation.builder();
        // Station details come from the nested "station" object, but the NOTAM list is read from
        // the outer entry beside it.
        JSONObject jsonStation = jsonNOTAMStation.optJSONObject("station");

        if (jsonStation != null) {
            builder.name(jsonStation.optString("name", null));
            builder.identifier(jsonStation.optString("id", null));
            JSONArray coordinates = jsonStation.optJSONArray("coordinates");
            if (coordinates != null) {
                // Station coordinates are stored as [longitude, latitude], hence index 1 for
                // latitude; a missing element gives NaN.
                builder.coordinate(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
            }

            JSONArray jsonNOTAMs = jsonNOTAMStation.optJSONArray("notams");
            if (jsonNOTAMs != null) {
                List<NOTAM> notamList = new ArrayList<>();
                for (int j = 0; j < jsonNOTAMs.length(); j++) {
                    JSONObject jsonNOTAM = jsonNOTAMs.optJSONObject(j);

                    if (jsonNOTAM != null) {
                        NOTAM.Builder notamBuilder = NOTAM.builder();
                        notamBuilder.identifier(jsonNOTAM.optString("id", null));
                        notamBuilder.issuetime(jsonNOTAM.optString("issuetime", null));
                        notamBuilder.validBegin(jsonNOTAM.optString("valid_begin", null));
                        notamBuilder.rawText(jsonNOTAM.optString("raw_text", null));
                        notamBuilder.validEnd(jsonNOTAM.optString("valid_end", null));

                        notamList.add(notamBuilder.build());
                    }
                }
                // An empty list is turned into null, so callers see either null or a non-empty
                // list; a missing "notams" array also leaves the field unset.
                builder.notams(!notamList.isEmpty() ? notamList : null);
            }

            station = builder.build();
        }

        // Null only in the missing-station case; callers in this class drop or forward that null
        // as described above.
        return station;
    }

    /**
     * Receives the eruption list, which is not wrapped as unmodifiable, or a null list with the
     * error.
     */
    public interface RequestVolcanicEruptionsCallback {
        void onResponse(List<VolcanicEruption> volcanicEruptions, Throwable error);
    }

    /**
     * Fetches eruptions near a point starting from a given time, with a single request instead of
     * a batch.
     */
    public static RequestTextProduct requestVolcanicEruptions(LatLng coordinate, Date from, final RequestVolcanicEruptionsCallback callback) {
        RequestTextProduct rp = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestVolcanicEruptions : Callback can't be null");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestVolcanicEruptions : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestVolcanicEruptions : Coordinate can't be null"));
        } else if (from == null) {
            Log.e("VelocityWeatherAPI", "requestVolcanicEruptions : Time can't be null");
            callback.onResponse(null, new Throwable("requestVolcanicEruptions : Time can't be null"));
        } else {
            // The start time is sent at hour precision in UTC with a literal Z, so minutes and
            // seconds of from are dropped, not rounded.
            final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams params = new RequestParams();
            // Locale.US keeps the decimal point as a period on every device locale, and five
            // decimals limit each coordinate to about a metre.
            params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // A new SimpleDateFormat is made on every call, so no formatter is shared between
            // threads.
            params.put("from", sf.format(from));

            rp = new RequestTextProduct("reports/volcanic_eruption/point", params);
            final RequestTextProduct request = rp;
            rp.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                @Override
                public void onResponse(String response, Throwable error) {
                    if (response != null && error == null) {
                        try {
                            // The outer "volcanic_eruptions" and "data" keys are checked before
                            // any thread starts; a failure is reported right away through the
                            // catch below.
                            final JSONArray jsonArray = new JSONObject(response).getJSONObject("volcanic_eruptions").getJSONArray("data");
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final List<VolcanicEruption> eruptions = new ArrayList<VolcanicEruption>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Each element is parsed in its own try block, so one bad
                                        // entry is logged and skipped while the rest are kept.
                                        try {
                                            VolcanicEruption ve = parseVolcanicEruption(jsonArray.getJSONObject(i));
                                            eruptions.add(ve);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!request.isCanceled()) {
                                                // The mutable ArrayList built on the worker is
                                                // handed to the caller directly.
                                                callback.onResponse(eruptions, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();

                        } catch (JSONException e) {
                            // Structure errors reach the caller synchronously on the callback
                            // thread rather than through the Handler.
                            callback.onResponse(null, e);
                        }
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        return rp;
    }

    /**
     * Fetches all eruptions with no parameters; the response handling matches the point request,
     * including per-element skipping and cancellation checked at delivery.
     */
    public static RequestTextProduct requestVolcanicEruptions(final RequestVolcanicEruptionsCallback callback) {
        RequestTextProduct rp = null;
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestVolcanicEruptions : Callback can't be null");
        } else {
            // Null parameters are passed because this report takes no query.
            rp = new RequestTextProduct("reports/volcanic_eruption/all", null);
            final RequestTextProduct request = rp;
            rp.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                @Override
                public void onResponse(String response, Throwable error) {
                    if (response != null && error == null) {
                        try {
                            final JSONArray jsonArray = new JSONObject(response).getJSONObject("volcanic_eruptions").getJSONArray("data");
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final List<VolcanicEruption> eruptions = new ArrayList<VolcanicEruption>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        try {
                                            VolcanicEruption ve = parseVolcanicEruption(jsonArray.getJSONObject(i));
                                            eruptions.add(ve);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!request.isCanceled()) {
                                                callback.onResponse(eruptions, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();

                        } catch (JSONException e) {
                            callback.onResponse(null, e);
                        }
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        return rp;
    }

    // ------------- Part 6 (was VelocityWeatherAPI.6.java) ------------- //

    /*
     * Fetches weather text products (winds and temperatures aloft, US marine zones, US marine
     * forecasts, BGFS hourly and daily forecasts) and turns their JSON into model objects delivered
     * through single-method callbacks. Each public request method checks its arguments, builds a
     * RequestTextProduct from a report path and RequestParams, starts it, and returns it at once so
     * the caller can hold it while the answer is pending. When the response arrives, parsing runs on a
     * new background thread, and the result is posted back through a Handler made on the thread that
     * delivered the response. The canceled flag is checked there just before the callback runs.
     * Private parse helpers each map one JSON object into a builder and leave a field unset or null
     * when its key is missing.
     */
    /*
     * The members here are static, so callers use the request methods directly and keep the returned
     * RequestTextProduct, whose canceled state decides whether the callback gets data or a
     * cancellation Throwable.
     */

    //region Callbacks
    public interface RequestMarineForecastsCallback
    {
        /**
         * Marine forecast lists arrive wrapped by Collections.unmodifiableList, so receivers must
         * copy a list before changing it. A canceled request gives null and a Throwable instead.
         */
        void onResponse(List<MarineForecast> marineForecasts, Throwable error);
    }

    public interface RequestMarineZonesCallback
    {
        /**
         * Used by both requestUSMarineZones overloads. The zone list merges the data arrays of
         * every string in the batch response into one unmodifiable list.
         */
        void onResponse(List<MarineZone> marineZones, Throwable error);
    }

    /**
     * Interface definition
     */
    public interface RequestWindsAndTemperaturesAloftsCallback
    {
        /**
         * Called when the request is completed
         * @param windsAndTemperaturesAlofts list of each winds and temperatures aloft by zone parsed
         * @param error error object giving some informations on the error encontered
         */
        void onResponse(List<WindsAndTemperaturesAloft> windsAndTemperaturesAlofts, Throwable error);
    }
    //endregion

    //region Volcanic Eruption
    private static VolcanicEruption parseVolcanicEruption(JSONObject jsonObject)
    {
        // Every section below is optional: a missing or non-object key leaves that part of the
        // builder untouched instead of failing the whole parse.
        VolcanicEruption.Builder builder = VolcanicEruption.builder();

        JSONObject advisoryObject = jsonObject.optJSONObject("advisory");

        if (advisoryObject != null) {
            // optString with a null fallback passes null to the builder when a key is absent, so
            // the advisory fields are null rather than missing-key errors.
            builder.advisoryNumber(advisoryObject.optString("number", null));
            builder.advisorySource(advisoryObject.optString("source", null));
            builder.advisoryAviationColorCode(advisoryObject.optString("aviation_color_code", null));
            builder.advisoryRemarks(advisoryObject.optString("remarks", null));
            builder.advisoryNext(advisoryObject.optString("next", null));

            JSONObject eruptionObject = advisoryObject.optJSONObject("eruption");

            if (eruptionObject != null) {
                builder.advisoryEruptionRawText(eruptionObject.optString("raw_text", null));

                try
                {
                    // The time is parsed with DATE_FORMAT.get(); a missing time reads as "", which
                    // fails to parse. A ParseException leaves advisoryEruptionTime unset and only
                    // prints the stack trace, so the rest of the advisory still builds.
                    builder.advisoryEruptionTime(DATE_FORMAT.get().parse(eruptionObject.optString("time", "")));
                }
                catch (ParseException e) { e.printStackTrace(); }
            }
        }

        JSONObject volcanoObject = jsonObject.optJSONObject("volcano");

        if (volcanoObject != null) {
            builder.volcanoName(volcanoObject.optString("name", null));
            // optInt gives 0 when number is absent or not numeric, so a 0 here cannot be told
            // apart from a missing value.
            builder.volcanoNumber(volcanoObject.optInt("number"));
            builder.volcanoArea(volcanoObject.optString("area", null));

            JSONArray coordinatesArray = volcanoObject.optJSONArray("coordinates");

            if (coordinatesArray != null) {
                // The array holds longitude first, so index 1 feeds latitude. For example,
                // [-155.29, 19.42] becomes LatLng(19.42, -155.29). A missing element becomes NaN
                // through optDouble.
                builder.volcanoCoordinate(new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
            }

            JSONObject summitElevationObject = volcanoObject.optJSONObject("summit_elevation");

            if (summitElevationObject != null) {
                // optDouble yields NaN when value is absent, so the elevation DataValue can carry
                // NaN together with its units string.
                builder.volcanoSummitElevation(DataValue.build(summitElevationObject.optDouble("value"), summitElevationObject.optString("units", null)));
            }
        }

        JSONArray observationsArray = jsonObject.optJSONArray("observations");

        if (observationsArray != null) {
            // Observations that are not JSON objects are skipped, so this list can be shorter than
            // the JSON array.
            List<VolcanicEruption.Observation> observations = new ArrayList<>();

            for (int i = 0; i < observationsArray.length(); i++) {
                JSONObject jsonObservation = observationsArray.optJSONObject(i);

                if (jsonObservation != null) {
                    VolcanicEruption.Observation.Builder observationBuilder = VolcanicEruption.Observation.builder();

                    observationBuilder.rawText(jsonObservation.optString("raw_text", null));
                    // issueTime is kept as the raw string and is not run through DATE_FORMAT,
                    // unlike the eruption time above.
                    observationBuilder.issueTime(jsonObservation.optString("issuetime", null));

                    JSONObject geometryObject = jsonObservation.optJSONObject("geometry");

                    if (geometryObject != null) {
                        // The polygon is set whenever a geometry object exists, even if no
                        // coordinate pair could be read and the list stays empty.
                        List<LatLng> polygon = new ArrayList<>();

                        JSONArray polygonArray = geometryObject.optJSONArray("coordinates");

                        if (polygonArray != null) {
                            for (int e = 0; e < polygonArray.length(); e++) {
                                JSONArray coordinatesArray1 = polygonArray.optJSONArray(e);

                                if (coordinatesArray1 != null) {
                                    // The same longitude-first order as the volcano coordinate
                                    // applies to each vertex. Entries that are not arrays are
                                    // dropped silently by optJSONArray.
                                    polygon.add(new LatLng(coordinatesArray1.optDouble(1), coordinatesArray1.optDouble(0)));
                                }
                            }
                        }

                        observationBuilder.polygon(polygon);
                    }

                    observations.add(observationBuilder.build());
                }
            }

            // An array that yields no usable observation sets observations to null instead of an
            // empty list, so readers can test for null alone.
            builder.observations(!observations.isEmpty() ? observations : null);
        }

        JSONArray forecastsArray = jsonObject.optJSONArray("forecasts");

        if (forecastsArray != null)
        {
            List<VolcanicEruption.Forecast> forecasts = new ArrayList<>();

            for (int i = 0; i < forecastsArray.length(); i++)
            {
                JSONObject jsonForecast = forecastsArray.optJSONObject(i);

                if (jsonForecast != null)
                {
                    VolcanicEruption.Forecast.Builder forecastBuilder = VolcanicEruption.Forecast.builder();

                    forecastBuilder.rawText(jsonForecast.optString("raw_text", null));
                    // validTime stays a raw string, matching issueTime on observations.
                    forecastBuilder.validTime(jsonForecast.optString("valid_time", null));

                    JSONObject geometryObject = jsonForecast.optJSONObject("geometry");

                    if (geometryObject != null) {
                        List<LatLng> polygon = new ArrayList<>();

                        JSONArray polygonArray = geometryObject.optJSONArray("coordinates");

                        if (polygonArray != null) {
                            for (int e = 0; e < polygonArray.length(); e++) {
                                try {
                                    // getJSONArray throws for an entry that is not an array. The
                                    // catch prints the trace and skips only that vertex, so the
                                    // polygon keeps the remaining points in order.
                                    JSONArray coordinatesArray = polygonArray.getJSONArray(e);
                                    polygon.add(new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
                                } catch (JSONException ex) { ex.printStackTrace(); }
                            }
                        }

                        forecastBuilder.polygon(polygon);
                    }

                    forecasts.add(forecastBuilder.build());
                }
            }

            // As with observations, an empty forecast list becomes null.
            builder.forecasts(!forecasts.isEmpty() ? forecasts : null);
        }

        return builder.build();
    }
    //endregion

    //region Winds & Temperatures Alofts
    public static RequestTextProduct requestWindsAndTemperaturesAlofts(final RequestWindsAndTemperaturesAloftsCallback callback)
    {
        // Without a callback no result could be delivered, so nothing is requested and null is
        // returned instead of a RequestTextProduct.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestWindsAndTemperaturesAlofts : Callback can't be null");
            return null;
        }

        // This path is sent with null params, while the marine requests below pass an empty
        // RequestParams.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/winds_and_temperatures_aloft/all", null);

        // requestBatchProduct answers with a list of JSON strings. Each one is parsed on its own
        // below and their entries are merged.
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                // Both conditions must hold: a non-null list with no Throwable. Any other
                // combination is forwarded unchanged in the else branch.
                if (data != null && throwable == null)
                {
                    // new Handler() binds to the Looper of the thread running this onResponse, so
                    // the later post returns the result to that same thread. That thread must have
                    // a Looper or the constructor throws.
                    final Handler handler = new Handler();

                    // Parsing a whole batch can take a while, so it runs on its own thread to keep
                    // the responding thread free.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A single list gathers entries from every string in the batch, in
                            // batch order and then in array order.
                            final List<WindsAndTemperaturesAloft> windsAndTemperaturesAlofts = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // getJSONObject and getJSONArray throw when
                                    // winds_and_temperatures_aloft or its data array is missing.
                                    // The catch below then skips that string, and entries already
                                    // added from earlier strings are kept.
                                    JSONArray dataArray = jsonObject.getJSONObject("winds_and_temperatures_aloft").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        // Array elements that are not objects come back as null
                                        // from optJSONObject and are skipped.
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                        {
                                            WindsAndTemperaturesAloft windsAndTemperaturesAloft = parseWindsAndTemperaturesAloft(dataObject);

                                            if (windsAndTemperaturesAloft != null)
                                                windsAndTemperaturesAlofts.add(windsAndTemperaturesAloft);
                                        }
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            // Delivery goes through the handler so the callback never runs on the
                            // parsing thread.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Cancellation is checked at delivery time, so a cancel made
                                    // while parsing was running still replaces the parsed list
                                    // with a null list and a cancellation Throwable.
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(windsAndTemperaturesAlofts), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    // The Throwable from the text request is passed as is. If the request gave
                    // neither data nor an error, the callback gets null for both.
                    callback.onResponse(null, throwable);
                }
            }
        });
        // The request object returns before any response arrives. The callback always runs later,
        // on the handler thread.
        return textProduct;
    }

    /**
     * Parse the json wich contain winds and temperatures aloft datas
     * @param jsonObject json object containing the winds and temperatures aloft informations
     * @return The winds and temperatures aloft Object built out of parsed json data
     */
    private static WindsAndTemperaturesAloft parseWindsAndTemperaturesAloft(JSONObject jsonObject)
    {
        // Zone and forecasts are each optional. An object with neither still builds a
        // WindsAndTemperaturesAloft with those fields unset.
        WindsAndTemperaturesAloft.Builder builder = WindsAndTemperaturesAloft.builder();

        JSONObject zoneObject = jsonObject.optJSONObject("zone");

        if (zoneObject != null)
            builder.zoneId(zoneObject.optString("id", null));

        JSONArray forecastsArray = jsonObject.optJSONArray("forecasts");

        if (forecastsArray != null)
        {
            List<WindsAndTemperaturesAloft.Forecast> forecasts = new ArrayList<>();

            for (int i = 0; i < forecastsArray.length(); i++)
            {
                JSONObject jsonForecast = forecastsArray.optJSONObject(i);

                if (jsonForecast != null)
                {
                    WindsAndTemperaturesAloft.Forecast.Builder forecastBuilder = WindsAndTemperaturesAloft.Forecast.builder();
                    // issueTime and rawText stay raw strings. Only the validity bounds below are
                    // parsed into dates.
                    forecastBuilder.issueTime(jsonForecast.optString("issuetime", null));
                    forecastBuilder.rawText(jsonForecast.optString("raw_text", null));

                    // Each bound is parsed separately with DATE_FORMAT.get(), so a bad or missing
                    // valid_begin (read as "") leaves only validBegin unset and validEnd can still
                    // parse.
                    try
                    { forecastBuilder.validBegin(DATE_FORMAT.get().parse(jsonForecast.optString("valid_begin", ""))); }
                    catch (ParseException e) { e.printStackTrace(); }

                    try
                    { forecastBuilder.validEnd(DATE_FORMAT.get().parse(jsonForecast.optString("valid_end", ""))); }
                    catch (ParseException e) { e.printStackTrace(); }

                    forecasts.add(forecastBuilder.build());
                }
            }

            // Unlike the volcanic parser, an empty forecasts list is stored as is rather than
            // turned into null.
            builder.forecasts(forecasts);
        }

        return builder.build();
    }
    //endregion

    //region Marine Forecast
    //region US Marine Zones
    public static RequestTextProduct requestUSMarineZones(final RequestMarineZonesCallback callback)
    {
        // A null callback ends the call with null and no request, the same rule as every request
        // method here.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineZones : Callback can't be null");
            return null;
        }

        // Fetches every US marine zone in one batch request, with no query parameters.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/zones/all", new RequestParams());
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineZone> marineZones = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // The zones sit under marineforecast_zones.data. A string
                                    // missing either key is skipped whole by the catch below.
                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecast_zones").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        // parseMarineZone's result is added without a null check,
                                        // unlike the aloft loop, so the list holds exactly one
                                        // entry for each object element.
                                        if (dataObject != null)
                                            marineZones.add(parseMarineZone(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A zone list that is empty after parsing still counts as
                                    // success, with a null error.
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineZones), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }

    /**
     * Narrows the zone request to one region by putting its id into the URL path instead of into
     * the parameters.
     */
    public static RequestTextProduct requestUSMarineZones(String nwsRegionId, final RequestMarineZonesCallback callback)
    {
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineZones : Callback can't be null");
            return null;
        }
        // A missing region id is reported through the callback before this method returns, so the
        // callback runs before the caller receives the null result.
        if (nwsRegionId == null)
        {
            String errorMessage = "requestUSMarineZones : nwsOfficeId can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        // The parameters stay empty because the region id is carried by the path alone.
        final RequestParams params = new RequestParams();

        // The id is appended as the last path segment after zones/id/, so any characters in it go
        // into the path as given.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/zones/id/" + nwsRegionId, params);
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineZone> marineZones = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // The response uses the same marineforecast_zones.data layout
                                    // as the all-zones request, so the parsing loop is the same.
                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecast_zones").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                            marineZones.add(parseMarineZone(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineZones), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }
    //endregion

    //region US Marine Forecasts
    public static RequestTextProduct requestUSMarineForecasts(final RequestMarineForecastsCallback callback)
    {
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineForecasts : Callback can't be null");
            return null;
        }

        // Fetches every US marine forecast in one batch request, with an empty parameter set.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/all", new RequestParams());
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineForecast> marineForecasts = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // Forecast responses sit under marineforecasts.data. Missing
                                    // keys skip that string without failing the batch.
                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecasts").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                            marineForecasts.add(parseMarineForecast(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineForecasts), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }

    /**
     * Fetches the marine forecasts that cover one point, with the same response layout as the
     * all-forecasts request.
     */
    public static RequestTextProduct requestUSMarineForecasts(LatLng location, final RequestMarineForecastsCallback callback)
    {
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineForecasts : Callback can't be null");
            return null;
        }
        // A null location is reported through the callback at once, and no request is made.
        if (location == null)
        {
            String errorMessage = "requestUSMarineForecasts : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        final RequestParams params = new RequestParams();
        // Double.toString keeps full precision and always writes a dot, so 29.95 is sent as 29.95.
        // The BGFS requests round to five decimals instead.
        params.put("lat", Double.toString(location.latitude));
        params.put("lon", Double.toString(location.longitude));

        // The point endpoint still answers through requestBatchProduct, so results from several
        // strings are merged as in the other marine requests.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/point", params);
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineForecast> marineForecasts = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecasts").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                            marineForecasts.add(parseMarineForecast(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineForecasts), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }
    //endregion
    //endregion

    //region BGFS Hourly
    /**
     * Request the hourly forecasts for the specified location starting from now
     * @param coordinate the coordinate of the location
     * @param hours the number of hours to request
     * @param callback the callback called when the async request is performed
     */
    public static RequestTextProduct requestBGFSHourly(LatLng coordinate, int hours, final RequestHourlySetCallback callback)
    {
        // Passes a null start date, so the four-argument overload sends no utc parameter and the
        // request starts from the time the server chooses.
        return requestBGFSHourly(coordinate, null, hours, callback);
    }

    /**
     * Request the forecast of a specific hour
     * @param coordinate the coordinate of the location
     * @param startDate the date to request
     * @param callback the callback called when the async request is performed
     */
    public static RequestTextProduct requestBGFSHourly(LatLng coordinate, final Date startDate, final RequestHourlyCallback callback)
    {
        // This overload needs all three arguments. A null callback returns null quietly, while a
        // null coordinate or date is reported through the callback.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBGFSHourly : Callback can't be null");
            return null;
        }
        if (coordinate == null)
        {
            String errorMessage = "requestBGFSHourly : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }
        // startDate is required here because it picks the single hour. The multi-hour overload
        // treats it as optional.
        if (startDate == null)
        {
            String errorMessage = "requestBGFSHourly : Time can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        // A new formatter is made for each call and used only within it. The pattern keeps whole
        // hours only.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        // Formatting in UTC means a moment at 14:37:59 UTC is sent ending in T14Z, whatever the
        // device time zone is. Minutes and seconds are dropped.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final RequestParams params = new RequestParams();
        // Five decimals with Locale.US always gives a dot separator: a longitude of -87.6298123 is
        // sent as -87.62981, even on devices whose locale uses a comma.
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        params.put("utc", sdf.format(startDate));

        final RequestTextProduct textProduct = new RequestTextProduct("reports/bgfs/hourly.json", params);
        // requestProduct answers with a single JSON string, unlike the batch requests used for
        // marine and aloft data.
        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback()
        {
            @Override
            public void onResponse(final String jsonStringData, Throwable throwable)
            {
                if (throwable == null && jsonStringData != null)
                {
                    try
                    {
                        // The outer JSON is checked on the responding thread before any thread
                        // starts. If bgfs_hourly or its data object is missing, the catch below
                        // reports the JSONException right away, without the handler.
                        final JSONObject data = new JSONObject(jsonStringData).getJSONObject("bgfs_hourly").getJSONObject("data");

                        final Handler handler = new Handler();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Only the conversion into HourlyForecast runs on the background
                                // thread. The object was already extracted above.
                                final HourlyForecast hourlyForecast = parseHourlyForecast(data);

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The same cancellation check as the batch requests: a
                                        // canceled request gives a null forecast and a Throwable,
                                        // even if parsing succeeded.
                                        if (!textProduct.isCanceled())
                                            callback.onResponse(hourlyForecast, null);
                                        else
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                    }
                                });
                            }
                        }).start();
                    }
                    catch (JSONException e) { callback.onResponse(null, e); }
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }

    /**
     * Request the hourly forecasts for the specified location starting on the specified date
     * @param coordinate the coordinate of the location
     * @param startDate Start date for the weather data, if null no start date is sent with the request.
     * @param numberOfHours Number of hours for which forecast data will be provided.
     * @param callback the callback called when the async request is performed
     */
    public static RequestTextProduct requestBGFSHourly(LatLng coordinate, Date startDate, int numberOfHours, final RequestHourlySetCallback callback)
    {
        // Here startDate may be null, but the coordinate and callback are still required.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBGFSHourly : Callback can't be null");
            return null;
        }
        if (coordinate == null)
        {
            String errorMessage = "requestBGFSHourly : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // numberOfHours is sent as given, with no range check, so zero or negative counts reach
        // the server unchanged.
        params.put("hours", numberOfHours);
        // utc is added only when a start date is given, which is how the shorter overload gets a
        // request that starts from now.
        if (startDate != null)
            params.put("utc", sdf.format(startDate));

        final RequestTextProduct textProduct = new RequestTextProduct("reports/bgfs/hourly.json", params);
        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback()
        {
            @Override
            public void onResponse(final String jsonStringData, Throwable throwable)
            {
                if (throwable == null && jsonStringData != null)
                {
                    try
                    {
                        // In this form data is an array with one object per hour. The single-hour
                        // overload reads data as an object instead.
                        final JSONArray data = new JSONObject(jsonStringData).getJSONObject("bgfs_hourly").getJSONArray("data");

                        final Handler handler = new Handler();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final List<HourlyForecast> forecasts = new ArrayList<>();

                                for (int i = 0; i < data.length(); i++)
                                {
                                    try
                                    {
                                        // getJSONObject throws for a non-object element. Each
                                        // element has its own try, so a bad element skips only
                                        // itself and the other hours are kept.
                                        JSONObject json_hourly = data.getJSONObject(i);
                                        final HourlyForecast hourlyForecast = parseHourlyForecast(json_hourly);

                                        forecasts.add(hourlyForecast);
                                    }
                                    catch (JSONException ignored) {}
                                }

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The list is handed over without an unmodifiable wrapper,
                                        // unlike the marine and aloft results.
                                        if (!textProduct.isCanceled())
                                            callback.onResponse(forecasts, null);
                                        else
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                    }
                                });
                            }
                        }).start();
                    }
                    catch (JSONException e) { callback.onResponse(null, e); }
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }
    //endregion

    //region BGFS Basic
    public static RequestTextProduct requestBGFSBasic(LatLng coordinate, int days, RequestDailySetCallback callback)
    {
        // Passes null for the date and for the fourth argument, so the days count alone shapes the
        // request.
        return requestBGFSBasic(coordinate, null, days, null, callback);
    }

    public static RequestTextProduct requestBGFSBasic(LatLng coordinate, Date date, RequestDailyCallback callback)
    {
        // Passes null for the third argument and keeps the date, so one day's forecast is
        // requested through the four-argument overload.
        return requestBGFSBasic(coordinate, date, null, callback);
    }
    //endregion


    // ------------- Part 7 (was VelocityWeatherAPI.7.java) ------------- //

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
    /*
     * A class used to factorize static methods for Velocity Weather SDK
     */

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
        // Null if the callback or coordinate check fails.
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e(TAG, "requestNDFDBasic : Callback can't be null");
        } else if (coordinate == null) {
            Log.e(TAG, "requestNDFDBasic : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNDFDBasic : Coordinate can't be null"));
        } else {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_BASIC, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            RequestParams requestParams = new RequestParams();
            requestParams.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            requestParams.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // Leaves utc out when no date is given, as the three-argument overload relies on.
            if (date != null)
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

    // ------------- Part 8 (was VelocityWeatherAPI.8.java) ------------- //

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
    // @SuppressWarnings("unused")

    /**
     * Day-only pattern for the "utc" query parameter; each request method pairs it with a UTC time
     * zone so the server gets the UTC calendar day, not the device's local day.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd";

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
                // Parsing runs only when a body arrived without an error; otherwise the error is
                // passed to the callback.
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
                } else {
                    callback.onResponse(null, throwable);
                }
            }
        });
        return request;
    }


    // ------------- Part 9 (was VelocityWeatherAPI.9.java) ------------- //

    /*
     * Turns weather-report requests into asynchronous calls with typed results. Each public method
     * checks its arguments, encodes them as RequestParams, opens a RequestTextProduct on a report path
     * and registers a callback on it. When the raw JSON text arrives, either as one string or as a
     * batch of string parts, the method unwraps the outer object and parses the items on a new worker
     * thread. It then posts the finished result back through a Handler bound to the thread that
     * received the response. The private parse helpers are shared by the alert and buoy requests, and
     * every delivery checks the request's cancel flag first, so a canceled request still calls back,
     * with a null result and a cancellation Throwable.
     */
    /*
     * Holds no state: every member is static, and each call creates and returns its own
     * RequestTextProduct, which the caller keeps in order to cancel it.
     */

    /**
     * Receives either a list of alerts with a null error, or a null list with the error that
     * stopped the request, whether it came from argument checks, JSON parsing, transport or
     * cancellation.
     */
    public interface RequestAlertsCallback {
        void onResponse(List<Alert> alerts, Throwable error);
    }

    /** Request Poly Alerts in rectangular region, defined by 2 opposite corners
     * @param nw_coordinate North-West (top left) Corner Geographical Coordinate
     * @param se_coordinate South-East (bottom right) Corner Geographical Coordinate
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestPolyAlerts(LatLng nw_coordinate, LatLng se_coordinate,
                                                       final RequestPolyAlertsCallback callback) {
        // A null callback cannot be told of anything, so this is the one failure that only logs
        // and returns null; every later check reports through the callback and then also returns
        // null.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestPolyAlerts : Callback can't be null");
            return null;
        }

        if (nw_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestPolyAlerts : North-West coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestPolyAlerts : North-West coordinate can't be null"));

            return null;
        }

        if (se_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestPolyAlerts : South-East coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestPolyAlerts : South-East coordinate can't be null"));

            return null;
        }

        // The longitudes start as the two corners' own values and change only when the box wraps
        // past 180 degrees.
        double west_lng = nw_coordinate.longitude;
        double east_lng = se_coordinate.longitude;

        // Region crosses the antimeridian: clamp the side closer to it
        if (nw_coordinate.longitude > se_coordinate.longitude) {
            // up_lng is the width east of the antimeridian (from -180 to the east edge) and
            // down_lng the width west of it (from the west edge to 180); the wider part is kept
            // and the other is dropped. For example, nw 170 and se -150 give up 30 and down 10, so
            // the query runs -179.999..-150; nw 150 and se -175 give up 5 and down 30, so it runs
            // 150..179.999. On a tie, the west part is kept.
            double up_lng = Math.abs(-180f - se_coordinate.longitude);
            double down_lng = Math.abs(nw_coordinate.longitude - 180f);

            if (up_lng > down_lng)
                west_lng = -179.999;
            else
                east_lng = 179.999;
        }

        // The bounds go out through Double.toString, so they keep full precision, unlike the
        // five-decimal point requests below.
        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lng));
        params.put("e_lon", Double.toString(east_lng));
        params.put("n_lat", Double.toString(nw_coordinate.latitude));
        params.put("s_lat", Double.toString(se_coordinate.latitude));

        final RequestTextProduct request =
                new RequestTextProduct("reports/alert/poly/region.json", params);

        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {
                    // The alert and data levels are unwrapped here on the response thread, so a
                    // malformed envelope reaches the callback as a JSONException at once; only the
                    // per-item work moves to the worker thread.
                    final JSONObject rootObject = new JSONObject(response);
                    final JSONObject alertObject = rootObject.getJSONObject("alert");
                    final JSONArray jsonArray = alertObject.getJSONArray("data");

                    // new Handler() attaches to the Looper of the thread running this callback, so
                    // the parsed list is delivered back on that thread, not on the worker.
                    final Handler handler = new Handler();
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Filled only by the worker thread before it posts; the posted
                                    // Runnable reads it afterwards.
                                    final List<PolyAlert> data = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        try {
                                            // An item that throws JSONException is skipped and the
                                            // loop goes on with the next one, so one bad alert
                                            // never drops the whole list.
                                            PolyAlert alert = parsePolyAlert(jsonArray.getJSONObject(i));
                                            if (alert != null)
                                                data.add(alert);
                                        } catch (JSONException jsonException){
                                            /* it was not possible to parse the poly alert */
                                        }
                                    }

                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Parsing finishes even after cancellation; only the
                                                    // delivery checks the flag, and a canceled request
                                                    // receives a null list with a cancellation Throwable
                                                    // instead of the data.
                                                    if (!request.isCanceled())
                                                        callback.onResponse(Collections.unmodifiableList(data), null);
                                                    else
                                                        callback.onResponse(null,
                                                        new Throwable("The request was canceled"));
                                                }
                                            }
                                    );
                                }
                            }
                    ).start();

                } catch (JSONException exception){
                    // Reached when the root lacks an alert object or that object lacks a data
                    // array; no worker thread is started in this case.
                    callback.onResponse(null, exception);
                }
            }
        });

        // Returned before any response arrives, so the caller can cancel while the network call or
        // the parsing is still running.
        return request;
    }

    /**
     * Builds one PolyAlert from an item of the alert data array, reading code, text, type,
     * valid_end and the geometry coordinate list; it runs on the worker thread of
     * requestPolyAlerts.
     */
    private static PolyAlert parsePolyAlert(JSONObject object){
        PolyAlert alert = null;
        String code = object.optString("code");
        if (code == null)
            return alert;

        // The builder is seeded with the color that Resources.alertColors maps to this alert's
        // code.
        PolyAlert.Builder builder = PolyAlert.builder(Resources.alertColors.get(code).intValue());

        builder.code(object.optString("code"));
        builder.text(object.optString("text"));
        builder.type(object.optString("type"));

        // valid_end is parsed with the shared dateFormat; on a ParseException the stack trace is
        // printed and the alert is still built, only without an end time.
        try {
            builder.validEnd(dateFormat.get().parse(
                    object.optString("valid_end")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject geometry = object.optJSONObject("geometry");
        if (geometry != null){
            JSONArray coordinates = geometry.optJSONArray("coordinates");

            if (coordinates != null){
                List<LatLng> points = new ArrayList<>();

                // Each coordinate entry is a two-number array in longitude, latitude order, so
                // index 1 becomes the LatLng latitude and index 0 its longitude: [-97.5, 35.2]
                // becomes LatLng(35.2, -97.5). Entries that are not arrays are skipped, and a
                // missing number comes back from optDouble as NaN.
                for(int i = 0; i < coordinates.length(); i++){
                    JSONArray array = coordinates.optJSONArray(i);

                    if (array != null) {
                        points.add(new LatLng(
                                array.optDouble(1),
                                array.optDouble(0)));
                    }
                }

                // points is called only when geometry.coordinates exists; without geometry the
                // alert is built with no points set.
                builder.points(points);
            }
        }

        alert = builder.build();

        return alert;
    }

     /** Request Alerts in a point for all poly data
     * @param coordinate The Geographical Coordinate
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestAlerts(LatLng coordinate,
                                                   final RequestAlertsCallback callback) {
        // Uses the all-poly alias, so the point is queried for every poly alert type at once.
        return requestAlerts("all-poly", coordinate, callback);
    }

    /** Request Alerts in a point for a poly data. Must be an alert alias
     * @param type A String which specify the Alert Alias
     * @param coordinate The Geographical Coordinate
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestAlerts(String type, LatLng coordinate,
                                                   final RequestAlertsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestAlerts : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestAlerts : Coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestAlerts : Coordinate can't be null"));
            return null;
        }

        // The checks run in this order, so a call missing both coordinate and type reports only
        // the coordinate error.
        if (type == null) {
            Log.e("VelocityWeatherAPI", "requestAlerts : Type can't be null");
            callback.onResponse(null,
                    new Throwable("requestAlerts : Type can't be null"));
            return null;
        }

        RequestParams params = new RequestParams();
        // Locale.US forces a dot as the decimal separator whatever the device locale, and %.5f
        // rounds to five decimals: 35.123456 becomes 35.12346.
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        // The type is put into the path as given, forming reports/alert/<type>/point.json.
        final RequestTextProduct request =
                new RequestTextProduct("reports/alert/" + type + "/point.json", params);

        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {
                // A transport failure or missing response is forwarded with a null list; the error
                // passed on may itself be null when only the response is absent.
                if (error != null || response == null){
                    callback.onResponse(null, error);
                    return;
                }

                try {
                    JSONObject rootObject = new JSONObject(response);
                    JSONObject alertObject = rootObject.getJSONObject("alert");
                    final JSONArray jsonArray = alertObject.getJSONArray("data");

                    final Handler handler = new Handler();
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // parseAlerts throws nothing, so the worker always reaches the
                                    // post below.
                                    final List<Alert> data = parseAlerts(jsonArray);

                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!request.isCanceled())
                                                        callback.onResponse(Collections.unmodifiableList(data), null);
                                                    else
                                                        callback.onResponse(null,
                                                                new Throwable("The request was canceled"));
                                                }
                                            }
                                    );
                                }
                            }
                    ).start();

                } catch (JSONException exception){
                    // Covers a body that is not JSON or lacks the alert.data array; no worker
                    // thread is started in this case.
                    callback.onResponse(null, exception);
                }
            }
        });

        return request;
    }

    /**
     * Converts each object in the array into an Alert. Entries that are not JSON objects are
     * skipped, and each field missing from an object reaches the builder as null because every
     * optString uses a null fallback. valid_end stays a raw string here, unlike the parsed Date in
     * parsePolyAlert.
     */
    private static List<Alert> parseAlerts(JSONArray array){
        List<Alert> data = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;

            Alert.Builder builder = Alert.builder();

            builder.text(object.optString("text", null));
            builder.validEnd(object.optString("valid_end", null));
            builder.type(object.optString("type", null));
            builder.code(object.optString("code", null));

            data.add(builder.build());
        }

        return data;
    }

    /**
     * Receives the merged list of buoys, or a null list with the error that stopped the request.
     */
    public interface RequestBuoysCallback {
        void onResponse(List<Buoy> reports, Throwable error);
    }

    /** Request all Buoys in rectangular region, defined by 2 opposite corners
     * @param nw_coordinate North-West (top left) Corner Geographical Coordinate
     * @param se_coordinate South-East (bottom right) Corner Geographical Coordinate
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestBuoys(LatLng nw_coordinate, LatLng se_coordinate,
                                                  final RequestBuoysCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBuoys : Callback can't be null");
            return null;
        }

        if (nw_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestBuoys : North-West coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestBuoys : North-West coordinate can't be null"));

            return null;
        }

        if (se_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestBuoys : South-East coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestBuoys : South-East coordinate can't be null"));

            return null;
        }

        // The longitude handling matches requestPolyAlerts, including the clamp for a box that
        // wraps past 180 degrees.
        double west_lng = nw_coordinate.longitude;
        double east_lng = se_coordinate.longitude;

        // Region crosses the antimeridian: clamp the side closer to it
        if (nw_coordinate.longitude > se_coordinate.longitude) {
            double up_lng = Math.abs(-180f - se_coordinate.longitude);
            double down_lng = Math.abs(nw_coordinate.longitude - 180f);

            if (up_lng > down_lng)
                west_lng = -179.999;
            else
                east_lng = 179.999;
        }

        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lng));
        params.put("e_lon", Double.toString(east_lng));
        params.put("n_lat", Double.toString(nw_coordinate.latitude));
        params.put("s_lat", Double.toString(se_coordinate.latitude));

        final RequestTextProduct request =
                new RequestTextProduct("reports/buoy/region", params);

        // requestBatchProduct hands back the answer as a list of text parts; each part is a full
        // JSON document with its own buoys.data array, and all parts are merged into one list.
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                // Transport errors and a missing batch go straight to the callback; there is no
                // envelope to check here, because each part is unwrapped separately on the worker.
                if (response == null || error != null){
                    callback.onResponse(null, error);
                    return;
                }

                final List<String> jsonArray = response;

                // The Handler binds to the Looper of the thread delivering the batch, so the
                // merged list is posted back there.
                final Handler handler = new Handler();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                List<Buoy> data = new ArrayList<>();

                                for (String responsePart : jsonArray) {
                                    try {
                                        // A part that fails to parse, or that lacks buoys or data,
                                        // is skipped and its buoys are lost, but the other parts
                                        // still contribute.
                                        JSONObject rootObject = new JSONObject(responsePart);

                                        JSONObject buoysObject = rootObject.getJSONObject("buoys");
                                        JSONArray array = buoysObject.getJSONArray("data");

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.optJSONObject(i);
                                            if (object == null)
                                                continue;

                                            // parseBuoy returns null for entries without a station
                                            // id or coordinates, and those entries are left out.
                                            Buoy buoy = parseBuoy(object);
                                            if (buoy != null)
                                                data.add(buoy);
                                        }
                                    } catch (JSONException exception){
                                        /* it was not possible to get the information */
                                    }
                                }

                                // Copied into a final local so that the posted Runnable can
                                // capture it.
                                final List<Buoy> buoys = data;
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // As in the other requests, the parsed list is
                                                // discarded on cancellation and a cancellation
                                                // Throwable is sent instead.
                                                if (!request.isCanceled())
                                                    callback.onResponse(Collections.unmodifiableList(buoys), null);
                                                else
                                                    callback.onResponse(null,
                                                            new Throwable("The request was canceled"));
                                            }
                                        }
                                );
                            }
                        }
                ).start();
            }
        });

        return request;
    }

    /**
     * Receives one buoy, or null with the error; the buoy can also be null with a null error when
     * the station data is incomplete.
     */
    public interface RequestBuoyCallback {
        void onResponse(Buoy report, Throwable error);
    }

    /** Request Buoy
     * @param stationId The identifier of the buoy station
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestBuoy(String stationId,
                                                 final RequestBuoyCallback callback) {

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBuoy : Callback can't be null");
            return null;
        }

        // An empty id is rejected as well as null, since it would produce a path with no station
        // segment.
        if (stationId == null || stationId.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestBuoy : stationId == null || stationId.isEmpty()");
            callback.onResponse(null,
                    new Throwable("requestBuoy : stationId == null || stationId.isEmpty()"));

            return null;
        }

        RequestParams params = new RequestParams();

        // The station id is put into the path as given through String.format, and the request
        // carries no query parameters.
        final RequestTextProduct request =
                new RequestTextProduct(String.format("reports/buoy/station/%s.json", stationId), params);

        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {
                if (response == null || error != null){
                    callback.onResponse(null, error);
                    return;
                }

                try {
                    JSONObject rootObject = new JSONObject(response);
                    JSONObject buoysObject = rootObject.getJSONObject("buoys");
                    // For a single station, data is one object rather than an array, so it goes
                    // straight to parseBuoy.
                    final JSONObject dataObject = buoysObject.getJSONObject("data");

                    final Handler handler = new Handler();
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // parseBuoy returns null when the station block lacks an id or
                                    // coordinates; the callback then receives a null buoy together
                                    // with a null error.
                                    final Buoy buoy = parseBuoy(dataObject);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!request.isCanceled())
                                                callback.onResponse(buoy, null);
                                            else
                                                callback.onResponse(null,
                                                        new Throwable("The request was canceled"));
                                        }
                                    });
                                }
                            }
                    ).start();

                } catch (JSONException exception){
                    // Covers a body that is not JSON or lacks buoys.data; no worker thread is
                    // started in this case.
                    callback.onResponse(null, exception);
                }
            }
        });

        return request;
    }

    /** Request All Buoys
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestBuoys(final RequestBuoysCallback callback) {

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBuoys : Callback can't be null");
            return null;
        }

        RequestParams params = new RequestParams();

        // No bounds are sent; apart from the path, the batch handling below is the same as in the
        // region request.
        final RequestTextProduct request =
                new RequestTextProduct("reports/buoy/all", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null){
                    callback.onResponse(null, error);
                    return;
                }

                final List<String> jsonArray = response;

                final Handler handler = new Handler();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                List<Buoy> data = new ArrayList<>();

                                // Each part is parsed on its own; a failing part is skipped while
                                // the others still add their buoys.
                                for (String responsePart : jsonArray) {
                                    try {
                                        JSONObject rootObject = new JSONObject(responsePart);

                                        JSONObject buoysObject =
                                                rootObject.getJSONObject("buoys");

                                        JSONArray array = buoysObject.getJSONArray("data");

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.optJSONObject(i);
                                            if (object == null)
                                                continue;

                                            Buoy buoy = parseBuoy(object);
                                            if (buoy != null)
                                                data.add(buoy);
                                        }
                                    } catch (JSONException exception){
                                        /* it was not possible to get the information */
                                    }
                                }

                                final List<Buoy> buoys = data;
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!request.isCanceled())
                                                    callback.onResponse(Collections.unmodifiableList(buoys), null);
                                                else
                                                    callback.onResponse(null,
                                                            new Throwable("The request was canceled"));

                                            }
                                        }
                                );
                            }
                        }
                ).start();
            }
        });

        return request;
    }

    /**
     * Builds a Buoy only when the item has a station object with both a coordinates array and an
     * id, and returns null otherwise. The measurement groups are read from the item's top level,
     * not from station, and each group is applied only when its object is present.
     */
    private static Buoy parseBuoy(JSONObject object){
        Buoy buoy = null;

        JSONObject stationObject = object.optJSONObject("station");
        if (stationObject != null){
            JSONArray coordinates = stationObject.optJSONArray("coordinates");
            String id = stationObject.optString("id", null);

            if (coordinates != null && id != null) {
                // The station coordinates are in longitude, latitude order, so index 1 is passed
                // as the latitude; a missing index yields NaN from optDouble.
                Buoy.Builder builder = Buoy.builder(
                        new LatLng(coordinates.optDouble(1),
                                    coordinates.optDouble(0)),
                                    id);

                builder.name(stationObject.optString("name", null));

                // Elevation sits inside the station object, unlike the readings that follow.
                JSONObject elevationObject = stationObject.optJSONObject("elev");
                if (elevationObject != null) {
                    builder.elevation(DataValue.build(
                            elevationObject.optDouble("value"),
                            elevationObject.optString("units", null)));
                }

                // The four temperature values share the group's single units string; any of value,
                // dew_point, heat_index or wind_chill that is missing reaches DataValue.build as
                // NaN.
                JSONObject temperatureObject = object.optJSONObject("temperature");
                if (temperatureObject != null) {
                    builder.temperature(DataValue.build(
                            temperatureObject.optDouble("value"),
                            temperatureObject.optString("units", null)));

                    builder.dewPoint(DataValue.build(
                            temperatureObject.optDouble("dew_point"),
                            temperatureObject.optString("units", null)));

                    builder.heatIndex(DataValue.build(
                            temperatureObject.optDouble("heat_index"),
                            temperatureObject.optString("units", null)));

                    builder.windChill(DataValue.build(
                            temperatureObject.optDouble("wind_chill"),
                            temperatureObject.optString("units", null)));
                }

                JSONObject pressureObject = object.optJSONObject("pressure");
                if (pressureObject != null) {
                    builder.pressure(DataValue.build(
                            pressureObject.optDouble("value"),
                            pressureObject.optString("units", null)));
                }

                // The wind group has one units field for speeds and a separate dir_units field for
                // direction.
                JSONObject windObject = object.optJSONObject("wind");
                if (windObject != null) {
                    builder.windSpeed(DataValue.build(
                            windObject.optDouble("speed"),
                            windObject.optString("speed_units", null)));

                    builder.windDirection(DataValue.build(
                            windObject.optDouble("dir"),
                            windObject.optString("dir_units", null)));

                    // The gust reuses speed_units, since the group has no units field of its own
                    // for gusts.
                    builder.windGust(DataValue.build(
                            windObject.optDouble("gust"),
                            windObject.optString("speed_units", null)));
                }

                JSONObject waveObject = object.optJSONObject("wave");
                if (waveObject != null) {
                    builder.waveHeight(DataValue.build(
                            waveObject.optDouble("height"),
                            waveObject.optString("units", null)));

                    // The dominant period is a nested object with its own units, read only when it
                    // is present.
                    JSONObject domPeriodObject = waveObject.optJSONObject("dom_period");
                    if (domPeriodObject != null) {
                        builder.waveDomPeriod(DataValue.build(
                                domPeriodObject.optDouble("value"),
                                domPeriodObject.optString("units", null)));
                    }
                }

                JSONObject waterObject = object.optJSONObject("water_temperature");
                if (waterObject != null) {
                    builder.waterTemperature(DataValue.build(
                            waterObject.optDouble("value"),
                            waterObject.optString("units", null)));
                }

                JSONObject humidityObject = object.optJSONObject("relative_humidity");
                if (humidityObject != null) {
                    builder.relativeHumidity(DataValue.build(
                            humidityObject.optDouble("value"),
                            humidityObject.optString("units", null)));
                }

                JSONObject tideObject = object.optJSONObject("tide");
                if (tideObject != null) {
                    builder.tide(DataValue.build(
                            tideObject.optDouble("value"),
                            tideObject.optString("units", null)));
                }

                // Reached only after the station checks pass, so buoy stays null otherwise.
                buoy = builder.build();
            }
        }

        return buoy;
    }

    /**
     * Receives the merged strikes from every batch part, or a null list with the error that
     * stopped the request.
     */
    public interface RequestLightningStrikesCallback {
        void onResponse(List<LightningStrike> data, Throwable error);
    }

    /** Request All Lightning Strikes in rectangular region, defined by 2 opposite corners
     * @param nw_coordinate North-West (top left) Corner Geographical Coordinate
     * @param se_coordinate South-East (bottom right) Corner Geographical Coordinate
     * @param timeStart Start date from which to request strikes
     * @param timeEnd End date until which strikes will be requested
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestLightningStrikes(LatLng nw_coordinate, LatLng se_coordinate,
                                                             Date timeStart, Date timeEnd,
                                                             final RequestLightningStrikesCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestLightningStrikes : Callback can't be null");
            return null;
        }

        if (nw_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestLightningStrikes : North-West coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestLightningStrikes : North-West coordinate can't be null"));

            return null;
        }

        if (se_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestLightningStrikes : South-East coordinate can't be null");
            callback.onResponse(null,
                    new Throwable("requestLightningStrikes : South-East coordinate can't be null"));

            return null;
        }

        double west_lng = nw_coordinate.longitude;
        double east_lng = se_coordinate.longitude;

        // Region crosses the antimeridian: clamp the side closer to it
        if (nw_coordinate.longitude > se_coordinate.longitude) {
            // The same clamp as in requestPolyAlerts: nw 175 and se -170 give widths of 10 east
            // and 5 west, so the query runs -179.999..-170.
            double up_lng = Math.abs(-180f - se_coordinate.longitude);
            double down_lng = Math.abs(nw_coordinate.longitude - 180f);

            if (up_lng > down_lng)
                west_lng = -179.999;
            else
                east_lng = 179.999;
        }

        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(west_lng));
        params.put("e_lon", Double.toString(east_lng));
        params.put("n_lat", Double.toString(nw_coordinate.latitude));
        params.put("s_lat", Double.toString(se_coordinate.latitude));

        // The pattern writes milliseconds and a literal Z, and the UTC zone set next is what makes
        // that Z accurate; a new formatter is created on each call, so none is shared between
        // threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A null bound is left out of the query rather than sent empty, so either end of the time
        // window can stay open.
        if (timeStart != null)
            params.put("time_start", df.format(timeStart));

        if (timeEnd != null)
            params.put("time_end", df.format(timeEnd));

        final RequestTextProduct request =
                new RequestTextProduct("reports/lightning/region.json", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null){
                    callback.onResponse(null, error);
                    return;
                }

                // A transport error or missing batch has already been passed on above; from here
                // on, failures are per part and do not reach the callback.
                final List<String> jsonArray = response;

                final Handler handler = new Handler();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                final List<LightningStrike> strikes = new ArrayList<>();

                                // Each part holds its own lightning.data array; a part that fails
                                // is logged and skipped, and the strikes from the others are still
                                // returned.
                                for (String responsePart : jsonArray) {
                                    try {
                                        JSONObject rootObject = new JSONObject(responsePart);
                                        JSONObject lightningObject = rootObject.getJSONObject("lightning");
                                        JSONArray array = lightningObject.getJSONArray("data");

                                        // parseLightningStrikes converts one part's array, and the
                                        // results are appended in part order.
                                        strikes.addAll(parseLightningStrikes(array));
                                    } catch (JSONException e){
                                        Log.w("VelocityWeatherAPI", "requestLightningStrikes : Error getting lightning data");
                                        /* can not parse response */
                                    }
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled())
                                            callback.onResponse(Collections.unmodifiableList(strikes),
                                                    null);
                                        else
                                            callback.onResponse(null,
                                                    new Throwable("The request was canceled"));
                                    }
                                });
                            }
                        }
                ).start();
            }
        });

        return request;
    }

    /**
     * Same region request with both time bounds left out of the query.
     */
    public static RequestTextProduct requestLightningStrikes(LatLng nw_coordinate, LatLng se_coordinate,
                                                             final RequestLightningStrikesCallback callback) {
        return requestLightningStrikes(
                nw_coordinate,
                se_coordinate,
                null,
                null,
                callback);
    }

    public static RequestTextProduct requestLightningStrikes(final RequestLightningStrikesCallback callback) {
        // Covers the whole globe: west -180 is less than east 179.999, so the antimeridian clamp
        // does not trigger and the box spans every longitude from pole to pole.
        return requestLightningStrikes(
                new LatLng(90, -180),
                new LatLng(-90, 179.999),
                null,
                null,
                callback);
    }

    /** Request count of Lightning Strikes in rectangular region, defined by 2 opposite corners
     * @param nw_coordinate North-West (top left) Corner Geographical Coordinate
     * @param se_coordinate South-East (bottom right) Corner Geographical Coordinate
     * @param callback The callback to be invoked after the request end
     * @return a RequestTextProduct with the request opened. The client should keep the
     * reference to be able to stop the request before the end
     */
    public static RequestTextProduct requestLightningStrikesCount(LatLng nw_coordinate,
                                                                  LatLng se_coordinate,
                                                                  final RequestLightningStrikesCountCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestLightningStrikesCount : Callback can't be null");
            return null;
        }

        if (nw_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestLightningStrikesCount : North-West coordinate can't be null");
            callback.onResponse(-1,
                    new Throwable("requestLightningStrikesCount : North-West coordinate can't be null"));

            return null;
        }

        if (se_coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestLightningStrikesCount : South-East coordinate can't be null");
            callback.onResponse(-1,
                    new Throwable("requestLightningStrikesCount : South-East coordinate can't be null"));

            return null;
        }

        // The corners are sent as given, with no antimeridian clamp.
        final RequestParams params =  new RequestParams();
        params.put("w_lon", Double.toString(nw_coordinate.longitude));
        params.put("e_lon", Double.toString(se_coordinate.longitude));
        params.put("n_lat", Double.toString(nw_coordinate.latitude));
        params.put("s_lat", Double.toString(se_coordinate.latitude));

        final RequestTextProduct request =
                new RequestTextProduct("reports/lightning/count/region.json", params);

        // This uses requestProduct, so the answer arrives as a single string rather than a batch
        // of parts.
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {
                if (response == null || error != null){
                    callback.onResponse(-1, error);
                    return;
                }

                // The count is parsed directly on the thread that delivered the response, with no
                // worker thread or Handler, so the callback also runs on that thread.
                try {
                    JSONObject rootObject = new JSONObject(response);
                    JSONObject lightningObject = rootObject.getJSONObject("lightning");
                    JSONObject dataObject = lightningObject.getJSONObject("data");
                    // getInt throws JSONException when count is missing or not a number, and that
                    // exception goes to the callback with -1.
                    int count = dataObject.getInt("count");
                    // A count read after cancellation is discarded and replaced by -1 with a
                    // cancellation Throwable.
                    if (!request.isCanceled())
                        callback.onResponse(count, null);
                    else
                        callback.onResponse(-1, new Throwable("The request was canceled"));

                } catch (JSONException exception){
                    callback.onResponse(-1, exception);
                }
            }
        });

        // Returned so the caller can cancel; cancellation is honored only if it happens before the
        // response is parsed.
        return request;
    }


    // ------------- Part 10 (was VelocityWeatherAPI.10.java) ------------- //

    /*
     * Turns weather report queries into RequestTextProduct requests and hands parsed model objects
     * back through the callback interfaces. Each public request method checks its arguments first,
     * reporting a bad one synchronously through the callback, then builds RequestParams for a reports
     * path and starts either a single or a batch fetch. When text arrives, the JSON is parsed on a new
     * Thread. The result is posted through a Handler created on the thread that received the response,
     * and the request's canceled state is checked just before the callback runs. Shared parsers turn
     * ship entries and lightning strike entries into builder-made models.
     */
    /*
     * Holds only static request methods and parsers. Every public method returns the
     * RequestTextProduct it started, or null when the callback was null or an argument was rejected.
     */

    /**
     * Receives the single ship from requestShip. The ship can be null with a null error when
     * parseShip found no station coordinates.
     */
    public interface RequestShipCallback {
        void onResponse(Ship ship, Throwable error);
    }

    /**
     * Receives an unmodifiable list of ships on success. The list is empty when no product held a
     * parsable ship entry, and null with an error on failure or cancellation.
     */
    public interface RequestShipsCallback {
        void onResponse(List<Ship> ships, Throwable error);
    }

    /**
     * Receives the Condition built by parseCondition for a CWOP request, or null with the failure
     * or cancellation error.
     */
    public interface RequestCWOPCallback {
        void onResponse(Condition condition, Throwable error);
    }

    /**
     * Builds one LightningStrike per array element that is an object with a coordinates array.
     * Other elements are skipped without notice, so the result can be shorter than the input and
     * is empty for an empty array.
     */
    private static List<LightningStrike> parseLightningStrikes(JSONArray strikesArray) {
        List<LightningStrike> strikes = new ArrayList<>();
        // A fresh formatter per call keeps this parser independent of other threads, since
        // SimpleDateFormat holds mutable state. The quoted Z is matched literally, and it is the
        // GMT zone set below that makes a value ending in .123Z read as a UTC instant.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        for (int i = 0; i < strikesArray.length(); i++) {
            JSONObject strikeObject = strikesArray.optJSONObject(i);

            if (strikeObject != null) {
                JSONArray coordinatesArray = strikeObject.optJSONArray("coordinates");

                if (coordinatesArray != null) {
                    // Coordinates are read longitude first: index 0 is longitude and index 1 is
                    // latitude, so [-97.5, 35.2] becomes LatLng(35.2, -97.5). A missing index
                    // yields NaN from optDouble.
                    LightningStrike.Builder builder = LightningStrike.builder(new LatLng(coordinatesArray.optDouble(1),
                            coordinatesArray.optDouble(0)));
                    // optInt gives 0 when intensity is missing or not numeric.
                    builder.intensity(strikeObject.optInt("intensity"));
                    try {
                        // A missing time becomes the empty string, which fails to parse. The
                        // ParseException is swallowed and the strike is still added, just without
                        // a date.
                        builder.date(sdf.parse(strikeObject.optString("time")));
                    } catch (ParseException exception) {
                    }
                    strikes.add(builder.build());
                }
            }
        }

        return strikes;
    }

    /**
     * Fetches every ship report as a batch. The batch can return several text products, and the
     * ships from all of them are merged into one list in product order.
     */
    public static RequestTextProduct requestShips(final VelocityWeatherAPI.RequestShipsCallback callback) {
        RequestTextProduct requestTextProduct = null;

        // With no callback there is nowhere to report, so only a log line is written and null is
        // returned without starting any request.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestShips : Callback can't be null.");
        } else {
            final RequestTextProduct fRequestTextProduct;
            RequestParams params = new RequestParams();
            // The all-ships path takes no filters, so the RequestParams stays empty.
            requestTextProduct = new RequestTextProduct("reports/ship/all", params);
            // The final copy lets the anonymous callbacks read the request's canceled flag after
            // this method has returned.
            fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                public void onResponse(final List<String> strings, Throwable error) {
                    // A batch failure or a missing product list skips the worker thread entirely.
                    if (strings != null && error == null) {
                        // The Handler binds to the Looper of the thread delivering this response,
                        // so the final callback runs back on that thread once the worker thread
                        // finishes parsing.
                        final Handler handler = new Handler();
                        // Only the worker thread adds to this list, and the posted Runnable reads
                        // it only after the whole loop has ended.
                        final List<Ship> ships = new ArrayList<>();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (String product : strings) {
                                    // A JSONException aborts only the current product. Ships
                                    // already added from it stay in the list, and the loop moves
                                    // on to the next product.
                                    try {
                                        JSONObject jsonObject = new JSONObject(product);
                                        JSONArray arr = jsonObject.getJSONObject("ships").getJSONArray("data");

                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject shipObject = arr.optJSONObject(i);

                                            if (shipObject != null) {
                                                // parseShip returns null for entries without station
                                                // coordinates, and those entries are dropped.
                                                Ship ship = parseShip(shipObject);

                                                if (ship != null) {
                                                    ships.add(ship);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                    }
                                }

                                // The post happens after the loop, so the list is complete before
                                // any callback can see it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancellation is checked only here, after all parsing is
                                        // done. A canceled request still parses fully but reports
                                        // an error instead of the list.
                                        if (!fRequestTextProduct.isCanceled()) {
                                            // The caller gets a read-only view of the list built
                                            // above.
                                            callback.onResponse(Collections.unmodifiableList(ships), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();

                    } else {
                        // Any fetch error is forwarded unchanged. If strings is null with no
                        // error, the callback receives two nulls.
                        callback.onResponse(null, error);
                    }
                }
            });
        }
        // This is null when the callback was null; otherwise it is the started request, whose
        // canceled flag decides what gets delivered.
        return requestTextProduct;
    }

    /**
     * Fetches ships inside the box from nw to se. A null callback is only logged. A null corner is
     * reported synchronously through the callback, and no request is made.
     */
    public static RequestTextProduct requestShips(final LatLng nw, final LatLng se, final VelocityWeatherAPI.RequestShipsCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestShips : Callback can't be null.");
        } else if (nw == null) {
            Log.e("VelocityWeatherAPI", "requestShips : North-West coordinate can't be null");
            callback.onResponse(null, new Throwable("requestShips : North-West coordinate can't be null"));
        } else if (se == null) {
            Log.e("VelocityWeatherAPI", "requestShips : South-East coordinate can't be null");
            callback.onResponse(null, new Throwable("requestShips : South-East coordinate can't be null"));
        } else {
            // These start as the box's own west and east edges. They change only when the west
            // edge lies east of the east edge.
            double swLongitude = nw.longitude;
            double neLongitude = se.longitude;
            // Region crosses the antimeridian: keep only the wider side of it
            if (nw.longitude > se.longitude) {
                // Compares the degrees on each side of the dateline. For nw.longitude 170 and
                // se.longitude -160, the east part spans |-180 - (-160)| = 20 and the west part
                // spans |170 - 180| = 10. The query becomes -179.999 to -160, and the 10 degrees
                // west of the dateline are not requested.
                if (Math.abs(-180.0 - se.longitude) > Math.abs(nw.longitude - 180.0)) {
                    swLongitude = -179.999;
                    neLongitude = se.longitude;
                } else {
                    swLongitude = nw.longitude;
                    neLongitude = 179.999;
                }
            }

            RequestParams params = new RequestParams();
            // Each bound is sent as Double.toString text. Latitudes come straight from the corners
            // with no adjustment.
            params.put("w_lon", Double.toString(swLongitude));
            params.put("e_lon", Double.toString(neLongitude));
            params.put("n_lat", Double.toString(nw.latitude));
            params.put("s_lat", Double.toString(se.latitude));
            requestTextProduct = new RequestTextProduct("reports/ship/region", params);
            final RequestTextProduct fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                public void onResponse(List<String> strings, Throwable error) {
                    if (strings != null && error == null) {
                        final Handler handler = new Handler();
                        final List<Ship> ships = new ArrayList<>();
                        // Copies the non-final parameter into a final local so the worker Runnable
                        // can read it.
                        final List<String> finalStrings = strings;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (String product : finalStrings) {
                                    // Uses the same per-product rule as the unbounded request: a
                                    // product that fails JSON parsing contributes only the ships
                                    // read before the error.
                                    try {
                                        JSONObject jsonObject = new JSONObject(product);
                                        JSONArray arr = jsonObject.getJSONObject("ships").getJSONArray("data");

                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject shipObject = arr.optJSONObject(i);

                                            if (shipObject != null) {
                                                Ship ship = parseShip(shipObject);

                                                if (ship != null) {
                                                    ships.add(ship);
                                                }
                                            }
                                        }

                                    } catch (JSONException exception) {
                                    }
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As in the other overloads, a canceled request reports an
                                        // error only after parsing has finished.
                                        if (!fRequestTextProduct.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(ships), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();

                    } else {
                        // A null product list with no error reaches the callback as two nulls.
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Fetches ships within radius of coordinate. A negative radius is rejected through the
     * callback. Zero is accepted and sent as 0.0.
     */
    public static RequestTextProduct requestShips(final LatLng coordinate, final float radius, final VelocityWeatherAPI.RequestShipsCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestShips : Callback can't be null.");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestShips : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestShips : Coordinate can't be null"));
        } else if (radius < 0) {
            Log.e("VelocityWeatherAPI", "requestShips : Radius can't be < 0");
            callback.onResponse(null, new Throwable("requestShips : Radius can't be < 0"));
        } else {
            RequestParams params = new RequestParams();
            params.put("lat", Double.toString(coordinate.latitude));
            params.put("lon", Double.toString(coordinate.longitude));
            // The float radius is widened to double before formatting, so a radius of 1.1f is sent
            // as 1.100000023841858 rather than 1.1.
            params.put("radius", Double.toString(radius));
            requestTextProduct = new RequestTextProduct("reports/ship/radius", params);
            final RequestTextProduct fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                public void onResponse(final List<String> strings, Throwable error) {
                    if (strings != null && error == null) {
                        // Captures the Looper of the responding thread, so the list is delivered
                        // there after the worker thread parses it.
                        final Handler handler = new Handler();
                        final List<Ship> ships = new ArrayList<>();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (String product : strings) {
                                    // A malformed product or one missing ships or data is skipped
                                    // after any ships already read from it.
                                    try {
                                        JSONObject jsonObject = new JSONObject(product);
                                        JSONArray arr = jsonObject.getJSONObject("ships").getJSONArray("data");

                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject shipObject = arr.optJSONObject(i);

                                            if (shipObject != null) {
                                                Ship ship = parseShip(shipObject);

                                                if (ship != null) {
                                                    ships.add(ship);
                                                }
                                            }
                                        }
                                    } catch (JSONException exception) {
                                    }
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancellation is checked after parsing, just before
                                        // delivery.
                                        if (!fRequestTextProduct.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(ships), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Fetches the single ship nearest to coordinate with a one-product request instead of a batch.
     */
    public static RequestTextProduct requestShip(final LatLng coordinate, final VelocityWeatherAPI.RequestShipCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestShip : Callback can't be null");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestShip : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestShip : Coordinate can't be null"));
        } else {
            RequestParams params = new RequestParams();
            params.put("lat", Double.toString(coordinate.latitude));
            params.put("lon", Double.toString(coordinate.longitude));

            requestTextProduct = new RequestTextProduct("reports/ship/nearest", params);
            final RequestTextProduct fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                public void onResponse(final String responseString, Throwable error) {
                    if (responseString != null && error == null) {
                        // The response text is parsed on the thread delivering it; only parseShip
                        // runs on the worker thread.
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // Here data is a single object, not an array as in the list requests.
                            // If ships or data is missing, getJSONObject throws and the error
                            // reaches the callback at once, with no cancellation check.
                            final JSONObject shipObject = jsonObject.getJSONObject("ships").getJSONObject("data");

                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The ship is null when the entry has no station coordinates,
                                    // and the callback then receives null with no error.
                                    final Ship ship = parseShip(shipObject);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!fRequestTextProduct.isCanceled()) {
                                                callback.onResponse(ship, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException exception) {
                            // Top-level JSON errors are reported directly on the responding
                            // thread.
                            callback.onResponse(null, exception);
                        }
                    } else {
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Builds a Ship from one report entry, or returns null when station or its coordinates array
     * is absent. Every other section is optional: a missing section leaves its builder fields
     * unset. A section that is present but lacks a number passes NaN from optDouble to
     * DataValue.build.
     */
    private static Ship parseShip(final JSONObject shipObject) {
        Ship ship = null;

        final JSONObject stationObject = shipObject.optJSONObject("station");
        if (stationObject != null) {
            final JSONArray coordinatesArray = stationObject.optJSONArray("coordinates");

            if (coordinatesArray != null) {
                // Station coordinates use the same longitude-then-latitude order as lightning
                // strikes.
                Ship.Builder builder = Ship.builder(new LatLng(coordinatesArray.optDouble(1),
                        coordinatesArray.optDouble(0)));

                // The null default tells a missing issuetime apart from a present one, and only a
                // present value is parsed.
                String issueTimeString = shipObject.optString("issuetime", null);
                if (issueTimeString != null) {
                    try {
                        // Parsing goes through the dateFormat holder's get(). A ParseException
                        // only prints its stack trace; the issue time stays unset and the rest of
                        // the ship is still built.
                        Date date = dateFormat.get().parse(issueTimeString);
                        builder.issueTime(date);
                    } catch (ParseException exception) {
                        exception.printStackTrace();
                    }
                }

                JSONObject temperatureObject = shipObject.optJSONObject("temperature");
                if (temperatureObject != null) {
                    // Temperature and dew point share the single units field of the temperature
                    // object.
                    builder.temperature(DataValue.build(temperatureObject.optDouble("value"),
                            temperatureObject.optString("units", null)));
                    builder.dewPoint(DataValue.build(temperatureObject.optDouble("dew_point"),
                            temperatureObject.optString("units", null)));
                }

                JSONObject pressureObject = shipObject.optJSONObject("pressure");
                if (pressureObject != null) {
                    builder.pressure(DataValue.build(pressureObject.optDouble("value"),
                            pressureObject.optString("units", null)));
                    // The pressure tendency is passed as a bare number with no units.
                    builder.pressureTendency(pressureObject.optDouble("tendency"));
                }

                JSONObject windObject = shipObject.optJSONObject("wind");
                if (windObject != null) {
                    // Speed and direction take their units from separate keys, speed_units and
                    // dir_units.
                    builder.windSpeed(DataValue.build(windObject.optDouble("speed"),
                            windObject.optString("speed_units", null)));
                    builder.windDirection(DataValue.build(windObject.optDouble("dir"),
                            windObject.optString("dir_units", null)));
                }

                JSONObject waveObject = shipObject.optJSONObject("wave");
                if (waveObject != null) {
                    builder.waveHeight(DataValue.build(waveObject.optDouble("height"),
                            waveObject.optString("units", null)));
                    // The dominant period is nested inside wave. It is set only when that nested
                    // object exists, independently of the height.
                    JSONObject domPeriod = waveObject.optJSONObject("dom_period");
                    if (domPeriod != null) {
                        builder.waveDomPeriod(DataValue.build(domPeriod.optDouble("value"),
                                domPeriod.optString("units", null)));
                    }
                }

                JSONObject waterTemperatureObject = shipObject.optJSONObject("water_temperature");
                if (waterTemperatureObject != null) {
                    builder.waterTemperature(DataValue.build(waterTemperatureObject.optDouble("value"),
                            waterTemperatureObject.optString("units", null)));
                }

                JSONObject visibilityObject = shipObject.optJSONObject("visibility");
                if (visibilityObject != null) {
                    builder.visibility(DataValue.build(visibilityObject.optDouble("value"),
                            visibilityObject.optString("units", null)));
                }

                // Reached whenever station coordinates exist, even if every optional section was
                // missing.
                ship = builder.build();
            }
        }

        return ship;
    }

    /**
     * Fetches the CWOP observation nearest to coordinate and delivers one Condition.
     */
    public static RequestTextProduct requestCWOP(LatLng coordinate, final VelocityWeatherAPI.RequestCWOPCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCWOP : Callback can't be null");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestCWOP : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestCWOP : Coordinate can't be null"));
        } else {
            RequestParams params = new RequestParams();
            // Locale.US fixes the decimal point whatever the device locale, and %.5f rounds to
            // five places, so a longitude of -97.1234567 is sent as -97.12346.
            params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            requestTextProduct = new RequestTextProduct("reports/cwop/nearest.json", params);
            final RequestTextProduct fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                @Override
                public void onResponse(final String responseString, Throwable error) {
                    // A null response with no error reaches the callback as two nulls.
                    if (error != null || responseString == null) {
                        callback.onResponse(null, error);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // This parsing runs on the responding thread. A missing cwops or data
                            // object throws a JSONException, which is reported at once without a
                            // cancellation check.
                            final JSONObject cwopObject = jsonObject.getJSONObject("cwops").getJSONObject("data");
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // parseCondition runs on the worker thread, and its result is
                                    // passed on unchanged.
                                    final Condition condition = parseCondition(cwopObject);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A cancellation that comes in after parsing still
                                            // turns the result into an error.
                                            if (!fRequestTextProduct.isCanceled()) {
                                                callback.onResponse(condition, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();

                        } catch (JSONException exception) {
                            callback.onResponse(null, exception);
                        }
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Uses the same flow as the nearest-station request, but adds a radius parameter and calls the
     * radius endpoint.
     */
    public static RequestTextProduct requestCWOP(LatLng coordinate, float radius, final VelocityWeatherAPI.RequestCWOPCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCWOP : Callback can't be null");
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestCWOP : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestCWOP : Coordinate can't be null"));
        } else {
            RequestParams params = new RequestParams();
            params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
            params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
            // Math.abs means a negative radius is sent as its magnitude rather than rejected, so
            // -25 becomes 25.00000.
            params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));
            requestTextProduct = new RequestTextProduct("reports/cwop/radius.json", params);
            final RequestTextProduct fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                public void onResponse(final String responseString, Throwable error) {
                    if (error != null || responseString == null) {
                        callback.onResponse(null, error);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // The radius response is read through the same cwops and data path as
                            // the nearest request, and yields one Condition.
                            final JSONObject cwopObject = jsonObject.getJSONObject("cwops").getJSONObject("data");
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Condition condition = parseCondition(cwopObject);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!fRequestTextProduct.isCanceled()) {
                                                callback.onResponse(condition, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } catch (JSONException exception) {
                            callback.onResponse(null, exception);
                        }
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Looks up one CWOP station by identifier. A null or empty station is reported through the
     * callback before any request.
     */
    public static RequestTextProduct requestCWOP(String station, final VelocityWeatherAPI.RequestCWOPCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCWOP : Callback can't be null");
        } else if (station == null || station.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestCWOP : station == null || station.isEmpty()");
            callback.onResponse(null, new Throwable("requestCWOP : station == null || station.isEmpty()"));
        } else {
            final RequestTextProduct fRequestTextProduct;
            // The station text goes into the path unchanged, with no query parameters, so ABC
            // requests reports/cwop/station/ABC.json.
            requestTextProduct = new RequestTextProduct(String.format("reports/cwop/station/%s.json", station), null);
            fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
                public void onResponse(final String response, Throwable error) {
                    if (error != null || response == null) {
                        callback.onResponse(null, error);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing cwops or data object throws here and is reported without a
                            // cancellation check.
                            final JSONObject cwopObject = jsonObject.getJSONObject("cwops").getJSONObject("data");
                            final Handler handler = new Handler();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Condition condition = parseCondition(cwopObject);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!fRequestTextProduct.isCanceled()) {
                                                callback.onResponse(condition, null);
                                            } else {
                                                callback.onResponse(null, new Throwable("The request was canceled"));
                                            }
                                        }
                                    });
                                }
                            }).start();

                        } catch (JSONException exception) {
                            callback.onResponse(null, exception);
                        }
                    }

                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Fetches local storm reports as a batch, optionally bounded by start and end times. Either
     * bound may be null and is then left out of the query.
     */
    public static RequestTextProduct requestLocalStormReports(Date timeStart, Date timeEnd, final VelocityWeatherAPI.RequestLocalStormReportsCallback callback) {
        RequestTextProduct requestTextProduct = null;

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestLocalStormReports : Callback can't be null");
        } else {
            RequestParams params = new RequestParams();
            // Times are formatted in UTC to the whole second with a literal Z, so any milliseconds
            // in the Date are dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (timeStart != null) {
                params.put("time_start", sdf.format(timeStart));
            }

            if (timeEnd != null) {
                params.put("time_end", sdf.format(timeEnd));
            }

            requestTextProduct = new RequestTextProduct("reports/lsr/all", params);
            final RequestTextProduct fRequestTextProduct = requestTextProduct;
            requestTextProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
                public void onResponse(final List<String> strings, Throwable error) {
                    if (strings != null && error == null) {
                        final Handler handler = new Handler();
                        final List<LocalStormReport> reports = new ArrayList<>();
                        final List<String> finalStrings = strings;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (String product : finalStrings) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(product);
                                        // A missing lsrs or data key skips this product entirely.
                                        JSONArray arr = jsonObject.getJSONObject("lsrs").getJSONArray("data");

                                        for (int i = 0; i < arr.length(); i++) {
                                            // getJSONObject throws for an element that is not an
                                            // object. That ends parsing of this product but keeps
                                            // the reports already collected.
                                            JSONObject reportObject = arr.getJSONObject(i);
                                            LocalStormReport localStormReport = parseLocalStormReport(reportObject);

                                            // Entries for which parseLocalStormReport returns null
                                            // are left out of the list.
                                            if (localStormReport != null) {
                                                reports.add(localStormReport);
                                            }
                                        }
                                    } catch (JSONException exception) {
                                    }
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancellation is checked only after every product has
                                        // been parsed.
                                        if (!fRequestTextProduct.isCanceled()) {
                                            callback.onResponse(Collections.unmodifiableList(reports), null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();

                    } else {
                        // The fetch error is forwarded as is; a null list with no error gives two
                        // nulls.
                        callback.onResponse(null, error);
                    }
                }
            });
        }

        return requestTextProduct;
    }

    /**
     * Requests all local storm reports with neither time bound, so no time parameters are sent.
     */
    public static RequestTextProduct requestLocalStormReports(final VelocityWeatherAPI.RequestLocalStormReportsCallback callback) {
        return requestLocalStormReports((Date) null, null, callback);
    }

    // ------------- Part 11 (was VelocityWeatherAPI.11.java) ------------- //

    /*
     * Sends asynchronous requests for shear markers, local storm reports, METAR observations and point
     * values of map products, and turns their JSON replies into model objects. Each public method
     * checks its inputs, fills a RequestParams, starts a RequestTextProduct on a path and returns that
     * request at once so the caller can cancel it. When the reply arrives, the JSON is parsed on a new
     * background thread by one of the private parse methods. The result is then posted through a
     * Handler back to the thread that received the reply, where the cancel flag is checked just before
     * the user callback runs. A null callback is only logged and null is returned. Other bad input is
     * reported to the callback synchronously before null is returned.
     */
    /*
     * <p>An API designed to provide ad-hoc reports and metadata for map products in the Velocity line of
     * weather data services.</p>
     *
     * <p>When using this class, you should remember that any results loaded outside of the <i>onResponse</i> method
     * of any of the callbacks should be done on the UI thread.</p>
     *
     * <p>When making any request from this API, you will need to shut off your request to the API under
     * certain conditions. This includes when your user has exited your activity, and when your activity
     * reaches the <i>onDestroy</i> method. To prevent any memory leaks from occurring when a request was
     * made before these events and later gets a response, be sure to call the <i>cancel</i> method on the
     * <i>RequestTextProduct</i> object returned from each request in the relevant methods.</p>
     *
     * @see RequestTextProduct
     */
    /**
     * Callback that is returned when a estimated point value is requested.
     */
    public interface RequestPointQueryCallback {
        /**
         * Runs on the thread that delivered the network reply. On success throwable is null and
         * response is the parsed value, which is itself null when the JSON matches none of the
         * shapes parsePointQuery knows. On failure or cancellation response is null.
         */
        void onResponse(PointQuery response, Throwable throwable);
    }

    /**
     * Callback that is returned when a Local Storm Report is requested.
     */
    public interface RequestLocalStormReportsCallback {
        /**
         * On success the list is unmodifiable and may be empty, because reports missing a
         * location, report, coordinates or type are dropped. On failure or cancellation the list
         * is null. If the transport gives neither a body nor an error, both arguments are null.
         */
        void onResponse(List<LocalStormReport> response, Throwable throwable);
    }

    /**
     * Callback that is returned when a Shear Marker is requested.
     */
    public interface RequestShearMarkersCallback {
        /**
         * Receives an unmodifiable, possibly empty list on success; entries that are not JSON
         * objects or that parseShearMarker rejects are left out. A null list means failure or
         * cancellation.
         */
        void onResponse(List<ShearMarker> response, Throwable throwable);
    }

    /**
     * Callback that is returned when a METAR is requested.
     */
    public interface RequestMetarCallback {
        /**
         * Receives the Condition built by parseCondition, or null with the error, including a
         * JSONException raised while reading the metars.data envelope.
         */
        void onResponse(Condition response, Throwable throwable);
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to a RequestShearMarkersCallback)</p>
     */
    public static RequestTextProduct requestShearMarkers(final RequestShearMarkersCallback callback) {
        // Passing null for the time means the request carries no from parameter at all.
        return requestShearMarkers(null, callback);
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to a RequestShearMarkersCallback)</p>
     */
    public static RequestTextProduct requestShearMarkers(Date atTime, final RequestShearMarkersCallback callback) {
        // A null callback cannot be told of the error, so it is only logged and no request is
        // started.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestShearMarkers : Callback can't be null");
            return null;
        }

        RequestParams params = new RequestParams();
        if (atTime != null) {
            // The time is cut to the hour in UTC, so 14:45:30 UTC is sent as the date followed by
            // T14Z; minutes and seconds are dropped.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            params.put("from", dateFormat.format(atTime));
        }
        // requestBatchProduct hands back a list of response strings, and each string is parsed
        // separately below. The request must be final so the posted runnable can read its cancel
        // flag.
        final RequestTextProduct request = new RequestTextProduct("reports/shear_marker/all", params);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable throwable) {
                // A missing body or any transport error ends here, with no background thread and
                // no cancel check. The throwable is passed on as is and may be null.
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                } else {
                    // new Handler() binds to the Looper of the thread running this callback, so
                    // results are posted back to that thread; Android throws if that thread has no
                    // Looper.
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final List<ShearMarker> shearMarkersResponse = new ArrayList<>();

                            for (String s : response) {
                                // A JSONException in one string abandons the rest of that string
                                // but keeps markers already added from it, then moves on to the
                                // next string.
                                try {
                                    JSONArray jsonArray = new JSONObject(s).getJSONObject("shear_markers").
                                            getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        // Entries that are not JSON objects are skipped one by one
                                        // instead of failing the whole page.
                                        if (jsonObject == null) {
                                            continue;
                                        }

                                        ShearMarker shearMarker = parseShearMarker(jsonObject);
                                        if (shearMarker != null) {
                                            shearMarkersResponse.add(shearMarker);
                                        }
                                    }
                                } catch (JSONException ignored) {
                                }
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancellation is checked only here, after parsing. A cancel
                                    // made while parsing runs therefore still turns the finished
                                    // list into the canceled error.
                                    if (!request.isCanceled()) {
                                        callback.onResponse(Collections.unmodifiableList(shearMarkersResponse), null);
                                    } else {
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // Returned before any reply arrives; the caller keeps it in order to cancel later.
        return request;
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to a RequestLocalStormReportsCallback)</p>
     */
    public static RequestTextProduct requestLocalStormReports(LatLng nwCoord,
                                                              LatLng seCoord,
                                                              final RequestLocalStormReportsCallback callback) {
        // Both times are null, so neither time_start nor time_end is sent.
        return requestLocalStormReports(nwCoord, seCoord, null, null, callback);
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to a RequestLocalStormReportsCallback)</p>
     */
    public static RequestTextProduct requestLocalStormReports(LatLng nwCoord,
                                                              LatLng seCoord,
                                                              Date timeStart, Date timeEnd,
                                                              final RequestLocalStormReportsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestLocalStormReports : Callback can't be null.");
            return null;
        }

        // Coordinate errors are delivered through the callback before this method returns null, so
        // in that case the callback runs synchronously on the caller's thread.
        if (nwCoord == null) {
            final String error = "requestLocalStormReports : North-West coordinate can't be null";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        if (seCoord == null) {
            final String error = "requestLocalStormReports : South-East coordinate can't be null";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        // A region crossing the 180 / -180 line is clamped to the larger of its two sides.
        double eLongitude = seCoord.longitude;
        double wLongitude = nwCoord.longitude;
        // A west value greater than the east value means the box wraps the antimeridian. Example:
        // west 175, east -150 gives diffRight = |-180 - -150| = 30 and diffLeft = |175 - 180| = 5,
        // so west becomes -179.999 and the query covers -179.999 to -150. With west 170 and east
        // -170 both sides are 10, the tie falls to the else branch, and east becomes 179.999.
        if (nwCoord.longitude > seCoord.longitude) {
            double diffRight = Math.abs(-180 - seCoord.longitude);
            double diffLeft = Math.abs(nwCoord.longitude - 180);
            if (diffRight > diffLeft) {
                wLongitude = -179.999;
            } else {
                eLongitude = 179.999;
            }
        }

        RequestParams params = new RequestParams();
        params.put("w_lon", Double.toString(wLongitude));
        params.put("e_lon", Double.toString(eLongitude));
        // Latitudes are sent unchanged; only longitudes are adjusted for wrapping.
        params.put("n_lat", Double.toString(nwCoord.latitude));
        params.put("s_lat", Double.toString(seCoord.latitude));

        // Unlike the shear marker request, these times keep minutes and seconds, still in UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (timeStart != null) {
            params.put("time_start", dateFormat.format(timeStart));
        }

        if (timeEnd != null) {
            params.put("time_end", dateFormat.format(timeEnd));
        }

        final RequestTextProduct request = new RequestTextProduct("reports/lsr/region", params);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                } else {
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final List<LocalStormReport> reportsResponse = new ArrayList<>();
                            // Each batch string is read as lsrs.data. getJSONObject throws on a
                            // non-object entry, which drops the remaining entries of that string,
                            // whereas the shear marker path skips such entries one at a time.
                            for (String s : response) {
                                try {
                                    JSONArray jsonArray =
                                            new JSONObject(s).getJSONObject("lsrs").getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        LocalStormReport report = parseLocalStormReport(jsonArray.getJSONObject(i));
                                        if (report != null) {
                                            reportsResponse.add(report);
                                        }
                                    }
                                } catch (JSONException ignored) {
                                }
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The same check made after parsing as for shear markers: a
                                    // cancel made during parsing yields the canceled error instead
                                    // of the list.
                                    if (!request.isCanceled()) {
                                        callback.onResponse(Collections.unmodifiableList(reportsResponse), null);
                                    } else {
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        return request;
    }

    /**
     * Returns null, and the caller skips the entry, when location, report, the coordinate array or
     * the report type is absent. Every other field is optional and is passed to the builder as
     * null when missing.
     */
    private static LocalStormReport parseLocalStormReport(JSONObject jsonObject) {
        JSONObject jLocation = jsonObject.optJSONObject("location");
        JSONObject jReport = jsonObject.optJSONObject("report");
        if (jLocation == null || jReport == null) {
            return null;
        }

        JSONArray coordinates = jLocation.optJSONArray("coordinates");
        String type = jReport.optString("type", null);
        if (coordinates == null || type == null) {
            return null;
        }

        LocalStormReport.Builder lsrBuilder = LocalStormReport.builder(
                new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)), type);
        lsrBuilder.source(jReport.optString("source", null));
        lsrBuilder.magnitude(jReport.optString("magnitude", null));
        lsrBuilder.nwsOffice(jReport.optString("nws_office", null));
        lsrBuilder.text(jReport.optString("text", null));

        lsrBuilder.county(jLocation.optString("county", null));
        lsrBuilder.city(jLocation.optString("city", null));
        lsrBuilder.state(jLocation.optString("state", null));

        // If the issuetime text does not parse, the exception is swallowed and the report is still
        // built, without an issue time.
        try {
            lsrBuilder.issueTime(dateFormat.get().parse(jsonObject.optString("issuetime")));
        } catch (ParseException ignored) {
        }

        return lsrBuilder.build();
    }

    /**
     * Looks up the nearest METAR to a point. within_radius and max_age are fixed values, so
     * callers of this overload cannot change them.
     */
    public static RequestTextProduct requestMETAR(LatLng coordinate, final RequestMetarCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            final String error = "requestMETAR : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        RequestParams params = new RequestParams();
        // Coordinates are written with five decimals in Locale.US, so the decimal separator is
        // always a dot: 35.123456 becomes 35.12346.
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        params.put("within_radius", "500");
        params.put("max_age", "360");
        final RequestTextProduct request = new RequestTextProduct("reports/metar/nearest.json", params);
        // Single-response variant: the body arrives as one JSON string, not as a batch list.
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        // The metars.data envelope is read on the delivering thread. A malformed
                        // body or a missing key therefore reaches the callback right away through
                        // the catch below, with no cancel check; only parseCondition runs on the
                        // worker thread.
                        final JSONObject jsonObject = new JSONObject(response);
                        final JSONObject jMetar = jsonObject.getJSONObject("metars").getJSONObject("data");
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Condition condition = parseCondition(jMetar);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(condition, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } catch (JSONException e) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Sends an explicit radius to a different endpoint instead of the fixed within_radius and
     * max_age values.
     */
    public static RequestTextProduct requestMETAR(LatLng coordinate, float radius, final RequestMetarCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }

        if (coordinate == null) {
            final String error = "requestMETAR : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // The sign is dropped and five decimals are kept, so -2.5 is sent as 2.50000.
        params.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));
        final RequestTextProduct request = new RequestTextProduct("reports/metar/radius.json", params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        // Expects the same metars.data envelope as the nearest lookup, read as a
                        // single object.
                        final JSONObject jMetar = jsonObject.getJSONObject("metars").getJSONObject("data");
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Condition condition = parseCondition(jMetar);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(condition, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } catch (JSONException e) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Fetches the METAR of one station named by its id, passing no query parameters.
     */
    public static RequestTextProduct requestMETAR(String stationId, final RequestMetarCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestMETAR : Callback can't be null");
            return null;
        }

        // Both null and empty ids are rejected, since either would build a path with no station
        // name.
        if (stationId == null || stationId.isEmpty()) {
            final String error = "requestMETAR : station == null || station.isEmpty()";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        // The id is put into the path verbatim, so station X1 requests
        // reports/metar/station/X1.json.
        final RequestTextProduct request = new RequestTextProduct("reports/metar/station/" + stationId + ".json", null);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        final JSONObject jMetar = jsonObject.getJSONObject("metars").getJSONObject("data");
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Condition condition = parseCondition(jMetar);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(condition, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } catch (JSONException e) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Builds a Condition from one METAR data object. Every section is optional, and an absent
     * section is simply not set on the builder. A section that exists but lacks a number gives NaN
     * from optDouble, and that NaN is passed to DataValue.build as is.
     */
    private static Condition parseCondition(JSONObject jsonObject) {
        Condition.Builder builder = Condition.builder();
        JSONObject jCloudCover = jsonObject.optJSONObject("cloud_cover");
        if (jCloudCover != null) {
            builder.cloudCoverText(jCloudCover.optString("text", null));
            builder.cloudCover(DataValue.build(jCloudCover.optDouble("value"),
                    jCloudCover.optString("units", null)));
        }

        // A missing daylight key is treated as daytime.
        builder.daylight(jsonObject.optBoolean("daylight", true));
        builder.issueTime(jsonObject.optString("issuetime", null));
        builder.rawMetar(jsonObject.optString("raw_metar", null));
        JSONObject jPressure = jsonObject.optJSONObject("pressure");
        if (jPressure != null) {
            builder.pressure(DataValue.build(jPressure.optDouble("value"), jPressure.optString("units", null)));
        }

        JSONObject jCloudCeiling = jsonObject.optJSONObject("cloud_ceiling");
        if (jCloudCeiling != null) {
            builder.cloudCeiling(DataValue.build(jCloudCeiling.optDouble("value"), jCloudCeiling.optString("units", null)));
        }

        JSONObject jRelativeHumidity = jsonObject.optJSONObject("relative_humidity");
        if (jRelativeHumidity != null) {
            builder.relativeHumidity(DataValue.build(jRelativeHumidity.optDouble("value"), jRelativeHumidity.optString("units", null)));
        }

        JSONObject jTemperature = jsonObject.optJSONObject("temperature");
        if (jTemperature != null) {
            // Dew point, heat index and wind chill sit inside the temperature object and share its
            // units field.
            builder.temperature(DataValue.build(jTemperature.optDouble("value"), jTemperature.optString("units", null)));
            builder.dewPoint(DataValue.build(jTemperature.optDouble("dew_point"), jTemperature.optString("units", null)));
            builder.heatIndex(DataValue.build(jTemperature.optDouble("heat_index"), jTemperature.optString("units", null)));
            builder.windChill(DataValue.build(jTemperature.optDouble("wind_chill"), jTemperature.optString("units", null)));
        }

        JSONObject jVisibility = jsonObject.optJSONObject("visibility");
        if (jVisibility != null) {
            builder.visibility(DataValue.build(jVisibility.optDouble("value"), jVisibility.optString("units", null)));
        }

        // Determine flight category
        double visibilityInMiles = jVisibility != null ? 0.0006213 * jVisibility.optDouble("value", 0) : 0;
        double ceilingInFeet = jCloudCeiling != null ? 0.0328084 * jCloudCeiling.optDouble("value", 0) : 0;
        // The two values above count a missing visibility or ceiling as 0 before scaling. For
        // example, a visibility value of 10000 becomes 10000 × 0.0006213 = 6.213, and a ceiling
        // value of 30000 becomes 30000 × 0.0328084 ≈ 984.25. These scaled numbers are what
        // getFlightCategory receives.
        builder.flightCategory(getFlightCategory(visibilityInMiles, ceilingInFeet));

        JSONObject jWeatherCode = jsonObject.optJSONObject("weather_code");
        if (jWeatherCode != null) {
            builder.weatherCodeValue(jWeatherCode.optString("value", null));
            builder.weatherCodeText(jWeatherCode.optString("text", null));
        }

        JSONObject jWind = jsonObject.optJSONObject("wind");
        if (jWind != null) {
            // Speed and gust share speed_units, while direction has its own dir_units.
            builder.windSpeed(DataValue.build(jWind.optDouble("speed"), jWind.optString("speed_units", null)));
            builder.windDirection(DataValue.build(jWind.optDouble("dir"), jWind.optString("dir_units", null)));
            builder.windGust(DataValue.build(jWind.optDouble("gust"), jWind.optString("speed_units", null)));
        }

        JSONObject jStation = jsonObject.optJSONObject("station");
        if (jStation != null) {
            // Station coordinates use the same longitude, latitude order as storm reports. Without
            // them no Station is attached at all, even if a name and id exist.
            JSONArray coordinates = jStation.optJSONArray("coordinates");
            if (coordinates != null) {
                Station.Builder stationBuilder = Station.builder(
                        new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
                stationBuilder.name(jStation.optString("name", null));
                stationBuilder.stationId(jStation.optString("id", null));
                // optInt gives 0 when priority is missing or not numeric.
                stationBuilder.priority(jStation.optInt("priority"));

                JSONObject jElevation = jStation.optJSONObject("elev");
                if (jElevation != null) {
                    stationBuilder.elevation(DataValue.build(jElevation.optDouble("value"),
                            jElevation.optString("units", null)));
                }

                builder.station(stationBuilder.build());
            }
        }

        return builder.build();
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to a RequestPointQueryCallback)</p>
     *
     * <p>Latitude should range between plus or minus 90</p>
     * <p>Longitude should range between plus or minus 180</p>
     */
    public static RequestTextProduct requestPointQuery(String productCode,
                                                       String productConfig,
                                                       final ProductInstance productInstance,
                                                       final LatLng coordinate,
                                                       final RequestPointQueryCallback callback) {
        // productInstance must not be null, because its time is read before any check runs.
        // validTime is null, so no valid_time is sent.
        return requestPointQuery(productCode, productConfig, productInstance.time, null, coordinate, callback);
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to a RequestPointQueryCallback)</p>
     *
     * <p>Latitude should range between plus or minus 90</p>
     * <p>Longitude should range between plus or minus 180</p>
     */
    public static RequestTextProduct requestPointQuery(String productCode,
                                                       String productConfig,
                                                       Date reference_time,
                                                       final LatLng coordinate,
                                                       final RequestPointQueryCallback callback) {
        // The Date is rendered by the same shared formatter that parses storm report issue times,
        // and no valid_time is sent.
        return requestPointQuery(productCode, productConfig,
                dateFormat.get().format(reference_time), null, coordinate, callback);
    }

    /**
     * <p>Making a request from this API is an asynchronous operation, so the response needs to be parsed
     * and returned from a callback (the value passed to the RequestPointQueryCallback)</p>
     *
     * <p>Latitude should range between plus or minus 90</p>
     * <p>Longitude should range between plus or minus 180</p>
     */
    public static RequestTextProduct requestPointQuery(final String productCode,
                                                       final String productConfig,
                                                       final String referenceTime,
                                                       final String validTime,
                                                       final LatLng coordinate,
                                                       final RequestPointQueryCallback callback) {
        // The checks run in this order and stop at the first failure. Except for a null callback,
        // each failure is reported to the callback synchronously before null is returned.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestPointQuery : Callback can't be null");
            return null;
        }

        if (TextUtils.isEmpty(productCode)) {
            final String error = "requestPointQuery : TextUtils.isEmpty(productCode)";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        if (TextUtils.isEmpty(productConfig)) {
            final String error = "requestPointQuery : TextUtils.isEmpty(productConfig)";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        if (TextUtils.isEmpty(referenceTime)) {
            final String error = "requestPointQuery : TextUtils.isEmpty(time)";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        if (coordinate == null) {
            final String error = "requestPointQuery : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", error);
            callback.onResponse(null, new Throwable(error));
            return null;
        }

        RequestParams params = new RequestParams();
        params.add("lat", Double.toString(coordinate.latitude));
        params.add("lon", Double.toString(coordinate.longitude));
        // valid_time is optional: a null or empty value leaves it out.
        if (!TextUtils.isEmpty(validTime)) {
            params.add("valid_time", validTime);
        }

        // Code, config and reference time become path segments, so codes a and b with time t give
        // point/a/b/t.json. lat and lon are sent as parameters with full Double precision, not the
        // five decimals used for METAR.
        final RequestTextProduct request = new RequestTextProduct(String.format("point/%s/%s/%s.json",
                productCode, productConfig, referenceTime), params);
        request.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable throwable) {
                if (response == null || throwable != null) {
                    callback.onResponse(null, throwable);
                } else {
                    try {
                        // The body is parsed here on the delivering thread, so a malformed body is
                        // reported by the catch below with no cancel check. Choosing the
                        // PointQuery type is left to the worker thread.
                        final JSONObject jsonObject = new JSONObject(response);
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final PointQuery result = parsePointQuery(jsonObject, productCode);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!request.isCanceled()) {
                                            callback.onResponse(result, null);
                                        } else {
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } catch (JSONException e) {
                        callback.onResponse(null, e);
                    }
                }
            }
        });

        return request;
    }

    /**
     * Picks the first shape that matches, so the order of tests matters. Value and units with a
     * prefix must be tested before value and units alone. The full from and to vector shapes must
     * come before the magnitude-only and direction-only ones. An object carrying both full from
     * and full to fields is read as a from vector. If nothing matches, null is returned and the
     * callback gets null with no error.
     */
    private static PointQuery parsePointQuery(JSONObject jsonObject, String productCode) {
        PointQuery pointQuery = null;
        if (jsonObject.has("value") && jsonObject.has("units") && jsonObject.has("prefix")) {
            DataValue dataValue = DataValue.build(jsonObject.optDouble("value"), jsonObject.optString("units"));
            String prefix = jsonObject.optString("prefix");
            pointQuery = new NumericPointQuery(productCode, dataValue, prefix);
        } else if (jsonObject.has("value") && jsonObject.has("units")) {
            DataValue dataValue = DataValue.build(jsonObject.optDouble("value"), jsonObject.optString("units"));
            pointQuery = new NumericPointQuery(productCode, dataValue);
        } else if (jsonObject.has("text")) {
            String text = jsonObject.optString("text");
            pointQuery = new TextPointQuery(productCode, text);
        } else if (jsonObject.has("from_cardinal_direction") &&
                jsonObject.has("from_direction") &&
                jsonObject.has("magnitude") &&
                jsonObject.has("magnitude_units")) {
            String fromCardinal = jsonObject.optString("from_cardinal_direction");
            int fromDirection = jsonObject.optInt("from_direction");
            DataValue magnitude = DataValue.build(jsonObject.optDouble("magnitude"),
                    jsonObject.optString("magnitude_units"));
            pointQuery = new VectorPointQuery(productCode, fromCardinal, fromDirection, magnitude);
        } else if (jsonObject.has("to_cardinal_direction") &&
                jsonObject.has("to_direction") &&
                jsonObject.has("magnitude") &&
                jsonObject.has("magnitude_units")) {
            String toCardinal = jsonObject.optString("to_cardinal_direction");
            int toDirection = jsonObject.optInt("to_direction");
            DataValue magnitude = DataValue.build(jsonObject.optDouble("magnitude"),
                    jsonObject.optString("magnitude_units"));
            pointQuery = new VectorPointQuery(productCode, toCardinal, toDirection, magnitude);
        } else if (jsonObject.has("magnitude") && jsonObject.has("magnitude_units")) {
            DataValue magnitude = DataValue.build(jsonObject.optDouble("magnitude"),
                    jsonObject.optString("magnitude_units"));
            pointQuery = new VectorPointQuery(productCode, magnitude);
        } else if (jsonObject.has("to_cardinal_direction") &&
                jsonObject.has("to_direction")) {
            String toCardinal = jsonObject.optString("to_cardinal_direction");
            int toDirection = jsonObject.optInt("to_direction");
            pointQuery = new VectorPointQuery(productCode, toCardinal, toDirection);
        } else if (jsonObject.has("from_cardinal_direction") &&
                jsonObject.has("from_direction")) {
            String fromCardinal = jsonObject.optString("from_cardinal_direction");
            int fromDirection = jsonObject.optInt("from_direction");
            pointQuery = new VectorPointQuery(productCode, fromCardinal, fromDirection);
        }

        return pointQuery;
    }

    // ------------- Part 12 (was VelocityWeatherAPI.12.java) ------------- //

    /*
     * Wraps a text-product request service for storm vectors and shear-marker instances, so each
     * public call starts one RequestTextProduct that the caller can hold and cancel. Every method
     * checks its arguments first, then builds RequestParams and an endpoint path, then starts a batch
     * request. The batch callback receives a list of raw JSON strings. Those strings are parsed on a
     * new background thread, and the merged list is posted through a Handler created on the thread
     * that delivered the batch callback, so the caller's callback runs back on that thread.
     * Cancellation is checked only at that final delivery step, after parsing has finished.
     */
    /*
     * Static-only entry point. Every request method returns the RequestTextProduct it started, or null
     * when validation stopped it before any request was made, so callers must null-check the return
     * value before trying to cancel it.
     */
    // @SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions", "deprecation"})
    // Storm Vectors

    /**
     * Callback interface for requesting Storm Vectors
     */
    public interface RequestStormVectorsCallback {

        /**
         * Callback method that returns the parsed results of the request.
         * The response and error parameters are mutually exclusive.
         *
         * @param response Holds the data for the request if it was successful
         * @param error    Holds an error instance if the request was unsuccessful
         */
        void onResponse(List<StormVector> response, Throwable error);
    }

    /**
     * Callback interface for requesting Shear Marker Instances
     */
    public interface RequestShearMarkerInstancesCallback {
        /**
         * Receives one instance per timestamp string found across all response strings. On failure
         * or cancellation the list is null and the Throwable carries the reason.
         */
        void onResponse(List<ShearMarker.Instance> response, Throwable error);
    }

    // Requests storm vectors under the baron path with no area filter. A null callback is only
    // logged and yields null without starting anything, because there is nowhere to report
    // results.
    public static RequestTextProduct requestBaronStormVectors(final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        // extended=1 is sent on every storm-vector query in this class; the radius, regional and
        // station variants add their own filters next to it.
        requestParams.put("extended", "1");
        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/baron/all.json", requestParams);
        // The batch callback delivers a list of JSON strings, and all of them are parsed and
        // merged into one list before the caller hears anything.
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                // A transport error or a missing response list goes straight to the caller with
                // the error as given, and parsing is skipped entirely.
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                // new Handler() binds to the Looper of the thread running this callback, so it
                // must be created here, before switching threads. Built inside the worker thread,
                // it would find no Looper and throw.
                final Handler uiHandler = new Handler();

                // Parsing runs on its own thread so the thread that delivered the batch is not
                // held up by JSON work; the results come back through uiHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        // Each string is parsed on its own. A JSONException in one (bad JSON, or
                        // no stormvectors object or data array) drops only that string's vectors,
                        // and the rest still reach the caller. If every string fails, the caller
                        // gets an empty list and no error.
                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cancellation is read here, after parsing. A request canceled
                                // mid-parse still spends the parse work, but it reports a
                                // cancellation Throwable instead of data.
                                if (!request.isCanceled()) {
                                    // The list is wrapped unmodifiable because it is handed out
                                    // directly; callers that need to edit it must copy it first.
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // Radius query around one point. The checks run in order: callback, then radius, then
    // coordinate, so radius 0 with a null coordinate reports the radius error. Unlike the
    // null-callback case, these failures call back synchronously before returning null.
    public static RequestTextProduct requestBaronStormVectors(LatLng coordinate,
                                                              int radius,
                                                              final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");

            return null;
        } else if (radius < 1) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : radius can't be < 1");
            // The error reaches the callback before null is returned, so the callback has already
            // run by the time the caller sees the null result.
            callback.onResponse(null, new Throwable("requestBaronStormVectors : radius can't be < 1"));

            return null;
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestBaronStormVectors : Coordinate can't be null"));

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        // Values are sent as Double.toString and Integer.toString text. For example, latitude 35.5
        // becomes "35.5" and radius 25 becomes "25".
        requestParams.put("lat", Double.toString(coordinate.latitude));
        requestParams.put("lon", Double.toString(coordinate.longitude));
        requestParams.put("radius", Integer.toString(radius));
        requestParams.put("extended", "1");

        final RequestTextProduct request = new RequestTextProduct("stormvector/baron/radius", requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                // A fresh Handler is made each time the batch callback fires, always on whichever
                // thread fired it, and it must exist before the worker thread starts.
                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // isCanceled is evaluated on the Handler's thread when the posted
                                // Runnable runs, not when the worker finished, so a cancel that
                                // lands between parsing and delivery still wins.
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // Bounding-box query. northwest supplies the west longitude and north latitude, and southeast
    // supplies the east longitude and south latitude. Latitudes pass through unchanged; only the
    // longitudes may be adjusted.
    public static RequestTextProduct requestBaronStormVectors(LatLng northwest,
                                                              LatLng southeast,
                                                              final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");

            return null;
        } else if (northwest == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : North-West coordinate can't be null");
            callback.onResponse(null, new Throwable("requestBaronStormVectors : North-West coordinate can't be null"));

            return null;
        } else if (southeast == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : South-East coordinate can't be null");
            callback.onResponse(null, new Throwable("requestBaronStormVectors : South-East coordinate can't be null"));

            return null;
        }

        // These defaults fit an ordinary box whose west longitude is below its east longitude. The
        // block below replaces at most one of the two.
        double eastLng = southeast.longitude;
        double westLng = northwest.longitude;

        // Handle ±180 degree crossing.
        if (northwest.longitude > southeast.longitude) {
            // For in-range longitudes, |diff1| is how far the box reaches east of the antimeridian
            // and |diff2| is how far it reaches west of it, both in degrees.
            final double diff1 = -180 - southeast.longitude;
            final double diff2 = northwest.longitude - 180;

            // The larger piece is kept and the other is dropped. West 170, east -175 gives 5
            // against 10, so eastLng becomes 179.999 and the query covers 170 to 179.999. West
            // 178, east -160 gives 20 against 2, so westLng becomes -179.999 and the query covers
            // -179.999 to -160.
            if (Math.abs(diff1) > Math.abs(diff2)) {
                westLng = -179.999;
            } else {
                eastLng = 179.999;
            }
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("w_lon", Double.toString(westLng));
        requestParams.put("e_lon", Double.toString(eastLng));
        requestParams.put("n_lat", Double.toString(northwest.latitude));
        requestParams.put("s_lat", Double.toString(southeast.latitude));
        requestParams.put("extended", "1");

        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/baron/region", requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        // The same parse-and-skip rule as the other variants applies: a malformed
                        // string loses only its own vectors, and the merged order follows the
                        // order of the strings.
                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // Station query. The name goes into the path verbatim through %s, so "ABC" requests
    // reports/stormvector/baron/station/ABC.json. A null or empty name fails synchronously through
    // the callback, while a whitespace-only name passes the check.
    public static RequestTextProduct requestBaronStormVectors(final String stationName,
                                                              final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : Callback can't be null");

            return null;
        } else if (stationName == null || stationName.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestBaronStormVectors : stationName == null || stationName.isEmpty()");
            callback.onResponse(null, new Throwable("requestBaronStormVectors : stationName == null || stationName.isEmpty()"));

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("extended", "1");
        final RequestTextProduct request = new RequestTextProduct(String.format("reports/stormvector/baron/station/%s.json", stationName), requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // NWS counterpart of the unfiltered baron request. The flow is the same; only the endpoint
    // path differs.
    public static RequestTextProduct requestNWSStormVectors(final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("extended", "1");
        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/nws/all.json", requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // NWS radius query, mirroring the baron radius variant with the same validation order and the
    // same lat, lon, radius and extended parameters.
    public static RequestTextProduct requestNWSStormVectors(LatLng coordinate,
                                                            int radius,
                                                            final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");

            return null;
        } else if (radius < 1) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : radius can't be < 1");
            callback.onResponse(null, new Throwable("requestNWSStormVectors : radius can't be < 1"));

            return null;
        } else if (coordinate == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNWSStormVectors : Coordinate can't be null"));

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("lat", Double.toString(coordinate.latitude));
        requestParams.put("lon", Double.toString(coordinate.longitude));
        requestParams.put("radius", Integer.toString(radius));
        requestParams.put("extended", "1");

        final RequestTextProduct request = new RequestTextProduct("stormvector/nws/radius", requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // NWS bounding-box query. It uses the same antimeridian adjustment as the baron regional
    // variant, so the same corners give the same w_lon and e_lon in both.
    public static RequestTextProduct requestNWSStormVectors(LatLng northwest,
                                                            LatLng southeast,
                                                            final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");

            return null;
        } else if (northwest == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : North-West coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNWSStormVectors : North-West coordinate can't be null"));

            return null;
        } else if (southeast == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : South-East coordinate can't be null");
            callback.onResponse(null, new Throwable("requestNWSStormVectors : South-East coordinate can't be null"));

            return null;
        }

        double eastLng = southeast.longitude;
        double westLng = northwest.longitude;

        // Handle ±180 degree crossing.
        if (northwest.longitude > southeast.longitude) {
            // Example: northwest 175, southeast -179 gives diff1 -1 and diff2 -5. Since 1 is not
            // greater than 5, eastLng becomes 179.999 and the query spans 175 to 179.999.
            final double diff1 = -180 - southeast.longitude;
            final double diff2 = northwest.longitude - 180;

            // The comparison is strict greater-than, so when the two pieces are equal the western
            // piece is kept by clamping eastLng.
            if (Math.abs(diff1) > Math.abs(diff2)) {
                westLng = -179.999;
            } else {
                eastLng = 179.999;
            }
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("w_lon", Double.toString(westLng));
        requestParams.put("e_lon", Double.toString(eastLng));
        requestParams.put("n_lat", Double.toString(northwest.latitude));
        requestParams.put("s_lat", Double.toString(southeast.latitude));
        requestParams.put("extended", "1");

        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/nws/region", requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // NWS station query. It keeps the same null-or-empty name rule as the baron station variant,
    // with the name placed under reports/stormvector/nws/station/.
    public static RequestTextProduct requestNWSStormVectors(final String stationName,
                                                            final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : Callback can't be null");

            return null;
        } else if (stationName == null || stationName.isEmpty()) {
            Log.e("VelocityWeatherAPI", "requestNWSStormVectors : stationName == null || stationName.isEmpty()");
            callback.onResponse(null, new Throwable("requestNWSStormVectors : stationName == null || stationName.isEmpty()"));

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("extended", "1");
        final RequestTextProduct request = new RequestTextProduct(String.format("reports/stormvector/nws/station/%s.json", stationName), requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // Unfiltered request against reports/stormvector/all, with no baron or nws segment in the
    // path. Response handling matches the source-specific variants.
    public static RequestTextProduct requestStormVectors(final RequestStormVectorsCallback callback) {
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");

            return null;
        }

        final RequestParams requestParams = new RequestParams();
        requestParams.put("extended", "1");
        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/all", requestParams);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<StormVector> results = new ArrayList<>();

                        for (String singleResponse : response) {
                            try {
                                JSONObject jsonObject = new JSONObject(singleResponse);
                                JSONObject stormVectorsJsonObject = jsonObject.getJSONObject("stormvectors");

                                // parseStormVectors converts each data array, and its output is
                                // appended in the order the strings arrived.
                                results.addAll(parseStormVectors(stormVectorsJsonObject.getJSONArray("data")));
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }


    // Shear Markers
    public static RequestTextProduct requestShearMarkerInstances(final RequestShearMarkerInstancesCallback callback) {
        // Lists the available shear-marker instances. A null callback stops here with a log entry
        // and a null return, and no request is started.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestShearMarkerInstances : Callback can't be null");

            return null;
        }

        // No parameters are sent for this endpoint; null is passed where the storm-vector methods
        // pass a RequestParams.
        final RequestTextProduct request = new RequestTextProduct("reports/shear_marker/instances", null);
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(List<String> response, Throwable error) {
                if (response == null || error != null) {
                    callback.onResponse(null, error);

                    return;
                }

                final Handler uiHandler = new Handler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<ShearMarker.Instance> results = new ArrayList<>();

                        // Each response string must hold shear_marker_instances.data as an array.
                        // A string missing either one is skipped whole through the JSONException
                        // catch below.
                        for (String singleResponse : response) {
                            try {
                                JSONObject instancesJsonObject = new JSONObject(singleResponse);
                                JSONObject jsonObject = instancesJsonObject.getJSONObject("shear_marker_instances");
                                JSONArray dataJsonArray = jsonObject.getJSONArray("data");

                                // Entries are appended in array order, so the result keeps both
                                // the order of the strings and the order within each data array.
                                for (int i = 0; i < dataJsonArray.length(); i++) {
                                    // optString with a null fallback yields null when the index
                                    // has no value, and such entries are skipped. Every other
                                    // entry becomes an Instance carrying only the timestamp.
                                    final String data = dataJsonArray.optString(i, null);

                                    if (data != null) {
                                        final ShearMarker.Instance instance = ShearMarker.Instance.builder()
                                                .timestamp(data)
                                                .build();

                                        results.add(instance);
                                    }
                                }
                            } catch (JSONException ignore) {

                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // As with storm vectors, a cancel that happens before this posted
                                // Runnable runs replaces the parsed list with a cancellation
                                // Throwable.
                                if (!request.isCanceled()) {
                                    callback.onResponse(Collections.unmodifiableList(results), null);
                                } else {
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return request;
    }

    // Builds one ShearMarker from a JSON object using opt getters, so absent fields never throw. A
    // missing tilt becomes 0 and a missing bti becomes NaN, following org.json defaults, and a
    // missing source stays null.
    private static ShearMarker parseShearMarker(final JSONObject jsonObject) {
        final ShearMarker.Builder shearMarker = ShearMarker.builder();

        shearMarker.tilt(jsonObject.optInt("tilt"));
        shearMarker.bti(jsonObject.optDouble("bti"));
        shearMarker.source(jsonObject.optString("source", null));

        // shear and width are each an object with value and units. When an object is absent, the
        // builder field is left unset rather than given a default.
        final JSONObject shearObjecct = jsonObject.optJSONObject("shear");

        if (shearObjecct != null) {
            shearMarker.shear(DataValue.build(shearObjecct.optDouble("value"), shearObjecct.optString("units")));
        }

        final JSONObject widthObject = jsonObject.optJSONObject("width");

        if (widthObject != null) {
            shearMarker.width(DataValue.build(widthObject.optDouble("value"), widthObject.optString("units")));
        }

        // Coordinates are stored as [longitude, latitude].
        final JSONArray coordinatesArray = jsonObject.optJSONArray("coordinates");

        if (coordinatesArray != null) {
            // Index 1 becomes the latitude and index 0 the longitude, so [-97.5, 35.2] yields
            // LatLng(35.2, -97.5). An array too short for either index leaves NaN in that
            // position.
            shearMarker.coordinate(new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
        }

        return shearMarker.build();
    }


    // ------------- Part 13 (was VelocityWeatherAPI.13.java) ------------- //

    /*
     * Issues asynchronous storm-vector, hurricane-hunter and spaghetti-plot report requests and turns
     * their JSON responses into model objects. Each public request method checks its arguments, puts
     * query values into RequestParams and starts a RequestTextProduct batch request. It returns that
     * request so the caller can cancel it. When the batch callback fires, a Handler is created on the
     * callback's thread and a worker thread parses every JSON string through one of the private parse
     * methods. The merged list is then posted back through that Handler to the caller's callback.
     * Strings and records that fail to parse are dropped, so a successful result can still carry an
     * empty list.
     */
    /*
     * All members shown are static, and each call builds its own request and result list. Nothing is
     * shared between calls except the dateFormat formatter used to parse times.
     */

/**
 * Same contract as RequestStormVectorsCallback, but for hurricane hunter entries.
 */
public interface RequestHurricaneHuntersCallback
        {
        void onResponse(List<HurricaneHunter> hurricaneHunterList, Throwable error);
        }

/**
 * Same contract again; each SpaghettiPlot holds the models read from one entry of a response data
 * array.
 */
public interface RequestSpaghettiPlotsCallback
        {
        void onResponse(List<SpaghettiPlot> spaghettiPlotList, Throwable error);
        }

/**
 * Requests storm vectors around one coordinate. Any failed check returns null. Except when the
 * callback itself is null, the error also reaches the callback synchronously, before this method
 * returns.
 */
public static RequestTextProduct requestStormVectors(LatLng coordinate, int radius, final RequestStormVectorsCallback callback)
        {
        // A null callback has nowhere to report to, so this case only logs and returns null.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
        return null;
        }

        // A radius of zero or below is rejected before any network work starts.
        if (radius < 1)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : radius can't be < 1");
        callback.onResponse(null, new Throwable("requestStormVectors : radius can't be < 1"));
        return null;
        }

        if (coordinate == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Coordinate can't be null");
        callback.onResponse(null, new Throwable("requestStormVectors : Coordinate can't be null"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));
        params.put("radius", Integer.toString(radius));
        params.put("extended", "1");

        // Kept final so that the nested callbacks can read its cancel state when the parsed result
        // is ready.
        final RequestTextProduct request = new RequestTextProduct("stormvector/radius", params);

        // requestBatchProduct hands back a list of raw JSON strings; all of them are parsed and
        // merged into one result below.
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        // A batch error, or a missing list, is forwarded as is. If the list is null while the
        // error is also null, the callback receives two nulls.
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// Handler() binds to the Looper of the thread running this batch callback, so the final result
// comes back on that thread. That thread must have a Looper for this constructor to succeed.
final Handler handler = new Handler();

        // Parsing runs on a new thread so that large payloads don't block the callback's thread;
        // one thread is started per response.
        new Thread(new Runnable()
        {
@Override
public void run()
        {
// Only the worker thread touches this list until it is handed to the Handler, so no locking is
// used.
final List<StormVector> stormVectorList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        // Each string must contain stormvectors.data. A string that is not valid JSON or lacks
        // those keys is skipped as a whole, while records inside a valid array are filtered one by
        // one in parseStormVectors.
        stormVectorList.addAll(parseStormVectors(jsonObject.getJSONObject("stormvectors").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        // Posting through the Handler means the callback always runs on the Handler's thread and
        // never on the worker thread.
        handler.post(new Runnable()
        {
@Override
public void run()
        {
        // Cancellation is checked only here, after parsing has finished. A cancel during parsing
        // still pays for the parse but suppresses the list.
        if (!request.isCanceled())
        {
        // Wrapped as unmodifiable so that callers can't change the delivered list.
        callback.onResponse(Collections.unmodifiableList(stormVectorList), null);
        }
        else
        {
        callback.onResponse(null, new Throwable("The request was canceled"));
        }
        }
        });
        }
        }).start();
        }
        });

        // Returned before any result exists; the callback fires later, so the caller can hold this
        // to cancel.
        return request;
        }

/**
 * Get storm vectors
 *
 * @param northwest the northwest corner of the region.
 * @param southeast the southeast corner of the region.
 * @param callback  the callback
 */
public static RequestTextProduct requestStormVectors(LatLng northwest, LatLng southeast, final RequestStormVectorsCallback callback)
        {
        // Same rule as in the radius variant: a null callback is only logged.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
        return null;
        }

        if (northwest == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : North-West coordinate can't be null");
        callback.onResponse(null, new Throwable("requestStormVectors : North-West coordinate can't be null"));
        return null;
        }

        if (southeast == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : South-East coordinate can't be null");
        callback.onResponse(null, new Throwable("requestStormVectors : South-East coordinate can't be null"));
        return null;
        }

        // When the region does not wrap, the west and east edges come straight from the two
        // corners.
        double eastLongitude = southeast.longitude, westLongitude = northwest.longitude;

        // The region crosses the antimeridian: clip it to the side that keeps the larger part
        if (northwest.longitude > southeast.longitude)
        {
        // se measures how far the east edge lies from -180, and nw how far the west edge lies from
        // 180. For example, a northwest longitude of 170 and a southeast longitude of -150 give se
        // = 30 and nw = 10. The western strip is then dropped, and the query covers -179.999 to
        // -150.
        double se = Math.abs(-180 - southeast.longitude), nw = Math.abs(northwest.longitude - 180);

        // A tie (se equal to nw) takes the else branch, which keeps the western part up to
        // 179.999.
        if (se > nw)
        westLongitude = -179.999;
        else
        eastLongitude = 179.999;
        }

        RequestParams params = new RequestParams();

        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        // Latitudes are sent unchanged from the two corners, with no check that n_lat is greater
        // than s_lat.
        params.put("n_lat", Double.toString(northwest.latitude));
        params.put("s_lat", Double.toString(southeast.latitude));
        params.put("extended", "1");

        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/region", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// From here on, handling matches the radius variant: parse on a worker thread, deliver on this
// Handler's thread, and check cancellation at delivery.
final Handler handler = new Handler();

        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<StormVector> stormVectorList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        stormVectorList.addAll(parseStormVectors(jsonObject.getJSONObject("stormvectors").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(stormVectorList), null);
        }
        else
        {
        callback.onResponse(null, new Throwable("The request was canceled"));
        }
        }
        });
        }
        }).start();
        }
        });

        return request;
        }

/**
 * Get storm vectors
 *
 * @param stationName the station identifier
 * @param callback    the callback
 */
public static RequestTextProduct requestStormVectors(String stationName, final RequestStormVectorsCallback callback)
        {
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
        return null;
        }

        // Both null and empty names are rejected, since the name becomes part of the request path.
        if (stationName == null || stationName.isEmpty())
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : stationName == null || stationName.isEmpty()");
        callback.onResponse(null, new Throwable("requestStormVectors : stationName == null || stationName.isEmpty()"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("extended", "1");

        // The station name goes into the path unchanged, so "ABC" yields
        // reports/stormvector/station/ABC.json. Only extended=1 is sent as a parameter.
        final RequestTextProduct request = new RequestTextProduct(String.format("reports/stormvector/station/%s.json", stationName), params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// Same worker-thread parse and Handler delivery as the other storm-vector requests.
final Handler handler = new Handler();

        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<StormVector> stormVectorList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        stormVectorList.addAll(parseStormVectors(jsonObject.getJSONObject("stormvectors").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(stormVectorList), null);
        }
        else
        {
        callback.onResponse(null, new Throwable("The request was canceled"));
        }
        }
        });
        }
        }).start();
        }
        });

        return request;
        }

/**
 * Turns one data array into StormVector objects and skips any record whose required fields fail.
 * Optional measurements are set on the builder only when their object is present. Returns a new
 * list, possibly empty, never null.
 */
private static List<StormVector> parseStormVectors(JSONArray jsonArray)
        {
        List<StormVector> stormVectorList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
        try
        {
        JSONObject storm = jsonArray.optJSONObject(i);
        JSONArray coordinates = storm.getJSONArray("coordinates");
        // Coordinates are ordered [longitude, latitude], so index 1 becomes the LatLng latitude
        // and index 0 the longitude.
        LatLng location = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
        JSONObject movement = storm.getJSONObject("movement");
        // Heading and speed are read with getJSONObject and getDouble. A storm lacking either one
        // throws JSONException and is skipped entirely. Both values are narrowed to float.
        DataValue heading = DataValue.build((float)movement.getJSONObject("heading").getDouble("value"), movement.getJSONObject("heading").getString("units"));
        StormVector.Builder builder = StormVector.builder(location,
        DataValue.build((float)movement.getJSONObject("speed").getDouble("value"),
        movement.getJSONObject("speed").getString("units")),
        heading);

        // The id is optional; a missing id leaves the identifier null.
        builder.identifier(storm.optString("id", null));

        JSONObject height = storm.optJSONObject("height");

        // optDouble yields NaN when value is absent, so a height object without a value gives a
        // NaN DataValue instead of being skipped.
        if (height != null)
        builder.height(DataValue.build(height.optDouble("value"), height.optString("units", null)));

        JSONObject top = storm.optJSONObject("top");

        if (top != null)
        builder.top(DataValue.build(top.optDouble("value"), top.optString("units", null)));

        JSONObject vil = storm.optJSONObject("vil");

        if (vil != null)
        builder.vil(DataValue.build(vil.optDouble("value"), vil.optString("units", null)));

        JSONObject maxReflectivity = storm.optJSONObject("max_reflectivity");

        if (maxReflectivity != null)
        builder.maxReflectivity(DataValue.build(maxReflectivity.optDouble("value"), maxReflectivity.optString("units", null)));

        // Hail carries three independent optional values: chance, chance_of_severe and size. Each
        // is set only if its own object exists.
        JSONObject hail = storm.optJSONObject("hail");

        if (hail != null)
        {
        JSONObject hailChance = hail.optJSONObject("chance");

        if (hailChance != null)
        {
        builder.hail(DataValue.build(hailChance.optDouble("value"), hailChance.optString("units", null)));
        }

        JSONObject hailSevere = hail.optJSONObject("chance_of_severe");

        if (hailSevere != null)
        {
        builder.severeHail(DataValue.build(hailSevere.optDouble("value"), hailSevere.optString("units", null)));
        }

        JSONObject hailSizeObject = hail.optJSONObject("size");

        if (hailSizeObject != null)
        {
        builder.hailSize(DataValue.build(hailSizeObject.optDouble("value"), hailSizeObject.optString("units", null)));
        }
        }

        JSONObject shear = storm.optJSONObject("shear");

        if (shear != null)
        {
        builder.shearRate(DataValue.build(shear.optDouble("value"), shear.optString("units", null)));
        }

        // bti is always set on the builder; optDouble gives NaN when the key is missing.
        builder.bti(storm.optDouble("bti"));

        // A type string takes precedence; flags are read only when type is absent.
        String type = storm.optString("type", null);

        if (type != null)
        {
        // Both tornado labels collapse to "Tornado", and "High Winds" becomes "High winds". Any
        // unlisted label falls through to "Storm".
        switch (type)
        {
        case "Tornado - Possible":
        case "Tornado - High Probability":
        builder.type("Tornado");
        break;
        case "Hail":
        builder.type("Hail");
        break;
        case "Extreme Hail":
        builder.type("Extreme Hail");
        break;
        case "High Winds":
        builder.type("High winds");
        break;
        default:
        builder.type("Storm");
        }
        }
        else
        {
        JSONObject flags = storm.optJSONObject("flags");

        if (flags != null)
        {
        // Flags missing from the object read as false through optBoolean.
        boolean hail2 = flags.optBoolean("hail"), meso = flags.optBoolean("meso"), severeHail = flags.optBoolean("severe_hail"), tvs = flags.optBoolean("tvs");

        // Flags are ranked tvs, meso, severe_hail, then hail, so a storm flagged both meso and
        // hail is typed "MESO". If neither type nor flags exist, no type is set at all.
        if (tvs)
        builder.type("TVS");
        else if (meso)
        builder.type("MESO");
        else if (severeHail)
        builder.type("Severe Hail");
        else if (hail2)
        builder.type("Hail");
        else
        builder.type("Storm");
        }
        }

        stormVectorList.add(builder.build());
        }
        catch (JSONException exception)
        {
        // A failing record is dropped, and later records in the array are still processed.
        continue;
        }
        }

        return stormVectorList;
        }

/**
 * Get information about Tropical Hurricane Hunters.
 *
 * @param maxAge   maximum age of the returned reports
 * @param callback the callback
 */
public static RequestTextProduct requestHurricaneHunters(int maxAge, final RequestHurricaneHuntersCallback callback)
        {
        // Same null-callback rule: log and return null without a callback.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestHurricaneHunters : Callback can't be null");
        return null;
        }

        // A maxAge of 0 is accepted; only negative values are rejected.
        if (maxAge < 0)
        {
        Log.e("VelocityWeatherAPI", "requestHurricaneHunters : maxAge can't be < 0");
        callback.onResponse(null, new Throwable("requestHurricaneHunters : maxAge can't be < 0"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("max_age", Integer.toString(maxAge));

        // Fixed endpoint path; max_age is the only parameter sent.
        final RequestTextProduct request = new RequestTextProduct("reports/tropical/hurricane_hunter/us/all.json", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// Threading and cancellation are handled exactly as in the storm-vector requests.
final Handler handler = new Handler();

        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<HurricaneHunter> hurricaneHunterList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        // Each string must hold hurricane_hunter.data; otherwise that whole string is skipped.
        hurricaneHunterList.addAll(parseHurricaneHunters(jsonObject.getJSONObject("hurricane_hunter").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(hurricaneHunterList), null);
        }
        else
        {
        callback.onResponse(null, new Throwable("The request was canceled"));
        }
        }
        });
        }
        }).start();
        }
        });

        return request;
        }

/**
 * Builds one HurricaneHunter for each entry that has an aircraft_id, adding its points and vortex
 * reports when those arrays exist. Unlike parseStormVectors, it reads almost everything with opt
 * methods. Malformed values therefore usually become NaN or null fields instead of dropping the
 * entry.
 */
private static List<HurricaneHunter> parseHurricaneHunters(JSONArray jsonArray)
        {
        List<HurricaneHunter> hurricaneHunterList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
        // Entries that are not objects are skipped.
        JSONObject hurricaneObject = jsonArray.optJSONObject(i);

        if (hurricaneObject == null)
        continue;

        // aircraft_id is the only required field, and it is also passed to every point built
        // below.
        String aircraftId = hurricaneObject.optString("aircraft_id", null);

        if (aircraftId == null)
        continue;

        HurricaneHunter.Builder hurricaneBuilder = HurricaneHunter.builder(aircraftId);

        // Basin, mission and source strings are optional and stay null when absent.
        hurricaneBuilder.basin(hurricaneObject.optString("basin", null));
        hurricaneBuilder.missionName(hurricaneObject.optString("mission_name", null));
        hurricaneBuilder.missionNumber(hurricaneObject.optString("mission_number", null));
        hurricaneBuilder.source(hurricaneObject.optString("source", null));

        // Without a points array, hunterPoints is never called on the builder.
        JSONArray pointsArray = hurricaneObject.optJSONArray("points");

        if (pointsArray != null)
        {
        List<HurricaneHunter.Point> pointList = new ArrayList<>();

        for (int j = 0; j < pointsArray.length(); j++)
        {
        JSONObject pointObject = pointsArray.optJSONObject(j);

        if (pointObject == null)
        continue;

        // Points without coordinates are skipped. Coordinates that lack an entry still pass, and
        // the missing entry becomes NaN through optDouble.
        JSONArray coordinates = pointObject.optJSONArray("coordinates");

        if (coordinates == null)
        continue;

        // The first argument is 1 for the first point added to pointList and 0 for every later
        // one. Skipped points don't count, so if the first entry lacks coordinates, the second one
        // gets the 1. Coordinates are [longitude, latitude], as for storms.
        HurricaneHunter.Point.Builder pointBuilder = HurricaneHunter.Point.builder(pointList.size() > 0 ? 0 : 1, aircraftId, new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));

        try
        {
        // A time that can't be parsed is ignored, and the point is kept without a time.
        pointBuilder.time(dateFormat.get().parse(pointObject.optString("time")));
        }
        catch (ParseException exception)
        {
        }

        JSONObject altitudeObject = pointObject.optJSONObject("altitude");

        if (altitudeObject != null)
        {
        pointBuilder.altitude(DataValue.build(altitudeObject.optDouble("value"), altitudeObject.optString("units", null)));
        }

        JSONObject windObject = pointObject.optJSONObject("wind");

        if (windObject != null)
        {
        JSONObject speedObject = windObject.optJSONObject("speed");

        if (speedObject != null)
        {
        pointBuilder.windSpeed(DataValue.build(speedObject.optDouble("value"), speedObject.optString("units", null)));
        }

        JSONObject directionObject = windObject.optJSONObject("direction");

        if (directionObject != null)
        {
        pointBuilder.windDirection(DataValue.build(directionObject.optDouble("value"), directionObject.optString("units", null)));
        }

        // The report string is read whenever a wind object exists, even if speed and direction are
        // absent.
        pointBuilder.windReport(windObject.optString("report", null));
        }

        JSONObject temperatureObject = pointObject.optJSONObject("temperature");

        if (temperatureObject != null)
        {
        pointBuilder.temperature(DataValue.build(temperatureObject.optDouble("value"), temperatureObject.optString("units", null)));
        }

        // The turbulence values are plain strings copied as they are, each null when missing.
        JSONObject turbulenceObject = pointObject.optJSONObject("turbulence");

        if (turbulenceObject != null)
        {
        pointBuilder.turbulenceFrequency(turbulenceObject.optString("frequency", null));
        pointBuilder.turbulenceLocation(turbulenceObject.optString("location", null));
        pointBuilder.turbulenceType(turbulenceObject.optString("type", null));
        }

        pointList.add(pointBuilder.build());
        }

        // This list may be empty if every point was skipped.
        hurricaneBuilder.hunterPoints(pointList);
        }

        JSONArray vortexArray = hurricaneObject.optJSONArray("vortex_reports");

        if (vortexArray != null)
        {
        List<HurricaneHunter.VortexReport> vortexReportList = new ArrayList<>();

        for (int j = 0; j < vortexArray.length(); j++)
        {
        JSONObject vortexObject = vortexArray.optJSONObject(j);

        if (vortexObject == null)
        continue;

        JSONArray coordinates = vortexObject.optJSONArray("coordinates");

        if (coordinates == null)
        continue;

        // A vortex report needs only coordinates; its time and eye temperatures are optional.
        HurricaneHunter.VortexReport.Builder vortexReportBuilder = HurricaneHunter.VortexReport.builder(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));

        try
        {
        vortexReportBuilder.time(dateFormat.get().parse(vortexObject.optString("time")));
        }
        catch (ParseException exception)
        {
        }

        // A missing eye or eye.temperature throws here and is swallowed, so the report is still
        // added without temperature data.
        try
        {
        JSONObject temperatureObject = vortexObject.getJSONObject("eye").getJSONObject("temperature");

        JSONObject maxObject = temperatureObject.optJSONObject("max");

        if (maxObject != null)
        {
        vortexReportBuilder.temperatureMax(DataValue.build(maxObject.optDouble("value"), maxObject.optString("units", null)));
        }

        // This key is dewPoint in camelCase, unlike the snake_case keys used elsewhere.
        JSONObject dewPointObject = temperatureObject.optJSONObject("dewPoint");

        if (dewPointObject != null)
        {
        vortexReportBuilder.dewPoint(DataValue.build(dewPointObject.optDouble("value"), dewPointObject.optString("units", null)));
        }
        }
        catch (JSONException exception)
        {
        }

        vortexReportList.add(vortexReportBuilder.build());
        }

        hurricaneBuilder.vortexReports(vortexReportList);
        }

        // Every accepted aircraft entry yields exactly one HurricaneHunter, even with no points or
        // reports.
        hurricaneHunterList.add(hurricaneBuilder.build());
        }

        return hurricaneHunterList;
        }

/**
 * Get tropical spaghetti plot data
 *
 * @param maxAge   maximum age of the returned reports
 * @param callback the callback
 */
public static RequestTextProduct requestSpaghettiPlots(int maxAge, final RequestSpaghettiPlotsCallback callback)
        {
        // Same null-callback rule as the other request methods.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : Callback can't be null");
        return null;
        }

        // As with hurricane hunters, a maxAge of 0 is valid.
        if (maxAge < 0)
        {
        Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : maxAge can't be < 0");
        callback.onResponse(null, new Throwable("requestSpaghettiPlots : maxAge can't be < 0"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("max_age", Integer.toString(maxAge));

        final RequestTextProduct request = new RequestTextProduct("reports/tropical/spaghetti_plot/us/all.json", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

final Handler handler = new Handler();

        // Same worker-thread parse, Handler delivery and cancellation check as the other requests.
        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<SpaghettiPlot> spaghettiPlotList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        // Each string must hold spaghetti_plot.data; otherwise that string is skipped.
        spaghettiPlotList.addAll(parseSpaghettiPlots(jsonObject.getJSONObject("spaghetti_plot").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(spaghettiPlotList), null);
        }
        else
        {
        callback.onResponse(null, new Throwable("The request was canceled"));
        }
        }
        });
        }
        }).start();
        }
        });

        return request;
        }

/**
 * Parses three nested levels (plots, models and points), each with its own catch, so a JSON
 * failure drops only the innermost item it occurs in. A plot is still kept when all its models
 * fail, leaving an empty model list.
 */
private static List<SpaghettiPlot> parseSpaghettiPlots(JSONArray jsonArray)
        {
        List<SpaghettiPlot> spaghettiPlotList = new ArrayList<>();

        for (int a = 0; a < jsonArray.length(); a++)
        {
        try
        {
        JSONObject jsonObject = jsonArray.getJSONObject(a);
        // The models array is required; without it the whole plot entry is skipped.
        JSONArray models = jsonObject.getJSONArray("models");
        List<SpaghettiPlot.Model> modelList = new ArrayList<>();

        for (int i = 0; i < models.length(); i++)
        {
        try
        {
        JSONObject model = models.getJSONObject(i);
        // Name and color are required; Color.parseColor turns a string such as "#FF0000" into a
        // packed ARGB int.
        SpaghettiPlot.Model.Builder builder = SpaghettiPlot.Model.builder(model.getString("name"), Color.parseColor(model.getString("color")));
        List<SpaghettiPlot.Model.Point> pointList = new ArrayList<>();
        // A missing points array drops only this model.
        JSONArray points = model.getJSONArray("points");

        for (int j = 0; j < points.length(); j++)
        {
        try
        {
        JSONObject point = points.getJSONObject(j);
        JSONArray coordinates = point.getJSONArray("coordinates");
        // Again in [longitude, latitude] order.
        LatLng location = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
        // Unlike hurricane hunter points, a spaghetti point whose time fails to parse is dropped,
        // not kept without a time.
        Date time = dateFormat.get().parse(point.getString("time"));

        pointList.add(new SpaghettiPlot.Model.Point(location, time));
        }
        catch (JSONException | ParseException exception)
        {
        continue;
        }
        }

        // A model whose points all failed is still added, with an empty point list.
        modelList.add(builder.points(pointList).build());
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        // Plots keep the order of the data array, minus any skipped entries.
        spaghettiPlotList.add(new SpaghettiPlot(modelList));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        return spaghettiPlotList;
        }
        
    // ------------- Part 14 (was VelocityWeatherAPI.14.java) ------------- //

    /*
     * Fetches tropical cyclone reports, radar and drop-pin station lists, product legends and city
     * search results from remote services, and hands each result to a caller-supplied callback. Each
     * public method checks its arguments, starts a request through RequestTextProduct or APIClient,
     * and returns that request object or task, or null when the arguments are rejected. When a
     * response arrives, a Handler is created on the thread that delivered it, the JSON is turned into
     * model objects on a fresh Thread, and the list is posted back through that Handler.
     * requestTropicalCyclones runs the history and cone requests together and waits on a latch until
     * both have answered before merging their results by storm name.
     */


	/**
	 * An interface for receiving all the tropical cyclones that are currently being tracked.
	 */
	public interface RequestTropicalCyclonesCallback
	{
		void onResponse(@Nullable List<TropicalCyclone> tropicalCyclones, @Nullable Throwable error);
	}

	/**
	 * Requests the tropical weather histories and cones for the US.
	 *
	 * @param maxAge       The amount of hours worth of data to fetch.
	 * @param callback     A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestTropicalCyclones(final int maxAge, @Nullable final RequestTropicalCyclonesCallback callback)
	{
		// A null callback leaves no way to report anything, so the method only logs and returns
		// null; every later rejection is reported through the callback synchronously, before the
		// method returns null.
		if (callback == null)
		{
			Log.e(TAG, "requestTropicalCyclones : Callback can't be null");
			return null;
		}
		if (maxAge < 0)
		{
			Log.e(TAG, "requestTropicalCyclones : maxAge can't be < 0");
			callback.onResponse(null, new Throwable("requestTropicalCyclones : maxAge can't be < 0"));
			return null;
		}

		// The task blocks in the background until both sub-requests have answered, then pairs
		// their results in onPostExecute; the returned task is the only handle the caller gets,
		// since the two inner request objects are not kept.
		return (new AsyncTask<Void, Void, TropicalData>()
		{
			@Override protected TropicalData doInBackground(Void... voids)
			{
				return fetchTropicalData(voids);
			}

			@Override protected void onPostExecute(TropicalData tropicalData)
			{
				deliverTropicalData(tropicalData);
			}

			// Merges histories and cones into TropicalCyclone objects on a separate thread and
			// posts the list back through a Handler bound to the thread running onPostExecute, so
			// the pairing loops never run on that thread.
			protected void deliverTropicalData(final TropicalData data)
			{
				super.onPostExecute(data);

				// The no-argument Handler constructor binds to the current thread's Looper, so the
				// final callback runs on the thread that ran onPostExecute.
				final Handler handler = new Handler();
				(new Thread(new Runnable() {
					@Override public void run()
					{
						final List<TropicalCyclone> result = new ArrayList<>();
						// With histories present, every history becomes one cyclone and cones with
						// no matching history are left out; with histories [A, B] and cones [B,
						// C], the result is A with the placeholder cone and B with cone B, and C
						// is not included.
						if (!data.histories.isEmpty())
						{
							TropicalCyclone.Cone nullCone = TropicalCyclone.Cone.builder("Null Cone").build();
							for (TropicalCyclone.History history : data.histories)
							{
								// Every cyclone must carry a cone object, so an unmatched history
								// gets one shared placeholder built once before the loop rather
								// than null.
								TropicalCyclone.Cone relatedCone = nullCone;
								for (TropicalCyclone.Cone cone : data.cones)
								{
									// TextUtils.equals treats two null names as equal, and only
									// the first cone with a matching name is used.
									if (TextUtils.equals(cone.name, history.name))
									{
										relatedCone = cone;
										break;
									}
								}
								result.add(new TropicalCyclone(history.name, history, relatedCone));
							}
						}
						else
						{
							// With no histories, each cone becomes its own cyclone paired with a
							// shared placeholder history, so the result is empty only when both
							// lists are empty.
							TropicalCyclone.History nullHistory = TropicalCyclone.History.builder("Null History").build();
							for (TropicalCyclone.Cone cone : data.cones)
							{
								result.add(new TropicalCyclone(cone.name, nullHistory, cone));
							}
						}

						handler.post(new Runnable() {
							@Override public void run()
							{
								// A non-empty list can be delivered together with a non-null
								// error, because data.error is set independently of whether either
								// list was filled.
								callback.onResponse(Collections.unmodifiableList(result), data.error);
							}
						});
					}
				})).start();
			}

			// Starts both sub-requests from this background thread and blocks until each callback
			// has counted down once; both callbacks write into the same TropicalData object.
			protected TropicalData fetchTropicalData(Void... voids)
			{
				final TropicalData data = new TropicalData();
				// The count is 2, one per sub-request; each callback counts down on success,
				// failure and cancellation alike, so await returns only after both have answered.
				final CountDownLatch latch = new CountDownLatch(2);

				RequestTropicalHistoriesCallback historyRequestTask = new RequestTropicalHistoriesCallback() {
					@Override public void onResponse(@Nullable List<TropicalCyclone.History> tropicalHistories, @Nullable Throwable error)
					{
						if (tropicalHistories != null && error == null)
						{
							data.histories.addAll(tropicalHistories);
						}
						// This is written even when it is null, so data.error holds whatever error
						// was passed to whichever of the two callbacks ran last.
						data.error = error;
						latch.countDown();
					}
				};
				requestTropicalHistories(maxAge, historyRequestTask);

				RequestTropicalConesCallback coneRequestTask = new RequestTropicalConesCallback() {
					@Override public void onResponse(@Nullable List<TropicalCyclone.Cone> tropicalCones, @Nullable Throwable error)
					{
						if (tropicalCones != null && error == null)
						{
							data.cones.addAll(tropicalCones);
						}
						data.error = error;
						latch.countDown();
					}
				};
				requestTropicalCones(maxAge, coneRequestTask);

				try
				{
					// If the wait is interrupted, the stack trace is printed and the data
					// collected so far is returned, possibly with one or both lists still empty.
					latch.await();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				return data;
			}
		}).execute();
	}

	/**
	 * An interface for receiving historical information related to currently tracked tropical cyclones.
	 */
	public interface RequestTropicalHistoriesCallback
	{
		void onResponse(@Nullable List<TropicalCyclone.History> tropicalHistories, @Nullable Throwable error);
	}

	/**
	 * Requests a tropical cyclone history report for One or more tropical cyclones in US.
	 *
	 * @param maxAge   The maximum age, in hours, of the report to return.
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static RequestTextProduct requestTropicalHistories(int maxAge, @Nullable final RequestTropicalHistoriesCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestTropicalHistories : Callback can't be null");
			return null;
		}
		if (maxAge < 0)
		{
			Log.e(TAG, "requestTropicalHistories : maxAge can't be < 0");
			callback.onResponse(null, new Throwable("requestTropicalHistories : maxAge can't be < 0"));
			return null;
		}

		// Both tropical requests pass max_age as a decimal string, so a maxAge of 12 is sent as
		// "12".
		String product = "reports/tropical/tropical_history/us/all.json";
		RequestParams params = new RequestParams();
		params.put("max_age", Integer.toString(maxAge));

		final RequestTextProduct current = new RequestTextProduct(product, params);
		// The batch request yields a list of JSON documents; each is parsed on its own so that
		// results from several documents are appended into one list.
		current.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
			@Override
			public void onResponse(@Nullable final List<String> resultBatch, @Nullable Throwable error) {
				if (resultBatch != null && error == null) {
					// Created inside the response callback, so the parsed list is posted back to
					// the thread that delivered the response rather than to the parsing thread.
					final Handler handler = new Handler();
					(new Thread(new Runnable() {
						@Override
						public void run() {
							final List<TropicalCyclone.History> result = new ArrayList<>();
							for (String batch : resultBatch) {
								// Each document must hold tropical_history.data as an array; a
								// document that fails to parse or lacks these keys adds nothing,
								// and the others are still used.
								try {
									JSONObject jsonObject = new JSONObject(batch);
									JSONObject tropicalHistory = jsonObject.getJSONObject("tropical_history");
									JSONArray data = tropicalHistory.getJSONArray("data");
									result.addAll(parseHistories(data));
								} catch (JSONException ignored) {
								}
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									// Cancellation is checked only at delivery time, so a request
									// cancelled while parsing still reports a cancellation error
									// and discards the parsed list.
									if (!current.isCanceled()) {
										callback.onResponse(Collections.unmodifiableList(result), null);
									} else {
										callback.onResponse(null, new Throwable("The request was canceled"));
									}
								}
							});

						}
					})).start();
				} else {
					// Transport failures and empty responses skip parsing and pass the original
					// error straight through on the calling thread.
					callback.onResponse(null, error);
				}
			}
		});

		return current;
	}

	/**
	 * An interface for receiving forecast information related to currently tracked tropical cyclones.
	 */
	public interface RequestTropicalConesCallback
	{
		void onResponse(@Nullable List<TropicalCyclone.Cone> tropicalCones, @Nullable Throwable error);
	}

	/**
	 * Requests a tropical cyclone cone forecast report for One or more tropical cyclones.
	 *
	 * @param maxAge   The maximum age, in hours, of the report to return.
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static RequestTextProduct requestTropicalCones(int maxAge, @Nullable final RequestTropicalConesCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestTropicalCones : Callback can't be null");
			return null;
		}
		if (maxAge < 0)
		{
			Log.e(TAG, "requestTropicalCones : maxAge can't be < 0");
			callback.onResponse(null, new Throwable("requestTropicalCones : maxAge can't be < 0"));
			return null;
		}

		// Mirrors requestTropicalHistories, except that each document is read from the
		// cone_forecast.data array and parsed with parseCones.
		String product = "reports/tropical/cone_forecast/us/all.json";
		RequestParams params = new RequestParams();
		params.put("max_age", Integer.toString(maxAge));

		final RequestTextProduct current = new RequestTextProduct(product, params);
		current.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
			@Override public void onResponse(@Nullable final List<String> resultBatch, @Nullable Throwable error)
			{
				if (resultBatch != null && error == null)
				{
					final Handler handler = new Handler();
					(new Thread(new Runnable() {
						@Override public void run()
						{
							final List<TropicalCyclone.Cone> result = new ArrayList<>();
							for (String batch : resultBatch)
							{
								try
								{
									JSONObject jsonObject = new JSONObject(batch);
									JSONObject coreForecast = jsonObject.getJSONObject("cone_forecast");
									JSONArray data = coreForecast.getJSONArray("data");
									result.addAll(parseCones(data));
								}
								catch (JSONException e)
								{
								}
							}

							handler.post(new Runnable() {
								@Override public void run()
								{
									if (!current.isCanceled())
									{
										// The parsed list is passed on as built, not wrapped in an
										// unmodifiable view.
										callback.onResponse(result, null);
									}
									else
									{
										callback.onResponse(null, new Throwable("The request was canceled"));
									}
								}
							});
						}
					})).start();
				}
				else
				{
					callback.onResponse(null, error);
				}
			}
		});

		return current;
	}

	/**
	 * Builds one Cone per object entry in the array and skips entries that are not objects; every
	 * nested section is optional, so a cone can come back with only a name.
	 */
	private static List<TropicalCyclone.Cone> parseCones(JSONArray jsonArray)
	{
		List<TropicalCyclone.Cone> tropicalCones = new ArrayList<>();
		for (int index = 0; index < jsonArray.length(); index++)
		{
			JSONObject entry = jsonArray.optJSONObject(index);
			if (entry != null)
			{
				// optString without a fallback returns an empty string when "name" is missing, so
				// cones and their points always carry a non-null name for matching against
				// histories.
				TropicalCyclone.Cone.Builder coneBuilder = TropicalCyclone.Cone.builder(entry.optString("name"));
				coneBuilder.source(entry.optString("source", null));
				coneBuilder.type(entry.optString("type", null));
				
				JSONObject tempObject = entry.optJSONObject("movement");
				if (tempObject != null)
				{
					JSONObject directionObject = tempObject.optJSONObject("direction");
					if (directionObject != null)
					{
						// optDouble returns NaN when "value" is missing, so a direction object
						// without a value still produces a DataValue, holding NaN.
						coneBuilder.direction(DataValue.build(directionObject.optDouble("value"), directionObject.optString("units", null)));
					}
					JSONObject speedObject = tempObject.optJSONObject("speed");
					if (speedObject != null)
					{
						coneBuilder.speed(DataValue.build(speedObject.optDouble("value"), speedObject.optString("units", null)));
					}
				}
				tempObject = entry.optJSONObject("pressure");
				if (tempObject != null)
				{
					coneBuilder.pressure(DataValue.build(tempObject.optDouble("value"), tempObject.optString("units", null)));
				}

				// Each point object needs a coordinates array to be kept; point objects without
				// one are skipped and do not count towards the point-type numbering.
				JSONArray csArray = entry.optJSONArray("points");
				if (csArray != null)
				{
					List<TropicalCyclone.Point> tropicalPoints = new ArrayList<>();
					for (int jIndex = 0; jIndex < csArray.length(); jIndex++)
					{
						JSONObject tropicalsObj = csArray.optJSONObject(jIndex);
						if (tropicalsObj != null)
						{
							JSONArray coordinatesArray = tropicalsObj.optJSONArray("coordinates");
							if (coordinatesArray != null) {
								// Point type: 1 for the first two points, 2 for the rest
								TropicalCyclone.Point.Builder pointBuilder = TropicalCyclone.Point.builder(tropicalPoints.size() > 1 ? 2 : 1, new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
								pointBuilder.name(entry.optString("name"));

								try
								{
									// A missing or unparseable time leaves the point's time unset
									// instead of rejecting the point.
									Date time = JSON_DATE_FORMAT.get().parse(tropicalsObj.optString("time"));
									pointBuilder.time(time);
								}
								catch (ParseException ex)
								{
									// The time will be null in this case
								}
								// The cone radius and its endpoint list are set only when
								// cone_radius exists; endpoints are longitude-first pairs like the
								// point coordinates, and entries that are not arrays are dropped.
								JSONObject obj = tropicalsObj.optJSONObject("cone_radius");
								if (obj != null)
								{
									pointBuilder.coneRadius(DataValue.build(obj.optDouble("value"), obj.optString("units", null)));

									List<LatLng> endPoints = new ArrayList<>();
									JSONArray endPointsArray = obj.optJSONArray("endpoints");
									if (endPointsArray != null)
									{
										for (int kIndex = 0; kIndex < endPointsArray.length(); kIndex++)
										{
											JSONArray endPointArray = endPointsArray.optJSONArray(kIndex);
											if (endPointArray != null)
											{
												endPoints.add(new LatLng(endPointArray.optDouble(1), endPointArray.optDouble(0)));
											}
										}
									}
									pointBuilder.endPoints(endPoints);
								}

								obj = tropicalsObj.optJSONObject("wind");
								if (obj != null)
								{
									// Sustained wind and gust share the single units field of the
									// wind object, and either value is NaN when its key is
									// missing.
									pointBuilder.windMaxSustained(DataValue.build(obj.optDouble("max_sustained"), obj.optString("units", null)));
									pointBuilder.windGust(DataValue.build(obj.optDouble("gust"), obj.optString("units", null)));

									JSONObject classificationObj = obj.optJSONObject("classification");
									if (classificationObj != null)
									{
										// Both classification fields fall back to null when
										// absent, unlike the point name, which falls back to an
										// empty string.
										pointBuilder.classificationText(classificationObj.optString("text", null));
										pointBuilder.classificationValue(classificationObj.optString("value", null));
									}
								}

								tropicalPoints.add(pointBuilder.build());
							}
						}
					}
					coneBuilder.tropicalPoints(tropicalPoints);
				}

				// The cone outline is a list of longitude-first pairs converted to LatLng in the
				// same order; non-array entries are skipped without breaking the order of the
				// rest.
				JSONArray poliArray = entry.optJSONArray("cone_polygon");
				if (poliArray != null)
				{
					List<LatLng> polygonPoints = new ArrayList<>();
					for (int polIndex = 0; polIndex < poliArray.length(); polIndex++)
					{
						JSONArray poligonPolObj = poliArray.optJSONArray(polIndex);
						if (poligonPolObj != null)
						{
							polygonPoints.add(new LatLng(poligonPolObj.optDouble(1), poligonPolObj.optDouble(0)));
						}
					}
					coneBuilder.polygonPoints(polygonPoints);
				}

				// A cone is added even when it has neither points nor polygon, so every object
				// entry yields exactly one cone.
				tropicalCones.add(coneBuilder.build());
			}
		}

		return tropicalCones;
	}

	/**
	 * Builds one History per object entry that has a points array; each point carries coordinates,
	 * wind data and time the same way as cone points, minus the cone radius.
	 */
	private static List<TropicalCyclone.History> parseHistories(JSONArray jsonArray)
	{
		List<TropicalCyclone.History> tropicalHistories = new ArrayList<>();
		for (int index = 0; index < jsonArray.length(); index++)
		{
			JSONObject entry = jsonArray.optJSONObject(index);
			if (entry != null)
			{
				TropicalCyclone.History.Builder historyBuilder = TropicalCyclone.History.builder(entry.optString("name"));
				JSONArray huObj = entry.optJSONArray("points");
				if (huObj != null)
				{
					List<TropicalCyclone.Point> tropicalPoints = new ArrayList<>();
					for (int jIndex = 0; jIndex < huObj.length(); jIndex++)
					{
						JSONObject tropicolJObj = huObj.optJSONObject(jIndex);
						if (tropicolJObj != null)
						{
							JSONArray coordJObj = tropicolJObj.optJSONArray("coordinates");
							if (coordJObj != null)
							{
								// History points always get type 0, which sets them apart from
								// cone points of type 1 and 2.
								TropicalCyclone.Point.Builder pointBuilder = TropicalCyclone.Point.builder(0, new LatLng(coordJObj.optDouble(1), coordJObj.optDouble(0)));
								pointBuilder.name(entry.optString("name"));

								JSONObject obj = tropicolJObj.optJSONObject("wind");
								if (obj != null)
								{
									pointBuilder.windMaxSustained(DataValue.build(obj.optDouble("max_sustained"), obj.optString("units", null)));
									pointBuilder.windGust(DataValue.build(obj.optDouble("gust"), obj.optString("units", null)));

									JSONObject classificationObj = obj.optJSONObject("classification");
									if (classificationObj != null)
									{
										pointBuilder.classificationText(classificationObj.optString("text", null));
										pointBuilder.classificationValue(classificationObj.optString("value", null));
									}
								}

								try
								{
									Date time = JSON_DATE_FORMAT.get().parse(tropicolJObj.optString("time"));
									pointBuilder.time(time);
								}
								catch (ParseException ex)
								{
									// The time will be null in this case
								}

								tropicalPoints.add(pointBuilder.build());
							}
						}
					}

					historyBuilder.tropicalPoints(tropicalPoints);
					// The add sits inside the points check, so an entry without a points array
					// yields no history at all, unlike parseCones, which always adds a cone.
					tropicalHistories.add(historyBuilder.build());
				}
			}
		}

		return tropicalHistories;
	}

	/**
	 * An interface for receiving stations from a product request.
	 */
	public interface RequestStationsCallback
	{
		void onResponse(@Nullable List<Station> stations, @Nullable Throwable error);
	}

	/**
	 * Requests a list of US radar stations.
	 *
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestNexradStations(@Nullable final RequestStationsCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestNexradStations : Callback can't be null");
			return null;
		}

		// The fixed URL is fetched through APIClient; this path has no cancellation check at
		// delivery, and the top-level JSON is parsed on the thread that delivered the response.
		return APIClient.getInstance().performAPIRequest("http://maps.radar-service.example/sites/all/modules/custom/cgt_dashboard/js/nexrad.json",
			new APIClient.RequestAPICallback() {
				@Override public void onResponse(byte[] data, @Nullable Throwable error)
				{
					if (data != null && error == null)
					{
						try
						{
							JSONObject dataJSONObject = new JSONObject(new String(data));
							// A missing NEXRAD array or malformed JSON is caught below and
							// reported as the error, with no list.
							final JSONArray dataJSONArray = dataJSONObject.getJSONArray("NEXRAD");
							final Handler handler = new Handler();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									// parseNexradStations never throws on bad entries, so the
									// callback always receives a list here, possibly empty.
									final List<Station> result = parseNexradStations(dataJSONArray);
									handler.post(new Runnable() {
										@Override public void run()
										{
											callback.onResponse(Collections.unmodifiableList(result), null);
										}
									});
								}
							})).start();
						}
						catch (JSONException ex)
						{
							callback.onResponse(null, ex);
						}
					}
					else
					{
						callback.onResponse(null, error);
					}
				}
			}
		);
	}

	/**
	 * Each station is an array holding the name at index 0, longitude at index 1 and latitude at
	 * index 2; non-array entries are skipped.
	 */
	private static List<Station> parseNexradStations(JSONArray jsonArray)
	{
		List<Station> stations = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			JSONArray station = jsonArray.optJSONArray(i);
			if (station != null)
			{
				stations.add(Station.builder(new LatLng(station.optDouble(2), station.optDouble(1))).name(station.optString(0, null)).build());
			}
		}

		return stations;
	}

	/**
	 * Requests a list of US drop pin stations.
	 *
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestStations(@Nullable final RequestStationsCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestStations : Callback can't be null");
			return null;
		}

		// Same flow as requestNexradStations, reading the stations array from the drop-pin
		// document and parsing it with parseDropPinStations.
		return APIClient.getInstance().performAPIRequest("http://maps.radar-service.example/sites/all/modules/custom/cgt_dashboard/js/drop-pins.json",
			new APIClient.RequestAPICallback() {
				@Override public void onResponse(byte[] data, @Nullable Throwable error)
				{
					if (data != null && error == null)
					{
						try
						{
							JSONObject dataJSONObject = new JSONObject(new String(data));
							final JSONArray dataJSONArray = dataJSONObject.getJSONArray("stations");
							final Handler handler = new Handler();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									final List<Station> result = parseDropPinStations(dataJSONArray);
									handler.post(new Runnable() {
										@Override public void run()
										{
											callback.onResponse(Collections.unmodifiableList(result), null);
										}
									});
								}
							})).start();
						}
						catch (JSONException ex)
						{
							callback.onResponse(null, ex);
						}
					}
					else
					{
						callback.onResponse(null, error);
					}
				}
			}
		);
	}

	/**
	 * Drop-pin arrays use a different layout from NEXRAD ones: index 0 supplies both the name and
	 * the station id, index 1 latitude, index 2 longitude and index 3 priority.
	 */
	private static List<Station> parseDropPinStations(JSONArray jsonArray)
	{
		List<Station> stations = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			JSONArray station = jsonArray.optJSONArray(i);
			if (station != null)
			{
				Station.Builder builder = Station.builder(new LatLng(station.optDouble(1), station.optDouble(2)));
				builder.name(station.optString(0, null));
				builder.stationId(station.optString(0, null));
				// optInt returns 0 when the priority is missing or not numeric.
				builder.priority(station.optInt(3));
				stations.add(builder.build());
			}
		}

		return stations;
	}

	public interface RequestProductLegendsCallback
	{
		void onResponse(@Nullable List<Legend> legends, @Nullable Throwable error);
	}

	/**
	 * Requests the legends for the specific product.
	 *
	 * @param productCode   The product to retrieve the legends for.
	 * @param productConfig The configuration to apply to the product.
	 * @param callback      A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestLegends(String productCode, String productConfig, @Nullable final RequestProductLegendsCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestProductLegends : Callback can't be null");
			return null;
		}
		if (productCode == null || productCode.isEmpty())
		{
			Log.e(TAG, "requestProductLegends : productCode == null || productCode.isEmpty()");
			callback.onResponse(null, new Throwable("requestProductLegends : productCode == null || productCode.isEmpty()"));
			return null;
		}
		if (productConfig == null || productConfig.isEmpty())
		{
			Log.e(TAG, "requestProductLegends : productConfig == null || productConfig.isEmpty()");
			callback.onResponse(null, new Throwable("requestProductLegends : productConfig == null || productConfig.isEmpty()"));
			return null;
		}

		// Codes that start with the patterned prefix have everything after it removed, so
		// "abc-1x2345-6-extra" becomes "abc-1x2345-6"; codes that do not match are used unchanged.
		if (productCode.matches("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)"))
		{
			productCode = productCode.replaceAll("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)", "$1");
		}

		// The trimmed code is captured here so the Legend objects carry the same code that was put
		// into the URL.
		final String code = productCode;
		// The legend document is addressed by product code and configuration as two path segments,
		// with no further encoding of either value.
		final String url = String.format("http://static.legend-service.example/legends/%s/%s/legend.json", productCode, productConfig);
		return APIClient.getInstance().performAPIRequest(url, new APIClient.RequestAPICallback() {
			@Override public void onResponse(byte[] result, @Nullable Throwable error)
			{
				if (result != null && error == null)
				{
					try {
						JSONObject jsonObject = new JSONObject(new String(result));
						// Only a missing palettes array or malformed top-level JSON fails the
						// whole request; later problems are handled per palette.
						final JSONArray resultArray = jsonObject.getJSONArray("palettes");
						final Handler handler = new Handler();
						(new Thread(new Runnable() {
							@Override
							public void run() {
								final List<Legend> result = new ArrayList<>();
								for (int i = 0; i < resultArray.length(); ++i) {
									// Any JSON error inside one palette drops that whole palette,
									// including entries already read, while the remaining palettes
									// are still parsed.
									try {
										JSONObject breakPointsObj = resultArray.getJSONObject(i);
										JSONArray palettes = breakPointsObj.getJSONArray("entries");
										final List<Pair<Integer, String>> entries = new ArrayList<>();

										for (int j = 0; j < palettes.length(); ++j) {
											JSONObject paletteLegendObj = palettes.getJSONObject(j);
											String tempColor = paletteLegendObj.getString("color");
											// Only nine-character colors are kept, and entries of
											// any other length are skipped, so a palette can yield
											// a Legend with fewer entries or none.
											if (tempColor.length() == 9) {
												// Move the alpha component from the end to the front (#RRGGBBAA -> #AARRGGBB)
												tempColor =  "#" + tempColor.substring(7, 9) + tempColor.substring(1, 7);
												Pair<Integer, String> entry = new Pair<>(Color.parseColor(tempColor), paletteLegendObj.getString("value"));
												entries.add(entry);
											}
										}
										// Each palette becomes its own Legend with the same code
										// and configuration, so one request can return several
										// legends.
										result.add(new Legend(code, productConfig, entries));
									} catch (JSONException e) {
										// Continue
									}
								}

								handler.post(new Runnable() {
									@Override public void run()
									{
										callback.onResponse(Collections.unmodifiableList(result), null);
									}
								});
							}
						})).start();
					} catch (JSONException e) {
						callback.onResponse(null, e);
					}
				}
				else
				{
					callback.onResponse(null, error);
				}
			}
		});
	}

	/**
	 * Requests a list of US cities with a name that matches the provided name.
	 *
	 * @param name     The search text for finding US cities.
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static RequestTextProduct requestCities(String name, @Nullable final RequestCitiesCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestCities : Callback can't be null");
			return null;
		}
		if (name == null)
		{
			Log.e(TAG, "requestCities : Name can't be null");
			callback.onResponse(null, new Throwable("requestCities : Name can't be null"));
			return null;
		}

		// The search text is sent as the name parameter; an empty string passes the null check and
		// is sent as is.
		String product = "reports/city/name";
		RequestParams params = new RequestParams();
		params.put("name", name);

		final RequestTextProduct current = new RequestTextProduct(product, params);
		// Unlike the tropical requests, this uses the single-document request, so exactly one JSON
		// string is parsed.
		current.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
			@Override public void onResponse(@Nullable String result, @Nullable Throwable error)
			{
				if (result != null && error == null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						JSONObject city = jsonObject.getJSONObject("city");
						// The document must hold city.data as an array; otherwise the
						// JSONException is reported and no parsing thread is started.
						final JSONArray data = city.getJSONArray("data");
						final Handler handler = new Handler();
						(new Thread(new Runnable() {
							@Override
							public void run() {
								final List<Placemark> result = new ArrayList<>();
								for (int i = 0; i < data.length(); ++i) {
									JSONObject placeObj = data.optJSONObject(i);
									if (placeObj != null) {
										Placemark placemark = parsePlacemark(placeObj);
										// parsePlacemark can return null, and such entries are
										// dropped, so the result can be shorter than the data
										// array.
										if (placemark != null) {
											result.add(placemark);
										}
									}
								}

								handler.post(new Runnable() {
									@Override public void run()
									{
										// As with the tropical requests, cancellation is checked
										// only when delivering, so work already done is discarded
										// in favour of a cancellation error.
										if (!current.isCanceled())
										{
											callback.onResponse(Collections.unmodifiableList(result), null);
										}
										else
										{
											callback.onResponse(null, new Throwable("The request was canceled"));
										}
									}
								});
							}
						})).start();
					}
					catch (JSONException ex)
					{
						callback.onResponse(null, ex);
					}
				}
				else
				{
					callback.onResponse(null, error);
				}
			}
		});

		return current;
	}

    // ------------- Part 15 (was VelocityWeatherAPI.15.java) ------------- //

    /*
     * Runs location and time-zone lookups as asynchronous requests. Each public method checks its
     * arguments, fills RequestParams for one report path, starts a RequestTextProduct, and parses the
     * returned JSON text inside that product's callback. Building the per-entry objects is moved to a
     * fresh background thread. The finished result is posted through a Handler created on the thread
     * that ran the product callback, so the caller's callback runs there too. City and geocode results
     * all pass through parsePlacemark, and the UTC offset result through parseUTCOffset. Cancellation
     * is checked only at the moment of delivery, so a request cancelled during parsing still reports
     * an error rather than data.
     */
    /*
     * An API to request weather data.
     * <p>
     * Each request method returns the started request (or null when the arguments are invalid)
     * and delivers its result through the given callback.
     */

    /**
     * A callback interface which provides a Response object after requesting a product
     */
    public interface RequestCitiesCallback {

        /**
         * Called once per request. On success it gets a non-null unmodifiable list and a null
         * error. Otherwise it gets a null list and whatever error the product reported, which may
         * itself be null if the product returned neither text nor an error. An empty list means no
         * entry in the response was usable.
         */
        void onResponse(List<Placemark> response, Throwable error);
    }

    /**
     * A method which requests information about a city by its name and a country code
     *
     * @param name City name
     * @param countryCode Country code
     * @param callback A callback which provides a response of the request
     *
     * @see RequestCitiesCallback
     */
    public static RequestTextProduct requestCities(String name, String countryCode, final RequestCitiesCallback callback) {

        // A missing callback is the only failure not reported through the callback, since there is
        // nothing to call; the method logs and returns null, and no request is started.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // Argument errors are reported synchronously on the calling thread, before any request
        // starts. Null is returned, so the caller has no product to cancel.
        if (name == null) {

            String msg = "requestCities : Name can't be null";
            Log.e("VelocityWeatherAPI", msg);

            callback.onResponse(null, new Throwable(msg));

            return null;
        }

        if (countryCode == null) {

            String msg = "requestCities : Country code can't be null";
            Log.e("VelocityWeatherAPI", msg);

            callback.onResponse(null, new Throwable(msg));

            return null;
        }

        // Unlike the area query, these values are placed in the parameters without being
        // URL-encoded here.
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("country_code", countryCode);

        // The product is held in a final local so the delivery runnable can read its cancel flag
        // later; this same object is returned, and it is the caller's handle for cancelling.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/city/name", params);
        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {

                // A null body or any error ends processing here. The error is forwarded unchanged,
                // so the caller can receive null with a null error when the body is missing but
                // nothing failed.
                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {

                    // Top-level parsing runs on the thread that delivered this callback. The body
                    // must be an object whose city key holds an object with a data array; a
                    // missing key or wrong type throws JSONException, which is handled below.
                    final JSONObject jsonObject = new JSONObject(response);
                    final JSONArray jsonArray = jsonObject.getJSONObject("city").getJSONArray("data");

                    // The Handler is created on the callback thread, so the later post returns
                    // results to that same thread. That thread must have a Looper, or the Handler
                    // constructor throws.
                    final Handler mHandler = new Handler();

                    // Building placemarks happens on a new thread for each request; jsonArray is
                    // only read there after being fully parsed on this thread.
                    new Thread(new Runnable() {

                        public void run() {

                            final List<Placemark> placemarks = new ArrayList<Placemark>();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                // Non-object elements are skipped instead of failing the whole
                                // list; for example, an array holding an object, the number 5, and
                                // another object yields two placemarks.
                                JSONObject object = jsonArray.optJSONObject(i);
                                if (object == null)
                                    continue;

                                // Entries without a coordinates array come back null from
                                // parsePlacemark and are dropped as well.
                                Placemark placemark = VelocityWeatherAPI.parsePlacemark(object);
                                if (placemark == null)
                                    continue;

                                placemarks.add(placemark);
                            }

                            // Results are never delivered from the worker thread itself, only
                            // through the handler's thread.
                            mHandler.post(new Runnable() {
                                public void run() {

                                    // A cancel that lands before this check turns a finished parse
                                    // into a "The request was canceled" error. Nothing stops the
                                    // worker earlier, so cancelling does not save the parsing
                                    // work.
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(placemarks), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    // Unlike the success path, a JSON error is delivered at once on the callback
                    // thread, without the worker, the handler or a cancellation check.
                    callback.onResponse(null, e);
                }
            }
        });

        // Returned as soon as the request is started, so the caller has it before any response
        // arrives.
        return textProduct;
    }

    /**
     * A method which requests a collection of cities around a given geographic location
     *
     * @param coordinate the given geographic location
     * @param callback A callback which provides a response of the request
     *
     * @see RequestCitiesCallback
     */
    public static RequestTextProduct requestCities(LatLng coordinate, final RequestCitiesCallback callback) {

        // Same checks as the name lookup: a null callback only logs, while a null coordinate is
        // reported to the callback.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        if (coordinate == null) {

            String msg = "requestCities : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", msg);

            callback.onResponse(null, new Throwable(msg));

            return null;
        }

        // Latitude and longitude are stored as doubles, unlike requestUTCOffset, which formats
        // them to five decimals first.
        RequestParams params = new RequestParams();
        params.put("lat", coordinate.latitude);
        params.put("lon", coordinate.longitude);

        // Parsing and delivery match the name lookup; only the path and the parameters differ.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/city/nearest", params);
        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {

                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {

                    final JSONObject jsonObject = new JSONObject(response);
                    // This response uses the same city.data layout as the name search, which is
                    // why both rely on parsePlacemark.
                    final JSONArray jsonArray = jsonObject.getJSONObject("city").getJSONArray("data");

                    final Handler mHandler = new Handler();

                    new Thread(new Runnable() {

                        public void run() {

                            final List<Placemark> placemarks = new ArrayList<Placemark>();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject object = jsonArray.optJSONObject(i);
                                if (object == null)
                                    continue;

                                Placemark placemark = VelocityWeatherAPI.parsePlacemark(object);
                                if (placemark == null)
                                    continue;

                                placemarks.add(placemark);
                            }

                            mHandler.post(new Runnable() {
                                public void run() {

                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(placemarks), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    callback.onResponse(null, e);
                }
            }
        });

        return textProduct;
    }

    /**
     * A method which requests a collection of cities in a given area
     *
     * @param points The list of geographic locations which describes the area (at least three)
     * @param callback A callback which provides a response of the request
     *
     * @see RequestCitiesCallback
     */
    public static RequestTextProduct requestCities(List<LatLng> points, final RequestCitiesCallback callback) {

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestCities : Callback can't be null");
            return null;
        }

        // An area needs at least three points, so a list of two is rejected before any network
        // work, with the failed condition in the message.
        if (points == null || points.isEmpty() || points.size() < 3) {

            String msg = "requestCities : points == null || points.isEmpty() || points.size() < 3";
            Log.e("VelocityWeatherAPI", msg);

            callback.onResponse(null, new Throwable(msg));

            return null;
        }

        // Each point is written longitude first, then latitude, with six decimals from %f.
        // Locale.US keeps a period as the decimal mark on any device locale. For example, points
        // (lat 10, lon 20) and (lat 11, lon 21) give "20.000000,10.000000|21.000000,11.000000".
        String shape = String.format(Locale.US, "%f,%f", points.get(0).longitude, points.get(0).latitude);

        // Every later point is prefixed with a pipe, so n points give n-1 separators; the ring is
        // not closed by repeating the first point.
        for (int i = 1; i < points.size(); i++) {
            shape += String.format(Locale.US, "|%f,%f", points.get(i).longitude, points.get(i).latitude);
        }

        RequestParams params = new RequestParams();

        try {
            // The whole shape is URL-encoded here, which turns commas into %2C and pipes into %7C.
            // If UTF-8 encoding throws, the trace is printed and the request goes out with no
            // shape parameter.
            params.put("shape", URLEncoder.encode(shape, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final RequestTextProduct textProduct = new RequestTextProduct("reports/city/shape", params);
        // This path calls requestBatchProduct, which returns a list of response bodies rather than
        // one. The cities from all bodies are merged into a single list, in response order.
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
            @Override
            public void onResponse(final List<String> responses, Throwable error) {

                if (responses == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                // Here even the top-level JSON parsing runs on the worker thread, because every
                // body in the batch has to be parsed.
                final Handler mHandler = new Handler();

                new Thread(new Runnable() {

                    public void run() {

                        final List<Placemark> placemarks = new ArrayList<Placemark>();

                        for (String response : responses) {

                            // Each body is parsed on its own. A malformed body only loses that
                            // body's cities; the others still reach the caller, and no error is
                            // reported for the failed one.
                            try {

                                final JSONObject jsonObject = new JSONObject(response);
                                final JSONArray jsonArray = jsonObject.getJSONObject("city").getJSONArray("data");

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject object = jsonArray.optJSONObject(i);
                                    if (object == null)
                                        continue;

                                    Placemark placemark = VelocityWeatherAPI.parsePlacemark(object);
                                    if (placemark == null)
                                        continue;

                                    placemarks.add(placemark);
                                }

                            } catch (JSONException e) {
                                // Request responded but the returned JSON object is not what you expect
                            }
                        }

                        // Delivery happens even if every body failed to parse, in which case the
                        // caller gets an empty list and a null error.
                        mHandler.post(new Runnable() {
                            public void run() {

                                if (!textProduct.isCanceled())
                                    callback.onResponse(Collections.unmodifiableList(placemarks), null);
                                else
                                    callback.onResponse(null, new Throwable("The request was canceled"));
                            }
                        });
                    }
                }).start();
            }
        });

        return textProduct;
    }

    /**
     * Builds one Placemark from a JSON entry, or returns null when the entry has no coordinates
     * array. Flat string fields are applied first and nested objects afterwards, so when both
     * forms are present the nested values are set last.
     */
    private static Placemark parsePlacemark(JSONObject object) {

        JSONArray coordinatesArray = object.optJSONArray("coordinates");
        if (coordinatesArray == null)
            return null;

        // Coordinates arrive as a longitude, latitude pair, so index 1 is the latitude. For
        // example, [-97.5, 35.4] becomes LatLng(35.4, -97.5). A missing or non-numeric element
        // gives NaN from optDouble rather than an error.
        Placemark.Builder builder = Placemark.builder(new LatLng(coordinatesArray.optDouble(1),
                coordinatesArray.optDouble(0)));

        // The null fallback makes a missing key give null instead of an empty string. When country
        // is a nested object, optString returns that object's JSON text, and the country call
        // below sets the name after it.
        builder.country(object.optString("country", null));
        builder.state(object.optString("state", null));
        builder.city(object.optString("city", null));

        JSONObject regionObject = object.optJSONObject("region");
        if (regionObject != null) {

            builder.regionCode(regionObject.optString("code", null));
            // State is set again from the region code. With a region object present, the state
            // ends up equal to the region code rather than any flat state string.
            builder.state(regionObject.optString("code", null));
            builder.region(regionObject.optString("name", null));
        }

        JSONObject countryObject = object.optJSONObject("country");
        if (countryObject != null) {

            // A nested country object supplies both the code and the name, so its name is applied
            // after the flat country value.
            builder.countryCode(countryObject.optString("code", null));
            builder.country(countryObject.optString("name", null));
        }

        JSONObject countyObject = object.optJSONObject("county");
        if (countyObject != null) {

            builder.countyCode(countyObject.optString("code", null));
            builder.county(countyObject.optString("name", null));
        }

        JSONObject populationObject = object.optJSONObject("population");
        if (populationObject != null) {

            // optInt gives 0 for a missing count or rank, so a zero population cannot be told
            // apart from an absent one.
            builder.population(populationObject.optInt("count"));
            builder.rank(populationObject.optInt("rank"));
        }

        return builder.build();
    }

    /**
     * A method which converts a city name to the geographic locations that match it
     *
     * @param name City name
     * @param callback A callback which provides a geographic location of the request
     *
     * @see RequestCitiesCallback
     */
    public static RequestTextProduct requestGeocodeByCityName(String name, final RequestCitiesCallback callback) {

        // The geocode methods follow the same contract as requestCities: a null callback only
        // logs, and other argument errors are reported to the callback.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByCityName : Callback can't be null");
            return null;
        }

        if (name == null) {

            String msg = "requestGeocodeByCityName : Name can't be null";
            Log.e("VelocityWeatherAPI", msg);

            callback.onResponse(null, new Throwable(msg));

            return null;
        }

        RequestParams params = new RequestParams();
        params.add("name", name);

        // A single name can match several places, and each match becomes its own placemark in the
        // result list.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/geocode/city.json", params);

        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {

                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {

                    final JSONObject jsonObject = new JSONObject(response);
                    // Geocode responses keep their entries under geocode.data instead of
                    // city.data, but each entry is parsed with the same parsePlacemark.
                    final JSONArray jsonArray = jsonObject.getJSONObject("geocode").getJSONArray("data");

                    final Handler mHandler = new Handler();

                    new Thread(new Runnable() {

                        public void run() {

                            final List<Placemark> placemarks = new ArrayList<Placemark>();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject object = jsonArray.optJSONObject(i);
                                if (object == null)
                                    continue;

                                Placemark placemark = VelocityWeatherAPI.parsePlacemark(object);
                                if (placemark == null)
                                    continue;

                                placemarks.add(placemark);
                            }

                            mHandler.post(new Runnable() {
                                public void run() {

                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(placemarks), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    // As with the city lookups, a malformed body is reported at once on the
                    // callback thread, without a cancellation check.
                    callback.onResponse(null, e);
                }
            }
        });

        return textProduct;
    }

    /**
     * A method which returns geographic location information based on IP address
     *
     * @param callback A callback which provides a geographic location of the request
     *
     * @see RequestCitiesCallback
     */
    public static RequestTextProduct requestGeocodeByIpAddress(final RequestCitiesCallback callback) {

        // This method takes no location argument, so the callback is the only thing that can be
        // checked.
        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByIpAddress : Callback can't be null");
            return null;
        }

        // No parameters are sent, so null is passed for params; per the method's contract, the
        // location comes from the address of the request.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/geocode/ipaddress.json", null);

        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {

                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {

                    final JSONObject jsonObject = new JSONObject(response);
                    final JSONArray jsonArray = jsonObject.getJSONObject("geocode").getJSONArray("data");

                    final Handler mHandler = new Handler();

                    new Thread(new Runnable() {

                        public void run() {

                            final List<Placemark> placemarks = new ArrayList<Placemark>();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject object = jsonArray.optJSONObject(i);
                                if (object == null)
                                    continue;

                                Placemark placemark = VelocityWeatherAPI.parsePlacemark(object);
                                if (placemark == null)
                                    continue;

                                placemarks.add(placemark);
                            }

                            mHandler.post(new Runnable() {
                                public void run() {

                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(placemarks), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    // A response with no geocode.data array ends here with the JSONException as
                    // the error.
                    callback.onResponse(null, e);
                }
            }
        });

        return textProduct;
    }

    /**
     * A method which converts a ZIP code to the geographic locations that match it
     *
     * @param zip Zip code
     * @param callback A callback which provides a response of the request
     *
     * @see RequestCitiesCallback
     */
    public static RequestTextProduct requestGeocodeByZip(int zip, final RequestCitiesCallback callback) {

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestGeocodeByZip : Callback can't be null");
            return null;
        }

        RequestParams params = new RequestParams();
        // The zip code is sent as its decimal string; for example, 73072 becomes "73072".
        params.add("zip", String.valueOf(zip));

        final RequestTextProduct textProduct = new RequestTextProduct("reports/geocode/zip.json", params);

        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {

                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {

                    final JSONObject jsonObject = new JSONObject(response);
                    final JSONArray jsonArray = jsonObject.getJSONObject("geocode").getJSONArray("data");

                    final Handler mHandler = new Handler();

                    new Thread(new Runnable() {

                        public void run() {

                            final List<Placemark> placemarks = new ArrayList<Placemark>();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject object = jsonArray.optJSONObject(i);
                                if (object == null)
                                    continue;

                                Placemark placemark = VelocityWeatherAPI.parsePlacemark(object);
                                if (placemark == null)
                                    continue;

                                placemarks.add(placemark);
                            }

                            mHandler.post(new Runnable() {
                                public void run() {

                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(placemarks), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    // A JSON error skips the worker and handler, the same as in the other lookups.
                    callback.onResponse(null, e);
                }
            }
        });

        return textProduct;
    }

    /**
     * Receives one UTCOffset rather than a list, or null with an error.
     */
    public interface RequestUTCOffsetCallback {

        void onResponse(UTCOffset response, Throwable error);
    }

    /**
     * Looks up the UTC offset in force at a given instant and place. The date is checked before
     * the coordinate, so with both null only the date error reaches the callback.
     */
    public static RequestTextProduct requestUTCOffset(LatLng coordinate, Date utc, final RequestUTCOffsetCallback callback) {

        if (callback == null) {
            Log.e("VelocityWeatherAPI", "requestUTCOffset : Callback can't be null");
            return null;
        }

        if (utc == null) {

            Log.e("VelocityWeatherAPI", "requestUTCOffset : stringDate == null || stringDate.isEmpty()");

            callback.onResponse(null, new Throwable("requestUTCOffset : Date can't be null"));

            return null;
        }

        if (coordinate == null) {

            Log.e("VelocityWeatherAPI", "requestUTCOffset : Coordinates can't be null");

            callback.onResponse(null, new Throwable("requestUTCOffset : Coordinates can't be null"));

            return null;
        }

        RequestParams params = new RequestParams();
        // Coordinates are rounded to five decimals with a period separator. For example, longitude
        // -97.123456 is sent as "-97.12346". Longitude is added before latitude.
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // dateFormat.get() supplies the formatter that turns the instant into the utc parameter
        // string.
        params.put("utc", dateFormat.get().format(utc));

        final RequestTextProduct textProduct = new RequestTextProduct("reports/utcoffset/datetime", params);

        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
            @Override
            public void onResponse(String response, Throwable error) {

                if (response == null || error != null) {
                    callback.onResponse(null, error);
                    return;
                }

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // The offset is a single object at utc_offset.data, so nothing is looped over
                    // or skipped. If either key is missing, the JSONException below is sent to the
                    // caller.
                    final JSONObject utcOffsetObject = jsonObject.getJSONObject("utc_offset").getJSONObject("data");

                    final Handler mHandler = new Handler();

                    // The worker thread only runs parseUTCOffset here, but the result still
                    // travels through the handler and the same cancel check as the city lookups.
                    new Thread(new Runnable() {

                        public void run() {

                            final UTCOffset utcOffset = VelocityWeatherAPI.parseUTCOffset(utcOffsetObject);

                            mHandler.post(new Runnable() {
                                public void run() {

                                    if (!textProduct.isCanceled())
                                        callback.onResponse(utcOffset, null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();

                } catch (JSONException e) {
                    callback.onResponse(null, e);
                }
            }
        });

        return textProduct;
    }

    /**
     * Never returns null. optString without a fallback turns missing fields into empty strings,
     * and a missing is_dst reads as false.
     */
    private static UTCOffset parseUTCOffset(JSONObject object) {

        UTCOffset.Builder builder = UTCOffset.builder();
        builder.timeZoneAbbreviation(object.optString("timezone"));
        builder.utcOffset(object.optString("utc_offset"));
        builder.zoneinfoName(object.optString("zoneinfo_name"));
        builder.isDst(object.optBoolean("is_dst"));
        // TimeZone.getTimeZone falls back to GMT for an unknown or empty id, so the time zone is
        // always set, even when zoneinfo_name is absent.
        builder.timeZone(TimeZone.getTimeZone(object.optString("zoneinfo_name")));

        return builder.build();
    }

    /**
     * The count is a primitive int, so unlike the other callbacks it cannot be null alongside an
     * error; on failure, the caller must rely on the error argument rather than the count.
     */
    public interface RequestLightningStrikesCountCallback {

        void onResponse(int count, Throwable error);
    }
}
