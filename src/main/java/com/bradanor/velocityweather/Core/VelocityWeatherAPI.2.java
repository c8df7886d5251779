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
package com.bradanor.velocityweather.Core;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and no fields, so requests never share state; each request's state lives
 * only in its returned RequestTextProduct and in the callback captured by the anonymous classes.
 */
public final class VelocityWeatherAPI {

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
}
