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
package com.bradanor.velocityweather.Core;
import android.os.Handler;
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
 * Holds no state: every member is static, and each call creates and returns its own
 * RequestTextProduct, which the caller keeps in order to cancel it.
 */
public final class VelocityWeatherAPI {

    /**
     * Receives either a list of alerts with a null error, or a null list with the error that
     * stopped the request, whether it came from argument checks, JSON parsing, transport or
     * cancellation.
     */
    public interface RequestAlertsCallback {
        void onResponse(List<Alert> alerts, Throwable error);
    }

    /**
     * Same contract as RequestAlertsCallback, but the list holds PolyAlert items that carry
     * polygon points.
     */
    public interface RequestPolyAlertsCallback {
        void onResponse(List<PolyAlert> alerts, Throwable error);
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
                if (response == null || error != null)
                    return;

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
                    builder.relativeHumidity(DataValue.build(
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

    /**
     * count is -1 whenever error is set, including argument errors and cancellation.
     */
    public interface RequestLightningStrikesCountCallback {
        void onResponse(int count, Throwable error);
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

}
