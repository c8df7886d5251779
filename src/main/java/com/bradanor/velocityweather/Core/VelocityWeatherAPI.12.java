/*
 * Wraps a text-product request service for storm vectors and shear-marker instances, so each
 * public call starts one RequestTextProduct that the caller can hold and cancel. Every method
 * checks its arguments first, then builds RequestParams and an endpoint path, then starts a batch
 * request. The batch callback receives a list of raw JSON strings. Those strings are parsed on a
 * new background thread, and the merged list is posted through a Handler created on the thread
 * that delivered the batch callback, so the caller's callback runs back on that thread.
 * Cancellation is checked only at that final delivery step, after parsing has finished.
 */
package com.bradanor.velocityweather.Core;
import android.os.Handler;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only entry point. Every request method returns the RequestTextProduct it started, or null
 * when validation stopped it before any request was made, so callers must null-check the return
 * value before trying to cancel it.
 */
@SuppressWarnings({"unused", "WeakerAccess", "ConstantConditions", "deprecation"})
public final class VelocityWeatherAPI {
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

}
