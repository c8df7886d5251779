/*
 * Issues asynchronous storm-vector, hurricane-hunter and spaghetti-plot report requests and turns
 * their JSON responses into model objects. Each public request method checks its arguments, puts
 * query values into RequestParams and starts a RequestTextProduct batch request. It returns that
 * request so the caller can cancel it. When the batch callback fires, a Handler is created on the
 * callback's thread and a worker thread parses every JSON string through one of the private parse
 * methods. The merged list is then posted back through that Handler to the caller's callback.
 * Strings and records that fail to parse are dropped, so a successful result can still carry an
 * empty list.
 */
package com.bradanor.velocityweather.Core;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members shown are static, and each call builds its own request and result list. Nothing is
 * shared between calls except the dateFormat formatter used to parse times.
 */
public final class VelocityWeatherAPI
{
/**
 * Receives either an unmodifiable list with a null error, or a null list with an error. A
 * successful list may be empty when every response string or record failed to parse.
 */
public interface RequestStormVectorsCallback
        {
        void onResponse(List<StormVector> stormVectorList, Throwable error);
        }

/**
 * Same contract as RequestStormVectorsCallback, but for hurricane hunter entries.
 */
public interface RequestHurricaneHuntersCallback
        {
        void onResponse(List<HurricaneHunter> hurricaneHunterList, Throwable error);
        }

/**
 * Same contract again; each SpaghettiPlot holds the models read from one entry of a response data
 * array.
 */
public interface RequestSpaghettiPlotsCallback
        {
        void onResponse(List<SpaghettiPlot> spaghettiPlotList, Throwable error);
        }

/**
 * Requests storm vectors around one coordinate. Any failed check returns null. Except when the
 * callback itself is null, the error also reaches the callback synchronously, before this method
 * returns.
 */
public static RequestTextProduct requestStormVectors(LatLng coordinate, int radius, final RequestStormVectorsCallback callback)
        {
        // A null callback has nowhere to report to, so this case only logs and returns null.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
        return null;
        }

