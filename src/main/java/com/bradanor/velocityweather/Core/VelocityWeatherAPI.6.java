/*
 * Fetches weather text products (winds and temperatures aloft, US marine zones, US marine
 * forecasts, BGFS hourly and daily forecasts) and turns their JSON into model objects delivered
 * through single-method callbacks. Each public request method checks its arguments, builds a
 * RequestTextProduct from a report path and RequestParams, starts it, and returns it at once so
 * the caller can hold it while the answer is pending. When the response arrives, parsing runs on a
 * new background thread, and the result is posted back through a Handler made on the thread that
 * delivered the response. The canceled flag is checked there just before the callback runs.
 * Private parse helpers each map one JSON object into a builder and leave a field unset or null
 * when its key is missing.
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
 * The members here are static, so callers use the request methods directly and keep the returned
 * RequestTextProduct, whose canceled state decides whether the callback gets data or a
 * cancellation Throwable.
 */
public final class VelocityWeatherAPI
{
    //region Callbacks
    public interface RequestHourlySetCallback
    {
        /**
         * Gets the parsed hours with a null error, or a null list with the error. The list has one
         * entry for each element of the response's data array that is a JSON object, in response
         * order. Both arguments are null when the text request reports neither data nor an error.
         */
        void onResponse(List<HourlyForecast> hourlyForecasts, Throwable error);
    }

    public interface RequestHourlyCallback
    {
        /**
         * Gets one parsed hour with a null error, or null with a Throwable when an argument is
         * null, when the JSON has no bgfs_hourly.data object, when the request fails or when it
         * was canceled.
         */
        void onResponse(HourlyForecast hourlyForecast, Throwable error);
    }

    public interface RequestDailySetCallback
    {
        /**
         * Callback type taken by requestBGFSBasic(coordinate, days, callback), which hands it on
         * to the five-argument overload.
         */
        void onResponse(List<DailyForecast> dailyForecasts, Throwable error);
    }

    public interface RequestDailyCallback
    {
        /**
         * Callback type taken by the single-date requestBGFSBasic overload, which hands it on to
         * the four-argument overload.
         */
        void onResponse(DailyForecast dailyForecast, Throwable error);
    }

    public interface RequestMarineForecastsCallback
    {
        /**
         * Marine forecast lists arrive wrapped by Collections.unmodifiableList, so receivers must
         * copy a list before changing it. A canceled request gives null and a Throwable instead.
         */
        void onResponse(List<MarineForecast> marineForecasts, Throwable error);
    }

    public interface RequestMarineZonesCallback
    {
        /**
         * Used by both requestUSMarineZones overloads. The zone list merges the data arrays of
         * every string in the batch response into one unmodifiable list.
         */
        void onResponse(List<MarineZone> marineZones, Throwable error);
    }

    /**
     * Interface definition
     */
    public interface RequestWindsAndTemperaturesAloftsCallback
    {
        /**
         * Called when the request is completed
         * @param windsAndTemperaturesAlofts list of each winds and temperatures aloft by zone parsed
         * @param error error object giving some informations on the error encontered
         */
        void onResponse(List<WindsAndTemperaturesAloft> windsAndTemperaturesAlofts, Throwable error);
    }
    //endregion

