/*
 * Turns weather report queries into RequestTextProduct requests and hands parsed model objects
 * back through the callback interfaces. Each public request method checks its arguments first,
 * reporting a bad one synchronously through the callback, then builds RequestParams for a reports
 * path and starts either a single or a batch fetch. When text arrives, the JSON is parsed on a new
 * Thread. The result is posted through a Handler created on the thread that received the response,
 * and the request's canceled state is checked just before the callback runs. Shared parsers turn
 * ship entries and lightning strike entries into builder-made models.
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
 * Holds only static request methods and parsers. Every public method returns the
 * RequestTextProduct it started, or null when the callback was null or an argument was rejected.
 */
public final class VelocityWeatherAPI {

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
     * Receives an unmodifiable list of reports built by parseLocalStormReport, or null with an
     * error on failure or cancellation.
     */
    public interface RequestLocalStormReportsCallback {
        void onResponse(List<LocalStormReport> localStormReports, Throwable error);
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
}