        // A radius of zero or below is rejected before any network work starts.
        if (radius < 1)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : radius can't be < 1");
        callback.onResponse(null, new Throwable("requestStormVectors : radius can't be < 1"));
        return null;
        }

        if (coordinate == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Coordinate can't be null");
        callback.onResponse(null, new Throwable("requestStormVectors : Coordinate can't be null"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("lat", Double.toString(coordinate.latitude));
        params.put("lon", Double.toString(coordinate.longitude));
        params.put("radius", Integer.toString(radius));
        params.put("extended", "1");

        // Kept final so that the nested callbacks can read its cancel state when the parsed result
        // is ready.
        final RequestTextProduct request = new RequestTextProduct("stormvector/radius", params);

        // requestBatchProduct hands back a list of raw JSON strings; all of them are parsed and
        // merged into one result below.
        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        // A batch error, or a missing list, is forwarded as is. If the list is null while the
        // error is also null, the callback receives two nulls.
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// Handler() binds to the Looper of the thread running this batch callback, so the final result
// comes back on that thread. That thread must have a Looper for this constructor to succeed.
final Handler handler = new Handler();

        // Parsing runs on a new thread so that large payloads don't block the callback's thread;
        // one thread is started per response.
        new Thread(new Runnable()
        {
@Override
public void run()
        {
// Only the worker thread touches this list until it is handed to the Handler, so no locking is
// used.
final List<StormVector> stormVectorList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        // Each string must contain stormvectors.data. A string that is not valid JSON or lacks
        // those keys is skipped as a whole, while records inside a valid array are filtered one by
        // one in parseStormVectors.
        stormVectorList.addAll(parseStormVectors(jsonObject.getJSONObject("stormvectors").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        // Posting through the Handler means the callback always runs on the Handler's thread and
        // never on the worker thread.
        handler.post(new Runnable()
        {
@Override
public void run()
        {
        // Cancellation is checked only here, after parsing has finished. A cancel during parsing
        // still pays for the parse but suppresses the list.
        if (!request.isCanceled())
        {
        // Wrapped as unmodifiable so that callers can't change the delivered list.
        callback.onResponse(Collections.unmodifiableList(stormVectorList), null);
        }
        else
        {
        callback.onResponse(null, new Throwable("The request was canceled"));
        }
        }
        });
        }
        }).start();
        }
        });

        // Returned before any result exists; the callback fires later, so the caller can hold this
        // to cancel.
        return request;
        }

/**
 * Get storm vectors
 *
 * @param northwest the northwest corner of the region.
 * @param southeast the southeast corner of the region.
 * @param callback  the callback
 */
public static RequestTextProduct requestStormVectors(LatLng northwest, LatLng southeast, final RequestStormVectorsCallback callback)
        {
        // Same rule as in the radius variant: a null callback is only logged.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
        return null;
        }

        if (northwest == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : North-West coordinate can't be null");
        callback.onResponse(null, new Throwable("requestStormVectors : North-West coordinate can't be null"));
        return null;
        }

        if (southeast == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : South-East coordinate can't be null");
        callback.onResponse(null, new Throwable("requestStormVectors : South-East coordinate can't be null"));
        return null;
        }

        // When the region does not wrap, the west and east edges come straight from the two
        // corners.
        double eastLongitude = southeast.longitude, westLongitude = northwest.longitude;

        // The region crosses the antimeridian: clip it to the side that keeps the larger part
        if (northwest.longitude > southeast.longitude)
        {
        // se measures how far the east edge lies from -180, and nw how far the west edge lies from
        // 180. For example, a northwest longitude of 170 and a southeast longitude of -150 give se
        // = 30 and nw = 10. The western strip is then dropped, and the query covers -179.999 to
        // -150.
        double se = Math.abs(-180 - southeast.longitude), nw = Math.abs(northwest.longitude - 180);

        // A tie (se equal to nw) takes the else branch, which keeps the western part up to
        // 179.999.
        if (se > nw)
        westLongitude = -179.999;
        else
        eastLongitude = 179.999;
        }

        RequestParams params = new RequestParams();

        params.put("w_lon", Double.toString(westLongitude));
        params.put("e_lon", Double.toString(eastLongitude));
        // Latitudes are sent unchanged from the two corners, with no check that n_lat is greater
        // than s_lat.
        params.put("n_lat", Double.toString(northwest.latitude));
        params.put("s_lat", Double.toString(southeast.latitude));
        params.put("extended", "1");

        final RequestTextProduct request = new RequestTextProduct("reports/stormvector/region", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// From here on, handling matches the radius variant: parse on a worker thread, deliver on this
// Handler's thread, and check cancellation at delivery.
final Handler handler = new Handler();

        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<StormVector> stormVectorList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        stormVectorList.addAll(parseStormVectors(jsonObject.getJSONObject("stormvectors").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(stormVectorList), null);
        }
        else
        {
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
 * Get storm vectors
 *
 * @param stationName the station identifier
 * @param callback    the callback
 */
public static RequestTextProduct requestStormVectors(String stationName, final RequestStormVectorsCallback callback)
        {
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : Callback can't be null");
        return null;
        }

        // Both null and empty names are rejected, since the name becomes part of the request path.
        if (stationName == null || stationName.isEmpty())
        {
        Log.e("VelocityWeatherAPI", "requestStormVectors : stationName == null || stationName.isEmpty()");
        callback.onResponse(null, new Throwable("requestStormVectors : stationName == null || stationName.isEmpty()"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("extended", "1");

        // The station name goes into the path unchanged, so "ABC" yields
        // reports/stormvector/station/ABC.json. Only extended=1 is sent as a parameter.
        final RequestTextProduct request = new RequestTextProduct(String.format("reports/stormvector/station/%s.json", stationName), params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// Same worker-thread parse and Handler delivery as the other storm-vector requests.
final Handler handler = new Handler();

        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<StormVector> stormVectorList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        stormVectorList.addAll(parseStormVectors(jsonObject.getJSONObject("stormvectors").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(stormVectorList), null);
        }
        else
        {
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
 * Turns one data array into StormVector objects and skips any record whose required fields fail.
 * Optional measurements are set on the builder only when their object is present. Returns a new
 * list, possibly empty, never null.
 */
private static List<StormVector> parseStormVectors(JSONArray jsonArray)
        {
        List<StormVector> stormVectorList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
        try
        {
        JSONObject storm = jsonArray.optJSONObject(i);
        JSONArray coordinates = storm.getJSONArray("coordinates");
        // Coordinates are ordered [longitude, latitude], so index 1 becomes the LatLng latitude
        // and index 0 the longitude.
        LatLng location = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
        JSONObject movement = storm.getJSONObject("movement");
        // Heading and speed are read with getJSONObject and getDouble. A storm lacking either one
        // throws JSONException and is skipped entirely. Both values are narrowed to float.
        DataValue heading = DataValue.build((float)movement.getJSONObject("heading").getDouble("value"), movement.getJSONObject("heading").getString("units"));
        StormVector.Builder builder = StormVector.builder(location,
        DataValue.build((float)movement.getJSONObject("speed").getDouble("value"),
        movement.getJSONObject("speed").getString("units")),
        heading);

        // The id is optional; a missing id leaves the identifier null.
        builder.identifier(storm.optString("id", null));

        JSONObject height = storm.optJSONObject("height");

        // optDouble yields NaN when value is absent, so a height object without a value gives a
        // NaN DataValue instead of being skipped.
        if (height != null)
        builder.height(DataValue.build(height.optDouble("value"), height.optString("units", null)));

        JSONObject top = storm.optJSONObject("top");

        if (top != null)
        builder.top(DataValue.build(top.optDouble("value"), top.optString("units", null)));

        JSONObject vil = storm.optJSONObject("vil");

        if (vil != null)
        builder.vil(DataValue.build(vil.optDouble("value"), vil.optString("units", null)));

        JSONObject maxReflectivity = storm.optJSONObject("max_reflectivity");

        if (maxReflectivity != null)
        builder.maxReflectivity(DataValue.build(maxReflectivity.optDouble("value"), maxReflectivity.optString("units", null)));

        // Hail carries three independent optional values: chance, chance_of_severe and size. Each
        // is set only if its own object exists.
        JSONObject hail = storm.optJSONObject("hail");

        if (hail != null)
        {
        JSONObject hailChance = hail.optJSONObject("chance");

        if (hailChance != null)
        {
        builder.hail(DataValue.build(hailChance.optDouble("value"), hailChance.optString("units", null)));
        }

        JSONObject hailSevere = hail.optJSONObject("chance_of_severe");

        if (hailSevere != null)
        {
        builder.severeHail(DataValue.build(hailSevere.optDouble("value"), hailSevere.optString("units", null)));
        }

        JSONObject hailSizeObject = hail.optJSONObject("size");

        if (hailSizeObject != null)
        {
        builder.hailSize(DataValue.build(hailSizeObject.optDouble("value"), hailSizeObject.optString("units", null)));
        }
        }

        JSONObject shear = storm.optJSONObject("shear");

        if (shear != null)
        {
        builder.shearRate(DataValue.build(shear.optDouble("value"), shear.optString("units", null)));
        }

        // bti is always set on the builder; optDouble gives NaN when the key is missing.
        builder.bti(storm.optDouble("bti"));

        // A type string takes precedence; flags are read only when type is absent.
        String type = storm.optString("type", null);

        if (type != null)
        {
        // Both tornado labels collapse to "Tornado", and "High Winds" becomes "High winds". Any
        // unlisted label falls through to "Storm".
        switch (type)
        {
        case "Tornado - Possible":
        case "Tornado - High Probability":
        builder.type("Tornado");
        break;
        case "Hail":
        builder.type("Hail");
        break;
        case "Extreme Hail":
        builder.type("Extreme Hail");
        break;
        case "High Winds":
        builder.type("High winds");
        break;
        default:
        builder.type("Storm");
        }
        }
        else
        {
        JSONObject flags = storm.optJSONObject("flags");

        if (flags != null)
        {
        // Flags missing from the object read as false through optBoolean.
        boolean hail2 = flags.optBoolean("hail"), meso = flags.optBoolean("meso"), severeHail = flags.optBoolean("severe_hail"), tvs = flags.optBoolean("tvs");

        // Flags are ranked tvs, meso, severe_hail, then hail, so a storm flagged both meso and
        // hail is typed "MESO". If neither type nor flags exist, no type is set at all.
        if (tvs)
        builder.type("TVS");
        else if (meso)
        builder.type("MESO");
        else if (severeHail)
        builder.type("Severe Hail");
        else if (hail2)
        builder.type("Hail");
        else
        builder.type("Storm");
        }
        }

        stormVectorList.add(builder.build());
        }
        catch (JSONException exception)
        {
        // A failing record is dropped, and later records in the array are still processed.
        continue;
        }
        }

        return stormVectorList;
        }

/**
 * Get information about Tropical Hurricane Hunters.
 *
 * @param maxAge   maximum age of the returned reports
 * @param callback the callback
 */
public static RequestTextProduct requestHurricaneHunters(int maxAge, final RequestHurricaneHuntersCallback callback)
        {
        // Same null-callback rule: log and return null without a callback.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestHurricaneHunters : Callback can't be null");
        return null;
        }

        // A maxAge of 0 is accepted; only negative values are rejected.
        if (maxAge < 0)
        {
        Log.e("VelocityWeatherAPI", "requestHurricaneHunters : maxAge can't be < 0");
        callback.onResponse(null, new Throwable("requestHurricaneHunters : maxAge can't be < 0"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("max_age", Integer.toString(maxAge));

        // Fixed endpoint path; max_age is the only parameter sent.
        final RequestTextProduct request = new RequestTextProduct("reports/tropical/hurricane_hunter/us/all.json", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

// Threading and cancellation are handled exactly as in the storm-vector requests.
final Handler handler = new Handler();

        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<HurricaneHunter> hurricaneHunterList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        // Each string must hold hurricane_hunter.data; otherwise that whole string is skipped.
        hurricaneHunterList.addAll(parseHurricaneHunters(jsonObject.getJSONObject("hurricane_hunter").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(hurricaneHunterList), null);
        }
        else
        {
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
 * Builds one HurricaneHunter for each entry that has an aircraft_id, adding its points and vortex
 * reports when those arrays exist. Unlike parseStormVectors, it reads almost everything with opt
 * methods. Malformed values therefore usually become NaN or null fields instead of dropping the
 * entry.
 */
private static List<HurricaneHunter> parseHurricaneHunters(JSONArray jsonArray)
        {
        List<HurricaneHunter> hurricaneHunterList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
        // Entries that are not objects are skipped.
        JSONObject hurricaneObject = jsonArray.optJSONObject(i);

        if (hurricaneObject == null)
        continue;

        // aircraft_id is the only required field, and it is also passed to every point built
        // below.
        String aircraftId = hurricaneObject.optString("aircraft_id", null);

        if (aircraftId == null)
        continue;

        HurricaneHunter.Builder hurricaneBuilder = HurricaneHunter.builder(aircraftId);

        // Basin, mission and source strings are optional and stay null when absent.
        hurricaneBuilder.basin(hurricaneObject.optString("basin", null));
        hurricaneBuilder.missionName(hurricaneObject.optString("mission_name", null));
        hurricaneBuilder.missionNumber(hurricaneObject.optString("mission_number", null));
        hurricaneBuilder.source(hurricaneObject.optString("source", null));

        // Without a points array, hunterPoints is never called on the builder.
        JSONArray pointsArray = hurricaneObject.optJSONArray("points");

        if (pointsArray != null)
        {
        List<HurricaneHunter.Point> pointList = new ArrayList<>();

        for (int j = 0; j < pointsArray.length(); j++)
        {
        JSONObject pointObject = pointsArray.optJSONObject(j);

        if (pointObject == null)
        continue;

        // Points without coordinates are skipped. Coordinates that lack an entry still pass, and
        // the missing entry becomes NaN through optDouble.
        JSONArray coordinates = pointObject.optJSONArray("coordinates");

        if (coordinates == null)
        continue;

        // The first argument is 1 for the first point added to pointList and 0 for every later
        // one. Skipped points don't count, so if the first entry lacks coordinates, the second one
        // gets the 1. Coordinates are [longitude, latitude], as for storms.
        HurricaneHunter.Point.Builder pointBuilder = HurricaneHunter.Point.builder(pointList.size() > 0 ? 0 : 1, aircraftId, new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));

        try
        {
        // A time that can't be parsed is ignored, and the point is kept without a time.
        pointBuilder.time(dateFormat.get().parse(pointObject.optString("time")));
        }
        catch (ParseException exception)
        {
        }

        JSONObject altitudeObject = pointObject.optJSONObject("altitude");

        if (altitudeObject != null)
        {
        pointBuilder.altitude(DataValue.build(altitudeObject.optDouble("value"), altitudeObject.optString("units", null)));
        }

        JSONObject windObject = pointObject.optJSONObject("wind");

        if (windObject != null)
        {
        JSONObject speedObject = windObject.optJSONObject("speed");

        if (speedObject != null)
        {
        pointBuilder.windSpeed(DataValue.build(speedObject.optDouble("value"), speedObject.optString("units", null)));
        }

        JSONObject directionObject = windObject.optJSONObject("direction");

        if (directionObject != null)
        {
        pointBuilder.windDirection(DataValue.build(directionObject.optDouble("value"), directionObject.optString("units", null)));
        }

        // The report string is read whenever a wind object exists, even if speed and direction are
        // absent.
        pointBuilder.windReport(windObject.optString("report", null));
        }

        JSONObject temperatureObject = pointObject.optJSONObject("temperature");

        if (temperatureObject != null)
        {
        pointBuilder.temperature(DataValue.build(temperatureObject.optDouble("value"), temperatureObject.optString("units", null)));
        }

        // The turbulence values are plain strings copied as they are, each null when missing.
        JSONObject turbulenceObject = pointObject.optJSONObject("turbulence");

        if (turbulenceObject != null)
        {
        pointBuilder.turbulenceFrequency(turbulenceObject.optString("frequency", null));
        pointBuilder.turbulenceLocation(turbulenceObject.optString("location", null));
        pointBuilder.turbulenceType(turbulenceObject.optString("type", null));
        }

        pointList.add(pointBuilder.build());
        }

        // This list may be empty if every point was skipped.
        hurricaneBuilder.hunterPoints(pointList);
        }

        JSONArray vortexArray = hurricaneObject.optJSONArray("vortex_reports");

        if (vortexArray != null)
        {
        List<HurricaneHunter.VortexReport> vortexReportList = new ArrayList<>();

        for (int j = 0; j < vortexArray.length(); j++)
        {
        JSONObject vortexObject = vortexArray.optJSONObject(j);

        if (vortexObject == null)
        continue;

        JSONArray coordinates = vortexObject.optJSONArray("coordinates");

        if (coordinates == null)
        continue;

        // A vortex report needs only coordinates; its time and eye temperatures are optional.
        HurricaneHunter.VortexReport.Builder vortexReportBuilder = HurricaneHunter.VortexReport.builder(new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));

        try
        {
        vortexReportBuilder.time(dateFormat.get().parse(vortexObject.optString("time")));
        }
        catch (ParseException exception)
        {
        }

        // A missing eye or eye.temperature throws here and is swallowed, so the report is still
        // added without temperature data.
        try
        {
        JSONObject temperatureObject = vortexObject.getJSONObject("eye").getJSONObject("temperature");

        JSONObject maxObject = temperatureObject.optJSONObject("max");

        if (maxObject != null)
        {
        vortexReportBuilder.temperatureMax(DataValue.build(maxObject.optDouble("value"), maxObject.optString("units", null)));
        }

        // This key is dewPoint in camelCase, unlike the snake_case keys used elsewhere.
        JSONObject dewPointObject = temperatureObject.optJSONObject("dewPoint");

        if (dewPointObject != null)
        {
        vortexReportBuilder.dewPoint(DataValue.build(dewPointObject.optDouble("value"), dewPointObject.optString("units", null)));
        }
        }
        catch (JSONException exception)
        {
        }

        vortexReportList.add(vortexReportBuilder.build());
        }

        hurricaneBuilder.vortexReports(vortexReportList);
        }

        // Every accepted aircraft entry yields exactly one HurricaneHunter, even with no points or
        // reports.
        hurricaneHunterList.add(hurricaneBuilder.build());
        }

        return hurricaneHunterList;
        }

/**
 * Get tropical spaghetti plot data
 *
 * @param maxAge   maximum age of the returned reports
 * @param callback the callback
 */
public static RequestTextProduct requestSpaghettiPlots(int maxAge, final RequestSpaghettiPlotsCallback callback)
        {
        // Same null-callback rule as the other request methods.
        if (callback == null)
        {
        Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : Callback can't be null");
        return null;
        }

        // As with hurricane hunters, a maxAge of 0 is valid.
        if (maxAge < 0)
        {
        Log.e("VelocityWeatherAPI", "requestSpaghettiPlots : maxAge can't be < 0");
        callback.onResponse(null, new Throwable("requestSpaghettiPlots : maxAge can't be < 0"));
        return null;
        }

        RequestParams params = new RequestParams();

        params.put("max_age", Integer.toString(maxAge));

        final RequestTextProduct request = new RequestTextProduct("reports/tropical/spaghetti_plot/us/all.json", params);

        request.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback()
        {
@Override
public void onResponse(List<String> jsonResponseList, Throwable error)
        {
        if (jsonResponseList == null || error != null)
        {
        callback.onResponse(null, error);
        return;
        }

final Handler handler = new Handler();

        // Same worker-thread parse, Handler delivery and cancellation check as the other requests.
        new Thread(new Runnable()
        {
@Override
public void run()
        {
final List<SpaghettiPlot> spaghettiPlotList = new ArrayList<>();

        for (String jsonResponse : jsonResponseList)
        {
        try
        {
        JSONObject jsonObject = new JSONObject(jsonResponse);

        // Each string must hold spaghetti_plot.data; otherwise that string is skipped.
        spaghettiPlotList.addAll(parseSpaghettiPlots(jsonObject.getJSONObject("spaghetti_plot").getJSONArray("data")));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        handler.post(new Runnable()
        {
@Override
public void run()
        {
        if (!request.isCanceled())
        {
        callback.onResponse(Collections.unmodifiableList(spaghettiPlotList), null);
        }
        else
        {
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
 * Parses three nested levels (plots, models and points), each with its own catch, so a JSON
 * failure drops only the innermost item it occurs in. A plot is still kept when all its models
 * fail, leaving an empty model list.
 */
private static List<SpaghettiPlot> parseSpaghettiPlots(JSONArray jsonArray)
        {
        List<SpaghettiPlot> spaghettiPlotList = new ArrayList<>();

        for (int a = 0; a < jsonArray.length(); a++)
        {
        try
        {
        JSONObject jsonObject = jsonArray.getJSONObject(a);
        // The models array is required; without it the whole plot entry is skipped.
        JSONArray models = jsonObject.getJSONArray("models");
        List<SpaghettiPlot.Model> modelList = new ArrayList<>();

        for (int i = 0; i < models.length(); i++)
        {
        try
        {
        JSONObject model = models.getJSONObject(i);
        // Name and color are required; Color.parseColor turns a string such as "#FF0000" into a
        // packed ARGB int.
        SpaghettiPlot.Model.Builder builder = SpaghettiPlot.Model.builder(model.getString("name"), Color.parseColor(model.getString("color")));
        List<SpaghettiPlot.Model.Point> pointList = new ArrayList<>();
        // A missing points array drops only this model.
        JSONArray points = model.getJSONArray("points");

        for (int j = 0; j < points.length(); j++)
        {
        try
        {
        JSONObject point = points.getJSONObject(j);
        JSONArray coordinates = point.getJSONArray("coordinates");
        // Again in [longitude, latitude] order.
        LatLng location = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
        // Unlike hurricane hunter points, a spaghetti point whose time fails to parse is dropped,
        // not kept without a time.
        Date time = dateFormat.get().parse(point.getString("time"));

        pointList.add(new SpaghettiPlot.Model.Point(location, time));
        }
        catch (JSONException | ParseException exception)
        {
        continue;
        }
        }

        // A model whose points all failed is still added, with an empty point list.
        modelList.add(builder.points(pointList).build());
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        // Plots keep the order of the data array, minus any skipped entries.
        spaghettiPlotList.add(new SpaghettiPlot(modelList));
        }
        catch (JSONException exception)
        {
        continue;
        }
        }

        return spaghettiPlotList;
        }
        }
