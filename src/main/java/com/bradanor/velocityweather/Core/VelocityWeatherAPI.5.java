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
package com.bradanor.velocityweather.Core;

import android.os.Handler;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.net.MalformedURLException;
import java.net.URL;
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
 * Static-only entry point: every public method returns the started RequestTextProduct, so the
 * caller can cancel it, or null when the request was never started because the arguments failed
 * validation.
 */
public final class VelocityWeatherAPI {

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
}
