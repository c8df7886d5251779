/*
 * Static entry points that fetch aviation text reports (TAF reports by region, radius or station;
 * TFR records for everything or around a point) and hand back parsed model lists through a
 * callback. Each public method validates its inputs, builds a RequestParams set and a
 * RequestTextProduct for a report path, and starts a batch request. When the batch callback fires,
 * the returned JSON strings are parsed on a new worker thread. The result is then posted through a
 * Handler to the thread the batch callback ran on. Only there is the request's cancel flag
 * checked, and the final list or error is delivered.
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
 * Holds no state: every method is static and the only shared pieces are the private parsers and
 * the dateFormat holder, so concurrent requests do not interfere through this class.
 */
public final class VelocityWeatherAPI {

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

}
