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
package com.bradanor.velocityweather.Core;
import android.os.Handler;
import android.util.Log;
import com.bradanor.velocityweather.Core.PointQuery.PointQuery;
import com.bradanor.velocityweather.Utilities.Placemark;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
 * An API to request weather data.
 * <p>
 * Each request method returns the started request (or null when the arguments are invalid)
 * and delivers its result through the given callback.
 */
public final class VelocityWeatherAPI {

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
     * The callback interfaces from here on only declare result shapes. Each pairs a result with a
     * Throwable, using list types for collections and single objects for one item.
     */
    public interface RequestPointQueryCallback {

        void onResponse(PointQuery response, Throwable error);
    }

    public interface RequestProductLegendsCallback {

        void onResponse(List<Legend> response, Throwable error);
    }

    public interface RequestStationsCallback {

        void onResponse(List<Station> response, Throwable error);
    }

    public interface RequestTropicalHistoriesCallback {

        void onResponse(List<TropicalCyclone.History> response, Throwable error);
    }

    public interface RequestTropicalCyclonesCallback {

        void onResponse(List<TropicalCyclone> response, Throwable error);
    }

    public interface RequestSpaghettiPlotsCallback {

        void onResponse(List<SpaghettiPlot> response, Throwable error);
    }

    public interface RequestHurricaneHuntersCallback {

        void onResponse(List<HurricaneHunter> response, Throwable error);
    }

    public interface RequestTropicalConesCallback {

        void onResponse(List<TropicalCyclone.Cone> response, Throwable error);
    }

    public interface RequestStormVectorsCallback {

        void onResponse(List<StormVector> response, Throwable error);
    }

    public interface RequestShearMarkerInstancesCallback {

        void onResponse(List<ShearMarker.Instance> response, Throwable error);
    }

    public interface RequestShearMarkersCallback {

        void onResponse(List<ShearMarker> response, Throwable error);
    }

    /**
     * The METAR and CWOP callbacks both deliver a Condition, so one type serves both report
     * sources.
     */
    public interface RequestMetarCallback {

        void onResponse(Condition response, Throwable error);
    }

    public interface RequestLocalStormReportsCallback {

        void onResponse(List<LocalStormReport> response, Throwable error);
    }

    public interface RequestCWOPCallback {

        void onResponse(Condition response, Throwable error);
    }

    public interface RequestShipsCallback {

        void onResponse(List<Ship> response, Throwable error);
    }

    /**
     * Singular callbacks such as this one sit beside their plural forms, such as
     * RequestShipsCallback for lists of ships.
     */
    public interface RequestShipCallback {

        void onResponse(Ship response, Throwable error);
    }

    /**
     * The count is a primitive int, so unlike the other callbacks it cannot be null alongside an
     * error; on failure, the caller must rely on the error argument rather than the count.
     */
    public interface RequestLightningStrikesCountCallback {

        void onResponse(int count, Throwable error);
    }

    public interface RequestLightningStrikesCallback {

        void onResponse(List<LightningStrike> response, Throwable error);
    }

    public interface RequestBuoysCallback {

        void onResponse(List<Buoy> response, Throwable error);
    }

    /**
     * A single Buoy result pairs with the list-based RequestBuoysCallback.
     */
    public interface RequestBuoyCallback {

        void onResponse(Buoy response, Throwable error);
    }

    public interface RequestAlertsCallback {

        void onResponse(List<Alert> response, Throwable error);
    }

    public interface RequestPolyAlertsCallback {

        void onResponse(List<PolyAlert> response, Throwable error);
    }

    public interface RequestHourlySetCallback {

        void onResponse(List<HourlyForecast> response, Throwable error);
    }

    /**
     * Hourly and daily forecasts each come as a set callback with a list and a single-item
     * callback.
     */
    public interface RequestHourlyCallback {

        void onResponse(HourlyForecast response, Throwable error);
    }

    public interface RequestDailySetCallback {

        void onResponse(List<DailyForecast> response, Throwable error);
    }

    public interface RequestDailyCallback {

        void onResponse(DailyForecast response, Throwable error);
    }

    public interface RequestMarineForecastsCallback {

        void onResponse(List<MarineForecast> response, Throwable error);
    }

    public interface RequestMarineZonesCallback {

        void onResponse(List<MarineZone> response, Throwable error);
    }

    public interface RequestWindsAndTemperaturesAloftsCallback {

        void onResponse(List<WindsAndTemperaturesAloft> response, Throwable error);
    }

    public interface RequestVolcanicEruptionsCallback {

        void onResponse(List<VolcanicEruption> response, Throwable error);
    }

    public interface RequestNOTAMsCallback {

        void onResponse(List<NOTAMStation> response, Throwable error);
    }

    /**
     * A single NOTAMStation result pairs with the list-based RequestNOTAMsCallback.
     */
    public interface RequestNOTAMStationCallback {

        void onResponse(NOTAMStation response, Throwable error);
    }

    public interface RequestTFRsCallback {

        void onResponse(List<TFR> response, Throwable error);
    }

    public interface RequestTAFsCallback {

        void onResponse(List<TAF> response, Throwable error);
    }

    public interface RequestAirSigMetCallback {

        void onResponse(List<AirSigMet> response, Throwable error);
    }

    public interface RequestAreaForecastsZonesCallback {

        void onResponse(List<AreaForecastsZone> response, Throwable error);
    }

    /**
     * A single AreaForecastsZone is delivered here, while the zones callback delivers the same
     * type as a list.
     */
    public interface RequestAreaForecastCallback {

        void onResponse(AreaForecastsZone response, Throwable error);
    }

    public interface RequestSIGWXsCallback {

        void onResponse(List<SIGWX> response, Throwable error);
    }

    public interface RequestAirportsCallback {

        void onResponse(List<Airport> response, Throwable error);
    }

    /**
     * Airport serves both the list-based airports callback and this single-station callback.
     */
    public interface RequestAirportStationCallback {

        void onResponse(Airport response, Throwable error);
    }

    public interface RequestAircraftReportsCallback {

        void onResponse(List<AircraftReport> response, Throwable error);
    }

    public interface RequestSunPositionCallback {

        void onResponse(SunPosition response, Throwable error);
    }

    public interface RequestSunEventsCallback {

        void onResponse(SunEvents response, Throwable error);
    }

    public interface RequestMoonPhaseCallback {

        void onResponse(MoonPhase response, Throwable error);
    }

    /**
     * Moon events arrive as a list, while sun events arrive as one SunEvents object.
     */
    public interface RequestMoonEventsCallback {

        void onResponse(List<MoonEvent> response, Throwable error);
    }
}
