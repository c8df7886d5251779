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
package com.bradanor.velocityweather.Core;

import android.os.Handler;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class performs requests to server.
 */
public final class VelocityWeatherAPI {

    /**
     * Called once per requestTAFs call. On success data is an unmodifiable, possibly empty list
     * and error is null. On an upstream failure data is null and error is whatever the batch
     * request reported. On cancellation data is null with a "canceled" Throwable.
     */
    public interface RequestTAFsCallback {
        void onResponse(List<TAF> data, Throwable error);
    }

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

}