    //region Volcanic Eruption
    private static VolcanicEruption parseVolcanicEruption(JSONObject jsonObject)
    {
        // Every section below is optional: a missing or non-object key leaves that part of the
        // builder untouched instead of failing the whole parse.
        VolcanicEruption.Builder builder = VolcanicEruption.builder();

        JSONObject advisoryObject = jsonObject.optJSONObject("advisory");

        if (advisoryObject != null) {
            // optString with a null fallback passes null to the builder when a key is absent, so
            // the advisory fields are null rather than missing-key errors.
            builder.advisoryNumber(advisoryObject.optString("number", null));
            builder.advisorySource(advisoryObject.optString("source", null));
            builder.advisoryAviationColorCode(advisoryObject.optString("aviation_color_code", null));
            builder.advisoryRemarks(advisoryObject.optString("remarks", null));
            builder.advisoryNext(advisoryObject.optString("next", null));

            JSONObject eruptionObject = advisoryObject.optJSONObject("eruption");

            if (eruptionObject != null) {
                builder.advisoryEruptionRawText(eruptionObject.optString("raw_text", null));

                try
                {
                    // The time is parsed with DATE_FORMAT.get(). A ParseException leaves
                    // advisoryEruptionTime unset and only prints the stack trace, so the rest of
                    // the advisory still builds.
                    builder.advisoryEruptionTime(DATE_FORMAT.get().parse(eruptionObject.optString("time", null)));
                }
                catch (ParseException e) { e.printStackTrace(); }
            }
        }

        JSONObject volcanoObject = jsonObject.optJSONObject("volcano");

        if (volcanoObject != null) {
            builder.volcanoName(volcanoObject.optString("name", null));
            // optInt gives 0 when number is absent or not numeric, so a 0 here cannot be told
            // apart from a missing value.
            builder.volcanoNumber(volcanoObject.optInt("number"));
            builder.volcanoArea(volcanoObject.optString("area", null));

            JSONArray coordinatesArray = volcanoObject.optJSONArray("coordinates");

            if (coordinatesArray != null) {
                // The array holds longitude first, so index 1 feeds latitude. For example,
                // [-155.29, 19.42] becomes LatLng(19.42, -155.29). A missing element becomes NaN
                // through optDouble.
                builder.volcanoCoordinate(new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
            }

            JSONObject summitElevationObject = volcanoObject.optJSONObject("summit_elevation");

            if (summitElevationObject != null) {
                // optDouble yields NaN when value is absent, so the elevation DataValue can carry
                // NaN together with its units string.
                builder.volcanoSummitElevation(DataValue.build(summitElevationObject.optDouble("value"), summitElevationObject.optString("units", null)));
            }
        }

        JSONArray observationsArray = jsonObject.optJSONArray("observations");

        if (observationsArray != null) {
            // Observations that are not JSON objects are skipped, so this list can be shorter than
            // the JSON array.
            List<VolcanicEruption.Observation> observations = new ArrayList<>();

            for (int i = 0; i < observationsArray.length(); i++) {
                JSONObject jsonObservation = observationsArray.optJSONObject(i);

                if (jsonObservation != null) {
                    VolcanicEruption.Observation.Builder observationBuilder = VolcanicEruption.Observation.builder();

                    observationBuilder.rawText(jsonObservation.optString("raw_text", null));
                    // issueTime is kept as the raw string and is not run through DATE_FORMAT,
                    // unlike the eruption time above.
                    observationBuilder.issueTime(jsonObservation.optString("issuetime", null));

                    JSONObject geometryObject = jsonObservation.optJSONObject("geometry");

                    if (geometryObject != null) {
                        // The polygon is set whenever a geometry object exists, even if no
                        // coordinate pair could be read and the list stays empty.
                        List<LatLng> polygon = new ArrayList<>();

                        JSONArray polygonArray = geometryObject.optJSONArray("coordinates");

                        if (polygonArray != null) {
                            for (int e = 0; e < polygonArray.length(); e++) {
                                JSONArray coordinatesArray1 = polygonArray.optJSONArray(e);

                                if (coordinatesArray1 != null) {
                                    // The same longitude-first order as the volcano coordinate
                                    // applies to each vertex. Entries that are not arrays are
                                    // dropped silently by optJSONArray.
                                    polygon.add(new LatLng(coordinatesArray1.optDouble(1), coordinatesArray1.optDouble(0)));
                                }
                            }
                        }

                        observationBuilder.polygon(polygon);
                    }

                    observations.add(observationBuilder.build());
                }
            }

            // An array that yields no usable observation sets observations to null instead of an
            // empty list, so readers can test for null alone.
            builder.observations(!observations.isEmpty() ? observations : null);
        }

        JSONArray forecastsArray = jsonObject.optJSONArray("forecasts");

        if (forecastsArray != null)
        {
            List<VolcanicEruption.Forecast> forecasts = new ArrayList<>();

            for (int i = 0; i < forecastsArray.length(); i++)
            {
                JSONObject jsonForecast = forecastsArray.optJSONObject(i);

                if (jsonForecast != null)
                {
                    VolcanicEruption.Forecast.Builder forecastBuilder = VolcanicEruption.Forecast.builder();

                    forecastBuilder.rawText(jsonForecast.optString("raw_text", null));
                    // validTime stays a raw string, matching issueTime on observations.
                    forecastBuilder.validTime(jsonForecast.optString("valid_time", null));

                    JSONObject geometryObject = jsonForecast.optJSONObject("geometry");

                    if (geometryObject != null) {
                        List<LatLng> polygon = new ArrayList<>();

                        JSONArray polygonArray = geometryObject.optJSONArray("coordinates");

                        if (polygonArray != null) {
                            for (int e = 0; e < polygonArray.length(); e++) {
                                try {
                                    // getJSONArray throws for an entry that is not an array. The
                                    // catch prints the trace and skips only that vertex, so the
                                    // polygon keeps the remaining points in order.
                                    JSONArray coordinatesArray = polygonArray.getJSONArray(e);
                                    polygon.add(new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
                                } catch (JSONException ex) { ex.printStackTrace(); }
                            }
                        }

                        forecastBuilder.polygon(polygon);
                    }

                    forecasts.add(forecastBuilder.build());
                }
            }

            // As with observations, an empty forecast list becomes null.
            builder.forecasts(!forecasts.isEmpty() ? forecasts : null);
        }

        return builder.build();
    }
    //endregion

    //region Winds & Temperatures Alofts
    public static RequestTextProduct requestWindsAndTemperaturesAlofts(final RequestWindsAndTemperaturesAloftsCallback callback)
    {
        // Without a callback no result could be delivered, so nothing is requested and null is
        // returned instead of a RequestTextProduct.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestWindsAndTemperaturesAlofts : Callback can't be null");
            return null;
        }

        // This path is sent with null params, while the marine requests below pass an empty
        // RequestParams.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/winds_and_temperatures_aloft/all", null);

        // requestBatchProduct answers with a list of JSON strings. Each one is parsed on its own
        // below and their entries are merged.
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                // Both conditions must hold: a non-null list with no Throwable. Any other
                // combination is forwarded unchanged in the else branch.
                if (data != null && throwable == null)
                {
                    // new Handler() binds to the Looper of the thread running this onResponse, so
                    // the later post returns the result to that same thread. That thread must have
                    // a Looper or the constructor throws.
                    final Handler handler = new Handler();

                    // Parsing a whole batch can take a while, so it runs on its own thread to keep
                    // the responding thread free.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A single list gathers entries from every string in the batch, in
                            // batch order and then in array order.
                            final List<WindsAndTemperaturesAloft> windsAndTemperaturesAlofts = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // getJSONObject and getJSONArray throw when
                                    // winds_and_temperatures_aloft or its data array is missing.
                                    // The catch below then skips that string, and entries already
                                    // added from earlier strings are kept.
                                    JSONArray dataArray = jsonObject.getJSONObject("winds_and_temperatures_aloft").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        // Array elements that are not objects come back as null
                                        // from optJSONObject and are skipped.
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                        {
                                            WindsAndTemperaturesAloft windsAndTemperaturesAloft = parseWindsAndTemperaturesAloft(dataObject);

                                            if (windsAndTemperaturesAloft != null)
                                                windsAndTemperaturesAlofts.add(windsAndTemperaturesAloft);
                                        }
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            // Delivery goes through the handler so the callback never runs on the
                            // parsing thread.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Cancellation is checked at delivery time, so a cancel made
                                    // while parsing was running still replaces the parsed list
                                    // with a null list and a cancellation Throwable.
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(windsAndTemperaturesAlofts), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    // The Throwable from the text request is passed as is. If the request gave
                    // neither data nor an error, the callback gets null for both.
                    callback.onResponse(null, throwable);
                }
            }
        });
        // The request object returns before any response arrives. The callback always runs later,
        // on the handler thread.
        return textProduct;
    }

    /**
     * Parse the json wich contain winds and temperatures aloft datas
     * @param jsonObject json object containing the winds and temperatures aloft informations
     * @return The winds and temperatures aloft Object built out of parsed json data
     */
    private static WindsAndTemperaturesAloft parseWindsAndTemperaturesAloft(JSONObject jsonObject)
    {
        // Zone and forecasts are each optional. An object with neither still builds a
        // WindsAndTemperaturesAloft with those fields unset.
        WindsAndTemperaturesAloft.Builder builder = WindsAndTemperaturesAloft.builder();

        JSONObject zoneObject = jsonObject.optJSONObject("zone");

        if (zoneObject != null)
            builder.zoneId(zoneObject.optString("id", null));

        JSONArray forecastsArray = jsonObject.optJSONArray("forecasts");

        if (forecastsArray != null)
        {
            List<WindsAndTemperaturesAloft.Forecast> forecasts = new ArrayList<>();

            for (int i = 0; i < forecastsArray.length(); i++)
            {
                JSONObject jsonForecast = forecastsArray.optJSONObject(i);

                if (jsonForecast != null)
                {
                    WindsAndTemperaturesAloft.Forecast.Builder forecastBuilder = WindsAndTemperaturesAloft.Forecast.builder();
                    // issueTime and rawText stay raw strings. Only the validity bounds below are
                    // parsed into dates.
                    forecastBuilder.issueTime(jsonForecast.optString("issuetime", null));
                    forecastBuilder.rawText(jsonForecast.optString("raw_text", null));

                    // Each bound is parsed separately with DATE_FORMAT.get(), so a bad valid_begin
                    // leaves only validBegin unset and validEnd can still parse.
                    try
                    { forecastBuilder.validBegin(DATE_FORMAT.get().parse(jsonForecast.optString("valid_begin", null))); }
                    catch (ParseException e) { e.printStackTrace(); }

                    try
                    { forecastBuilder.validEnd(DATE_FORMAT.get().parse(jsonForecast.optString("valid_end", null))); }
                    catch (ParseException e) { e.printStackTrace(); }

                    forecasts.add(forecastBuilder.build());
                }
            }

            // Unlike the volcanic parser, an empty forecasts list is stored as is rather than
            // turned into null.
            builder.forecasts(forecasts);
        }

        return builder.build();
    }
    //endregion

    //region Marine Forecast
    //region US Marine Zones
    public static RequestTextProduct requestUSMarineZones(final RequestMarineZonesCallback callback)
    {
        // A null callback ends the call with null and no request, the same rule as every request
        // method here.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineZones : Callback can't be null");
            return null;
        }

        // Fetches every US marine zone in one batch request, with no query parameters.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/zones/all", new RequestParams());
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineZone> marineZones = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // The zones sit under marineforecast_zones.data. A string
                                    // missing either key is skipped whole by the catch below.
                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecast_zones").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        // parseMarineZone's result is added without a null check,
                                        // unlike the aloft loop, so the list holds exactly one
                                        // entry for each object element.
                                        if (dataObject != null)
                                            marineZones.add(parseMarineZone(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A zone list that is empty after parsing still counts as
                                    // success, with a null error.
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineZones), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }

    /**
     * Narrows the zone request to one region by putting its id into the URL path instead of into
     * the parameters.
     */
    public static RequestTextProduct requestUSMarineZones(String nwsRegionId, final RequestMarineZonesCallback callback)
    {
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineZones : Callback can't be null");
            return null;
        }
        // A missing region id is reported through the callback before this method returns, so the
        // callback runs before the caller receives the null result.
        if (nwsRegionId == null)
        {
            String errorMessage = "requestUSMarineZones : nwsOfficeId can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        // The parameters stay empty because the region id is carried by the path alone.
        final RequestParams params = new RequestParams();

        // The id is appended as the last path segment after zones/id/, so any characters in it go
        // into the path as given.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/zones/id/" + nwsRegionId, params);
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineZone> marineZones = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // The response uses the same marineforecast_zones.data layout
                                    // as the all-zones request, so the parsing loop is the same.
                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecast_zones").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                            marineZones.add(parseMarineZone(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineZones), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }
    //endregion

    //region US Marine Forecasts
    public static RequestTextProduct requestUSMarineForecasts(final RequestMarineForecastsCallback callback)
    {
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineForecasts : Callback can't be null");
            return null;
        }

        // Fetches every US marine forecast in one batch request, with an empty parameter set.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/all", new RequestParams());
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineForecast> marineForecasts = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    // Forecast responses sit under marineforecasts.data. Missing
                                    // keys skip that string without failing the batch.
                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecasts").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                            marineForecasts.add(parseMarineForecast(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineForecasts), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }

    /**
     * Fetches the marine forecasts that cover one point, with the same response layout as the
     * all-forecasts request.
     */
    public static RequestTextProduct requestUSMarineForecasts(LatLng location, final RequestMarineForecastsCallback callback)
    {
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestUSMarineForecasts : Callback can't be null");
            return null;
        }
        // A null location is reported through the callback at once, and no request is made.
        if (location == null)
        {
            String errorMessage = "requestUSMarineForecasts : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        final RequestParams params = new RequestParams();
        // Double.toString keeps full precision and always writes a dot, so 29.95 is sent as 29.95.
        // The BGFS requests round to five decimals instead.
        params.put("lat", Double.toString(location.latitude));
        params.put("lon", Double.toString(location.longitude));

        // The point endpoint still answers through requestBatchProduct, so results from several
        // strings are merged as in the other marine requests.
        final RequestTextProduct textProduct = new RequestTextProduct("reports/forecast/marine/us/point", params);
        textProduct.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
            @Override
            public void onResponse(final List<String> data, final Throwable throwable)
            {
                if (data != null && throwable == null)
                {
                    final Handler handler = new Handler();

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final List<MarineForecast> marineForecasts = new ArrayList<>();

                            for(String jsonData : data)
                            {
                                JSONObject jsonObject;

                                try
                                {
                                    jsonObject = new JSONObject(jsonData);

                                    JSONArray dataArray = jsonObject.getJSONObject("marineforecasts").getJSONArray("data");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        JSONObject dataObject = dataArray.optJSONObject(i);

                                        if (dataObject != null)
                                            marineForecasts.add(parseMarineForecast(dataObject));
                                    }
                                }
                                catch (JSONException ignored) {}
                            }

                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!textProduct.isCanceled())
                                        callback.onResponse(Collections.unmodifiableList(marineForecasts), null);
                                    else
                                        callback.onResponse(null, new Throwable("The request was canceled"));
                                }
                            });
                        }
                    }).start();
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }
    //endregion
    //endregion

    //region BGFS Hourly
    /**
     * Request the hourly forecasts for the specified location starting from now
     * @param coordinate the coordinate of the location
     * @param hours the number of hours to request
     * @param callback the callback called when the async request is performed
     */
    public static RequestTextProduct requestBGFSHourly(LatLng coordinate, int hours, final RequestHourlySetCallback callback)
    {
        // Passes a null start date, so the four-argument overload sends no utc parameter and the
        // request starts from the time the server chooses.
        return requestBGFSHourly(coordinate, null, hours, callback);
    }

    /**
     * Request the forecast of a specific hour
     * @param coordinate the coordinate of the location
     * @param startDate the date to request
     * @param callback the callback called when the async request is performed
     */
    public static RequestTextProduct requestBGFSHourly(LatLng coordinate, final Date startDate, final RequestHourlyCallback callback)
    {
        // This overload needs all three arguments. A null callback returns null quietly, while a
        // null coordinate or date is reported through the callback.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBGFSHourly : Callback can't be null");
            return null;
        }
        if (coordinate == null)
        {
            String errorMessage = "requestBGFSHourly : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }
        // startDate is required here because it picks the single hour. The multi-hour overload
        // treats it as optional.
        if (startDate == null)
        {
            String errorMessage = "requestBGFSHourly : Time can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        // A new formatter is made for each call and used only within it. The pattern keeps whole
        // hours only.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        // Formatting in UTC means a moment at 14:37:59 UTC is sent ending in T14Z, whatever the
        // device time zone is. Minutes and seconds are dropped.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final RequestParams params = new RequestParams();
        // Five decimals with Locale.US always gives a dot separator: a longitude of -87.6298123 is
        // sent as -87.62981, even on devices whose locale uses a comma.
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        params.put("utc", sdf.format(startDate));

        final RequestTextProduct textProduct = new RequestTextProduct("reports/bgfs/hourly.json", params);
        // requestProduct answers with a single JSON string, unlike the batch requests used for
        // marine and aloft data.
        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback()
        {
            @Override
            public void onResponse(final String jsonStringData, Throwable throwable)
            {
                if (throwable == null && jsonStringData != null)
                {
                    try
                    {
                        // The outer JSON is checked on the responding thread before any thread
                        // starts. If bgfs_hourly or its data object is missing, the catch below
                        // reports the JSONException right away, without the handler.
                        final JSONObject data = new JSONObject(jsonStringData).getJSONObject("bgfs_hourly").getJSONObject("data");

                        final Handler handler = new Handler();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Only the conversion into HourlyForecast runs on the background
                                // thread. The object was already extracted above.
                                final HourlyForecast hourlyForecast = parseHourlyForecast(data);

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The same cancellation check as the batch requests: a
                                        // canceled request gives a null forecast and a Throwable,
                                        // even if parsing succeeded.
                                        if (!textProduct.isCanceled())
                                            callback.onResponse(hourlyForecast, null);
                                        else
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                    }
                                });
                            }
                        }).start();
                    }
                    catch (JSONException e) { callback.onResponse(null, e); }
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }

    /**
     * Request the hourly forecasts for the specified location starting on the specified date
     * @param coordinate the coordinate of the location
     * @param startDate Start date for the weather data, if null no start date is sent with the request.
     * @param numberOfHours Number of hours for which forecast data will be provided.
     * @param callback the callback called when the async request is performed
     */
    public static RequestTextProduct requestBGFSHourly(LatLng coordinate, Date startDate, int numberOfHours, final RequestHourlySetCallback callback)
    {
        // Here startDate may be null, but the coordinate and callback are still required.
        if (callback == null)
        {
            Log.e("VelocityWeatherAPI", "requestBGFSHourly : Callback can't be null");
            return null;
        }
        if (coordinate == null)
        {
            String errorMessage = "requestBGFSHourly : Coordinate can't be null";
            Log.e("VelocityWeatherAPI", errorMessage);
            callback.onResponse(null, new Throwable(errorMessage));
            return null;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final RequestParams params = new RequestParams();
        params.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        params.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // numberOfHours is sent as given, with no range check, so zero or negative counts reach
        // the server unchanged.
        params.put("hours", numberOfHours);
        // utc is added only when a start date is given, which is how the shorter overload gets a
        // request that starts from now.
        if (startDate != null)
            params.put("utc", sdf.format(startDate));

        final RequestTextProduct textProduct = new RequestTextProduct("reports/bgfs/hourly.json", params);
        textProduct.requestProduct(new RequestTextProduct.RequestTextProductCallback()
        {
            @Override
            public void onResponse(final String jsonStringData, Throwable throwable)
            {
                if (throwable == null && jsonStringData != null)
                {
                    try
                    {
                        // In this form data is an array with one object per hour. The single-hour
                        // overload reads data as an object instead.
                        final JSONArray data = new JSONObject(jsonStringData).getJSONObject("bgfs_hourly").getJSONArray("data");

                        final Handler handler = new Handler();

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final List<HourlyForecast> forecasts = new ArrayList<>();

                                for (int i = 0; i < data.length(); i++)
                                {
                                    try
                                    {
                                        // getJSONObject throws for a non-object element. Each
                                        // element has its own try, so a bad element skips only
                                        // itself and the other hours are kept.
                                        JSONObject json_hourly = data.getJSONObject(i);
                                        final HourlyForecast hourlyForecast = parseHourlyForecast(json_hourly);

                                        forecasts.add(hourlyForecast);
                                    }
                                    catch (JSONException ignored) {}
                                }

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The list is handed over without an unmodifiable wrapper,
                                        // unlike the marine and aloft results.
                                        if (!textProduct.isCanceled())
                                            callback.onResponse(forecasts, null);
                                        else
                                            callback.onResponse(null, new Throwable("The request was canceled"));
                                    }
                                });
                            }
                        }).start();
                    }
                    catch (JSONException e) { callback.onResponse(null, e); }
                }
                else
                {
                    callback.onResponse(null, throwable);
                }
            }
        });

        return textProduct;
    }
    //endregion

    //region BGFS Basic
    public static RequestTextProduct requestBGFSBasic(LatLng coordinate, int days, RequestDailySetCallback callback)
    {
        // Passes null for the date and for the fourth argument, so the days count alone shapes the
        // request.
        return requestBGFSBasic(coordinate, null, days, null, callback);
    }

    public static RequestTextProduct requestBGFSBasic(LatLng coordinate, Date date, RequestDailyCallback callback)
    {
        // Passes null for the third argument and keeps the date, so one day's forecast is
        // requested through the four-argument overload.
        return requestBGFSBasic(coordinate, date, null, callback);
    }
    //endregion

}
