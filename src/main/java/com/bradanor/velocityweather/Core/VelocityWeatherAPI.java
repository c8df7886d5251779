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

}
