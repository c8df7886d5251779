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
package com.bradanor.velocityweather.Core;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bradanor.velocityweather.Core.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.PointQuery.TextPointQuery;
import com.bradanor.velocityweather.Core.PointQuery.VectorPointQuery;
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
public final class VelocityWeatherAPI {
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
}
