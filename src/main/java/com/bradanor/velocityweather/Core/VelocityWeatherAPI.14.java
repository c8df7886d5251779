/*
 * Fetches tropical cyclone reports, radar and drop-pin station lists, product legends and city
 * search results from remote services, and hands each result to a caller-supplied callback. Each
 * public method checks its arguments, starts a request through RequestTextProduct or APIClient,
 * and returns that request object or task, or null when the arguments are rejected. When a
 * response arrives, a Handler is created on the thread that delivered it, the JSON is turned into
 * model objects on a fresh Thread, and the list is posted back through that Handler.
 * requestTropicalCyclones runs the history and cone requests together and waits on a latch until
 * both have answered before merging their results by storm name.
 */
package com.bradanor.velocityweather.Core;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import androidx.annotation.Nullable;
import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.bradanor.velocityweather.Utilities.Placemark;
import com.google.android.gms.maps.model.LatLng;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VelocityWeatherAPI
{
	private static final String TAG = "VelocityWeatherAPI";

	/**
	 * An interface for receiving all the tropical cyclones that are currently being tracked.
	 */
	public interface RequestTropicalCyclonesCallback
	{
		void onResponse(@Nullable List<TropicalCyclone> tropicalCyclones, @Nullable Throwable error);
	}

	/**
	 * Requests the tropical weather histories and cones for the US.
	 *
	 * @param maxAge       The amount of hours worth of data to fetch.
	 * @param callback     A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestTropicalCyclones(final int maxAge, @Nullable final RequestTropicalCyclonesCallback callback)
	{
		// A null callback leaves no way to report anything, so the method only logs and returns
		// null; every later rejection is reported through the callback synchronously, before the
		// method returns null.
		if (callback == null)
		{
			Log.e(TAG, "requestTropicalCyclones : Callback can't be null");
			return null;
		}
		if (maxAge < 0)
		{
			Log.e(TAG, "requestTropicalCyclones : maxAge can't be < 0");
			callback.onResponse(null, new Throwable("requestTropicalCyclones : maxAge can't be < 0"));
			return null;
		}

		// The task blocks in the background until both sub-requests have answered, then pairs
		// their results in onPostExecute; the returned task is the only handle the caller gets,
		// since the two inner request objects are not kept.
		return (new AsyncTask<Void, Void, TropicalData>()
		{
			@Override protected TropicalData doInBackground(Void... voids)
			{
				return fetchTropicalData(voids);
			}

			@Override protected void onPostExecute(TropicalData tropicalData)
			{
				deliverTropicalData(tropicalData);
			}

			// Merges histories and cones into TropicalCyclone objects on a separate thread and
			// posts the list back through a Handler bound to the thread running onPostExecute, so
			// the pairing loops never run on that thread.
			protected void deliverTropicalData(final TropicalData data)
			{
				super.onPostExecute(data);

				// The no-argument Handler constructor binds to the current thread's Looper, so the
				// final callback runs on the thread that ran onPostExecute.
				final Handler handler = new Handler();
				(new Thread(new Runnable() {
					@Override public void run()
					{
						final List<TropicalCyclone> result = new ArrayList<>();
						// With histories present, every history becomes one cyclone and cones with
						// no matching history are left out; with histories [A, B] and cones [B,
						// C], the result is A with the placeholder cone and B with cone B, and C
						// is not included.
						if (!data.histories.isEmpty())
						{
							TropicalCyclone.Cone nullCone = TropicalCyclone.Cone.builder("Null Cone").build();
							for (TropicalCyclone.History history : data.histories)
							{
								// Every cyclone must carry a cone object, so an unmatched history
								// gets one shared placeholder built once before the loop rather
								// than null.
								TropicalCyclone.Cone relatedCone = nullCone;
								for (TropicalCyclone.Cone cone : data.cones)
								{
									// TextUtils.equals treats two null names as equal, and only
									// the first cone with a matching name is used.
									if (TextUtils.equals(cone.name, history.name))
									{
										relatedCone = cone;
										break;
									}
								}
								result.add(new TropicalCyclone(history.name, history, relatedCone));
							}
						}
						else
						{
							// With no histories, each cone becomes its own cyclone paired with a
							// shared placeholder history, so the result is empty only when both
							// lists are empty.
							TropicalCyclone.History nullHistory = TropicalCyclone.History.builder("Null History").build();
							for (TropicalCyclone.Cone cone : data.cones)
							{
								result.add(new TropicalCyclone(cone.name, nullHistory, cone));
							}
						}

						handler.post(new Runnable() {
							@Override public void run()
							{
								// A non-empty list can be delivered together with a non-null
								// error, because data.error is set independently of whether either
								// list was filled.
								callback.onResponse(Collections.unmodifiableList(result), data.error);
							}
						});
					}
				})).start();
			}

			// Starts both sub-requests from this background thread and blocks until each callback
			// has counted down once; both callbacks write into the same TropicalData object.
			protected TropicalData fetchTropicalData(Void... voids)
			{
				final TropicalData data = new TropicalData();
				// The count is 2, one per sub-request; each callback counts down on success,
				// failure and cancellation alike, so await returns only after both have answered.
				final CountDownLatch latch = new CountDownLatch(2);

				RequestTropicalHistoriesCallback historyRequestTask = new RequestTropicalHistoriesCallback() {
					@Override public void onResponse(@Nullable List<TropicalCyclone.History> tropicalHistories, @Nullable Throwable error)
					{
						if (tropicalHistories != null && error == null)
						{
							data.histories.addAll(tropicalHistories);
						}
						// This is written even when it is null, so data.error holds whatever error
						// was passed to whichever of the two callbacks ran last.
						data.error = error;
						latch.countDown();
					}
				};
				requestTropicalHistories(maxAge, historyRequestTask);

				RequestTropicalConesCallback coneRequestTask = new RequestTropicalConesCallback() {
					@Override public void onResponse(@Nullable List<TropicalCyclone.Cone> tropicalCones, @Nullable Throwable error)
					{
						if (tropicalCones != null && error == null)
						{
							data.cones.addAll(tropicalCones);
						}
						data.error = error;
						latch.countDown();
					}
				};
				requestTropicalCones(maxAge, coneRequestTask);

				try
				{
					// If the wait is interrupted, the stack trace is printed and the data
					// collected so far is returned, possibly with one or both lists still empty.
					latch.await();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				return data;
			}
		}).execute();
	}

	/**
	 * An interface for receiving historical information related to currently tracked tropical cyclones.
	 */
	public interface RequestTropicalHistoriesCallback
	{
		void onResponse(@Nullable List<TropicalCyclone.History> tropicalHistories, @Nullable Throwable error);
	}

	/**
	 * Requests a tropical cyclone history report for One or more tropical cyclones in US.
	 *
	 * @param maxAge   The maximum age, in hours, of the report to return.
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static RequestTextProduct requestTropicalHistories(int maxAge, @Nullable final RequestTropicalHistoriesCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestTropicalHistories : Callback can't be null");
			return null;
		}
		if (maxAge < 0)
		{
			Log.e(TAG, "requestTropicalHistories : maxAge can't be < 0");
			callback.onResponse(null, new Throwable("requestTropicalHistories : maxAge can't be < 0"));
			return null;
		}

		// Both tropical requests pass max_age as a decimal string, so a maxAge of 12 is sent as
		// "12".
		String product = "reports/tropical/tropical_history/us/all.json";
		RequestParams params = new RequestParams();
		params.put("max_age", Integer.toString(maxAge));

		final RequestTextProduct current = new RequestTextProduct(product, params);
		// The batch request yields a list of JSON documents; each is parsed on its own so that
		// results from several documents are appended into one list.
		current.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
			@Override
			public void onResponse(@Nullable final List<String> resultBatch, @Nullable Throwable error) {
				if (resultBatch != null && error == null) {
					// Created inside the response callback, so the parsed list is posted back to
					// the thread that delivered the response rather than to the parsing thread.
					final Handler handler = new Handler();
					(new Thread(new Runnable() {
						@Override
						public void run() {
							final List<TropicalCyclone.History> result = new ArrayList<>();
							for (String batch : resultBatch) {
								// Each document must hold tropical_history.data as an array; a
								// document that fails to parse or lacks these keys adds nothing,
								// and the others are still used.
								try {
									JSONObject jsonObject = new JSONObject(batch);
									JSONObject tropicalHistory = jsonObject.getJSONObject("tropical_history");
									JSONArray data = tropicalHistory.getJSONArray("data");
									result.addAll(parseHistories(data));
								} catch (JSONException ignored) {
								}
							}

							handler.post(new Runnable() {
								@Override
								public void run() {
									// Cancellation is checked only at delivery time, so a request
									// cancelled while parsing still reports a cancellation error
									// and discards the parsed list.
									if (!current.isCanceled()) {
										callback.onResponse(Collections.unmodifiableList(result), null);
									} else {
										callback.onResponse(null, new Throwable("The request was canceled"));
									}
								}
							});

						}
					})).start();
				} else {
					// Transport failures and empty responses skip parsing and pass the original
					// error straight through on the calling thread.
					callback.onResponse(null, error);
				}
			}
		});

		return current;
	}

	/**
	 * An interface for receiving forecast information related to currently tracked tropical cyclones.
	 */
	public interface RequestTropicalConesCallback
	{
		void onResponse(@Nullable List<TropicalCyclone.Cone> tropicalCones, @Nullable Throwable error);
	}

	/**
	 * Requests a tropical cyclone cone forecast report for One or more tropical cyclones.
	 *
	 * @param maxAge   The maximum age, in hours, of the report to return.
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static RequestTextProduct requestTropicalCones(int maxAge, @Nullable final RequestTropicalConesCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestTropicalCones : Callback can't be null");
			return null;
		}
		if (maxAge < 0)
		{
			Log.e(TAG, "requestTropicalCones : maxAge can't be < 0");
			callback.onResponse(null, new Throwable("requestTropicalCones : maxAge can't be < 0"));
			return null;
		}

		// Mirrors requestTropicalHistories, except that each document is read from the
		// cone_forecast.data array and parsed with parseCones.
		String product = "reports/tropical/cone_forecast/us/all.json";
		RequestParams params = new RequestParams();
		params.put("max_age", Integer.toString(maxAge));

		final RequestTextProduct current = new RequestTextProduct(product, params);
		current.requestBatchProduct(new RequestTextProduct.BatchRequestTextProductCallback() {
			@Override public void onResponse(@Nullable final List<String> resultBatch, @Nullable Throwable error)
			{
				if (resultBatch != null && error == null)
				{
					final Handler handler = new Handler();
					(new Thread(new Runnable() {
						@Override public void run()
						{
							final List<TropicalCyclone.Cone> result = new ArrayList<>();
							for (String batch : resultBatch)
							{
								try
								{
									JSONObject jsonObject = new JSONObject(batch);
									JSONObject coreForecast = jsonObject.getJSONObject("cone_forecast");
									JSONArray data = coreForecast.getJSONArray("data");
									result.addAll(parseCones(data));
								}
								catch (JSONException e)
								{
								}
							}

							handler.post(new Runnable() {
								@Override public void run()
								{
									if (!current.isCanceled())
									{
										// The parsed list is passed on as built, not wrapped in an
										// unmodifiable view.
										callback.onResponse(result, null);
									}
									else
									{
										callback.onResponse(null, new Throwable("The request was canceled"));
									}
								}
							});
						}
					})).start();
				}
				else
				{
					callback.onResponse(null, error);
				}
			}
		});

		return current;
	}

	/**
	 * Builds one Cone per object entry in the array and skips entries that are not objects; every
	 * nested section is optional, so a cone can come back with only a name.
	 */
	private static List<TropicalCyclone.Cone> parseCones(JSONArray jsonArray)
	{
		List<TropicalCyclone.Cone> tropicalCones = new ArrayList<>();
		for (int index = 0; index < jsonArray.length(); index++)
		{
			JSONObject entry = jsonArray.optJSONObject(index);
			if (entry != null)
			{
				// optString without a fallback returns an empty string when "name" is missing, so
				// cones and their points always carry a non-null name for matching against
				// histories.
				TropicalCyclone.Cone.Builder coneBuilder = TropicalCyclone.Cone.builder(entry.optString("name"));
				coneBuilder.source(entry.optString("source", null));
				coneBuilder.type(entry.optString("type", null));
				
				JSONObject tempObject = entry.optJSONObject("movement");
				if (tempObject != null)
				{
					JSONObject directionObject = tempObject.optJSONObject("direction");
					if (directionObject != null)
					{
						// optDouble returns NaN when "value" is missing, so a direction object
						// without a value still produces a DataValue, holding NaN.
						coneBuilder.direction(DataValue.build(directionObject.optDouble("value"), directionObject.optString("units", null)));
					}
					JSONObject speedObject = tempObject.optJSONObject("speed");
					if (speedObject != null)
					{
						coneBuilder.speed(DataValue.build(speedObject.optDouble("value"), speedObject.optString("units", null)));
					}
				}
				tempObject = entry.optJSONObject("pressure");
				if (tempObject != null)
				{
					coneBuilder.pressure(DataValue.build(tempObject.optDouble("value"), tempObject.optString("units", null)));
				}

				// Each point object needs a coordinates array to be kept; point objects without
				// one are skipped and do not count towards the point-type numbering.
				JSONArray csArray = entry.optJSONArray("points");
				if (csArray != null)
				{
					List<TropicalCyclone.Point> tropicalPoints = new ArrayList<>();
					for (int jIndex = 0; jIndex < csArray.length(); jIndex++)
					{
						JSONObject tropicalsObj = csArray.optJSONObject(jIndex);
						if (tropicalsObj != null)
						{
							JSONArray coordinatesArray = tropicalsObj.optJSONArray("coordinates");
							if (coordinatesArray != null) {
								// Point type: 1 for the first two points, 2 for the rest
								TropicalCyclone.Point.Builder pointBuilder = TropicalCyclone.Point.builder(tropicalPoints.size() > 1 ? 2 : 1, new LatLng(coordinatesArray.optDouble(1), coordinatesArray.optDouble(0)));
								pointBuilder.name(entry.optString("name"));

								try
								{
									// A missing or unparseable time leaves the point's time unset
									// instead of rejecting the point.
									Date time = JSON_DATE_FORMAT.get().parse(tropicalsObj.optString("time"));
									pointBuilder.time(time);
								}
								catch (ParseException ex)
								{
									// The time will be null in this case
								}
								// The cone radius and its endpoint list are set only when
								// cone_radius exists; endpoints are longitude-first pairs like the
								// point coordinates, and entries that are not arrays are dropped.
								JSONObject obj = tropicalsObj.optJSONObject("cone_radius");
								if (obj != null)
								{
									pointBuilder.coneRadius(DataValue.build(obj.optDouble("value"), obj.optString("units", null)));

									List<LatLng> endPoints = new ArrayList<>();
									JSONArray endPointsArray = obj.optJSONArray("endpoints");
									if (endPointsArray != null)
									{
										for (int kIndex = 0; kIndex < endPointsArray.length(); kIndex++)
										{
											JSONArray endPointArray = endPointsArray.optJSONArray(kIndex);
											if (endPointArray != null)
											{
												endPoints.add(new LatLng(endPointArray.optDouble(1), endPointArray.optDouble(0)));
											}
										}
									}
									pointBuilder.endPoints(endPoints);
								}

								obj = tropicalsObj.optJSONObject("wind");
								if (obj != null)
								{
									// Sustained wind and gust share the single units field of the
									// wind object, and either value is NaN when its key is
									// missing.
									pointBuilder.windMaxSustained(DataValue.build(obj.optDouble("max_sustained"), obj.optString("units", null)));
									pointBuilder.windGust(DataValue.build(obj.optDouble("gust"), obj.optString("units", null)));

									JSONObject classificationObj = obj.optJSONObject("classification");
									if (classificationObj != null)
									{
										// Both classification fields fall back to null when
										// absent, unlike the point name, which falls back to an
										// empty string.
										pointBuilder.classificationText(classificationObj.optString("text", null));
										pointBuilder.classificationValue(classificationObj.optString("value", null));
									}
								}

								tropicalPoints.add(pointBuilder.build());
							}
						}
					}
					coneBuilder.tropicalPoints(tropicalPoints);
				}

				// The cone outline is a list of longitude-first pairs converted to LatLng in the
				// same order; non-array entries are skipped without breaking the order of the
				// rest.
				JSONArray poliArray = entry.optJSONArray("cone_polygon");
				if (poliArray != null)
				{
					List<LatLng> polygonPoints = new ArrayList<>();
					for (int polIndex = 0; polIndex < poliArray.length(); polIndex++)
					{
						JSONArray poligonPolObj = poliArray.optJSONArray(polIndex);
						if (poligonPolObj != null)
						{
							polygonPoints.add(new LatLng(poligonPolObj.optDouble(1), poligonPolObj.optDouble(0)));
						}
					}
					coneBuilder.polygonPoints(polygonPoints);
				}

				// A cone is added even when it has neither points nor polygon, so every object
				// entry yields exactly one cone.
				tropicalCones.add(coneBuilder.build());
			}
		}

		return tropicalCones;
	}

	/**
	 * Builds one History per object entry that has a points array; each point carries coordinates,
	 * wind data and time the same way as cone points, minus the cone radius.
	 */
	private static List<TropicalCyclone.History> parseHistories(JSONArray jsonArray)
	{
		List<TropicalCyclone.History> tropicalHistories = new ArrayList<>();
		for (int index = 0; index < jsonArray.length(); index++)
		{
			JSONObject entry = jsonArray.optJSONObject(index);
			if (entry != null)
			{
				TropicalCyclone.History.Builder historyBuilder = TropicalCyclone.History.builder(entry.optString("name"));
				JSONArray huObj = entry.optJSONArray("points");
				if (huObj != null)
				{
					List<TropicalCyclone.Point> tropicalPoints = new ArrayList<>();
					for (int jIndex = 0; jIndex < huObj.length(); jIndex++)
					{
						JSONObject tropicolJObj = huObj.optJSONObject(jIndex);
						if (tropicolJObj != null)
						{
							JSONArray coordJObj = tropicolJObj.optJSONArray("coordinates");
							if (coordJObj != null)
							{
								// History points always get type 0, which sets them apart from
								// cone points of type 1 and 2.
								TropicalCyclone.Point.Builder pointBuilder = TropicalCyclone.Point.builder(0, new LatLng(coordJObj.optDouble(1), coordJObj.optDouble(0)));
								pointBuilder.name(entry.optString("name"));

								JSONObject obj = tropicolJObj.optJSONObject("wind");
								if (obj != null)
								{
									pointBuilder.windMaxSustained(DataValue.build(obj.optDouble("max_sustained"), obj.optString("units", null)));
									pointBuilder.windGust(DataValue.build(obj.optDouble("gust"), obj.optString("units", null)));

									JSONObject classificationObj = obj.optJSONObject("classification");
									if (classificationObj != null)
									{
										pointBuilder.classificationText(classificationObj.optString("text", null));
										pointBuilder.classificationValue(classificationObj.optString("value", null));
									}
								}

								try
								{
									Date time = JSON_DATE_FORMAT.get().parse(tropicolJObj.optString("time"));
									pointBuilder.time(time);
								}
								catch (ParseException ex)
								{
									// The time will be null in this case
								}

								tropicalPoints.add(pointBuilder.build());
							}
						}
					}

					historyBuilder.tropicalPoints(tropicalPoints);
					// The add sits inside the points check, so an entry without a points array
					// yields no history at all, unlike parseCones, which always adds a cone.
					tropicalHistories.add(historyBuilder.build());
				}
			}
		}

		return tropicalHistories;
	}

	/**
	 * An interface for receiving stations from a product request.
	 */
	public interface RequestStationsCallback
	{
		void onResponse(@Nullable List<Station> stations, @Nullable Throwable error);
	}

	/**
	 * Requests a list of US radar stations.
	 *
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestNexradStations(@Nullable final RequestStationsCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestNexradStations : Callback can't be null");
			return null;
		}

		// The fixed URL is fetched through APIClient; this path has no cancellation check at
		// delivery, and the top-level JSON is parsed on the thread that delivered the response.
		return APIClient.getInstance().performAPIRequest("http://maps.radar-service.example/sites/all/modules/custom/cgt_dashboard/js/nexrad.json",
			new APIClient.RequestAPICallback() {
				@Override public void onResponse(byte[] data, @Nullable Throwable error)
				{
					if (data != null && error == null)
					{
						try
						{
							JSONObject dataJSONObject = new JSONObject(new String(data));
							// A missing NEXRAD array or malformed JSON is caught below and
							// reported as the error, with no list.
							final JSONArray dataJSONArray = dataJSONObject.getJSONArray("NEXRAD");
							final Handler handler = new Handler();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									// parseNexradStations never throws on bad entries, so the
									// callback always receives a list here, possibly empty.
									final List<Station> result = parseNexradStations(dataJSONArray);
									handler.post(new Runnable() {
										@Override public void run()
										{
											callback.onResponse(Collections.unmodifiableList(result), null);
										}
									});
								}
							})).start();
						}
						catch (JSONException ex)
						{
							callback.onResponse(null, ex);
						}
					}
					else
					{
						callback.onResponse(null, error);
					}
				}
			}
		);
	}

	/**
	 * Each station is an array holding the name at index 0, longitude at index 1 and latitude at
	 * index 2; non-array entries are skipped.
	 */
	private static List<Station> parseNexradStations(JSONArray jsonArray)
	{
		List<Station> stations = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			JSONArray station = jsonArray.optJSONArray(i);
			if (station != null)
			{
				stations.add(Station.builder(new LatLng(station.optDouble(2), station.optDouble(1))).name(station.optString(0, null)).build());
			}
		}

		return stations;
	}

	/**
	 * Requests a list of US drop pin stations.
	 *
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestStations(@Nullable final RequestStationsCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestStations : Callback can't be null");
			return null;
		}

		// Same flow as requestNexradStations, reading the stations array from the drop-pin
		// document and parsing it with parseDropPinStations.
		return APIClient.getInstance().performAPIRequest("http://maps.radar-service.example/sites/all/modules/custom/cgt_dashboard/js/drop-pins.json",
			new APIClient.RequestAPICallback() {
				@Override public void onResponse(byte[] data, @Nullable Throwable error)
				{
					if (data != null && error == null)
					{
						try
						{
							JSONObject dataJSONObject = new JSONObject(new String(data));
							final JSONArray dataJSONArray = dataJSONObject.getJSONArray("stations");
							final Handler handler = new Handler();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									final List<Station> result = parseDropPinStations(dataJSONArray);
									handler.post(new Runnable() {
										@Override public void run()
										{
											callback.onResponse(Collections.unmodifiableList(result), null);
										}
									});
								}
							})).start();
						}
						catch (JSONException ex)
						{
							callback.onResponse(null, ex);
						}
					}
					else
					{
						callback.onResponse(null, error);
					}
				}
			}
		);
	}

	/**
	 * Drop-pin arrays use a different layout from NEXRAD ones: index 0 supplies both the name and
	 * the station id, index 1 latitude, index 2 longitude and index 3 priority.
	 */
	private static List<Station> parseDropPinStations(JSONArray jsonArray)
	{
		List<Station> stations = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			JSONArray station = jsonArray.optJSONArray(i);
			if (station != null)
			{
				Station.Builder builder = Station.builder(new LatLng(station.optDouble(1), station.optDouble(2)));
				builder.name(station.optString(0, null));
				builder.stationId(station.optString(0, null));
				// optInt returns 0 when the priority is missing or not numeric.
				builder.priority(station.optInt(3));
				stations.add(builder.build());
			}
		}

		return stations;
	}

	public interface RequestProductLegendsCallback
	{
		void onResponse(@Nullable List<Legend> legends, @Nullable Throwable error);
	}

	/**
	 * Requests the legends for the specific product.
	 *
	 * @param productCode   The product to retrieve the legends for.
	 * @param productConfig The configuration to apply to the product.
	 * @param callback      A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static AsyncTask requestLegends(String productCode, String productConfig, @Nullable final RequestProductLegendsCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestProductLegends : Callback can't be null");
			return null;
		}
		if (productCode == null || productCode.isEmpty())
		{
			Log.e(TAG, "requestProductLegends : productCode == null || productCode.isEmpty()");
			callback.onResponse(null, new Throwable("requestProductLegends : productCode == null || productCode.isEmpty()"));
			return null;
		}
		if (productConfig == null || productConfig.isEmpty())
		{
			Log.e(TAG, "requestProductLegends : productConfig == null || productConfig.isEmpty()");
			callback.onResponse(null, new Throwable("requestProductLegends : productConfig == null || productConfig.isEmpty()"));
			return null;
		}

		// Codes that start with the patterned prefix have everything after it removed, so
		// "abc-1x2345-6-extra" becomes "abc-1x2345-6"; codes that do not match are used unchanged.
		if (productCode.matches("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)"))
		{
			productCode = productCode.replaceAll("([a-zA-Z0-9]{3}-[a-zA-Z0-9]x[a-zA-Z0-9]{4}-[a-zA-Z0-9])(.*)", "$1");
		}

		// The trimmed code is captured here so the Legend objects carry the same code that was put
		// into the URL.
		final String code = productCode;
		// The legend document is addressed by product code and configuration as two path segments,
		// with no further encoding of either value.
		final String url = String.format("http://static.legend-service.example/legends/%s/%s/legend.json", productCode, productConfig);
		return APIClient.getInstance().performAPIRequest(url, new APIClient.RequestAPICallback() {
			@Override public void onResponse(byte[] result, @Nullable Throwable error)
			{
				if (result != null && error == null)
				{
					try {
						JSONObject jsonObject = new JSONObject(new String(result));
						// Only a missing palettes array or malformed top-level JSON fails the
						// whole request; later problems are handled per palette.
						final JSONArray resultArray = jsonObject.getJSONArray("palettes");
						final Handler handler = new Handler();
						(new Thread(new Runnable() {
							@Override
							public void run() {
								final List<Legend> result = new ArrayList<>();
								for (int i = 0; i < resultArray.length(); ++i) {
									// Any JSON error inside one palette drops that whole palette,
									// including entries already read, while the remaining palettes
									// are still parsed.
									try {
										JSONObject breakPointsObj = resultArray.getJSONObject(i);
										JSONArray palettes = breakPointsObj.getJSONArray("entries");
										final List<Pair<Integer, String>> entries = new ArrayList<>();

										for (int j = 0; j < palettes.length(); ++j) {
											JSONObject paletteLegendObj = palettes.getJSONObject(j);
											String tempColor = paletteLegendObj.getString("color");
											// Only nine-character colors are kept, and entries of
											// any other length are skipped, so a palette can yield
											// a Legend with fewer entries or none.
											if (tempColor.length() == 9) {
												// Move the alpha component from the end to the front (#RRGGBBAA -> #AARRGGBB)
												tempColor =  "#" + tempColor.substring(7, 9) + tempColor.substring(1, 7);
												Pair<Integer, String> entry = new Pair<>(Color.parseColor(tempColor), paletteLegendObj.getString("value"));
												entries.add(entry);
											}
										}
										// Each palette becomes its own Legend with the same code
										// and configuration, so one request can return several
										// legends.
										result.add(new Legend(code, productConfig, entries));
									} catch (JSONException e) {
										// Continue
									}
								}

								handler.post(new Runnable() {
									@Override public void run()
									{
										callback.onResponse(Collections.unmodifiableList(result), null);
									}
								});
							}
						})).start();
					} catch (JSONException e) {
						callback.onResponse(null, e);
					}
				}
				else
				{
					callback.onResponse(null, error);
				}
			}
		});
	}

	public interface RequestCitiesCallback
	{
		void onResponse(@Nullable List<Placemark> cities, @Nullable Throwable error);
	}

	/**
	 * Requests a list of US cities with a name that matches the provided name.
	 *
	 * @param name     The search text for finding US cities.
	 * @param callback A callback called on the main thread with the result of the HTTP request.
	 *
	 * @return A semaphore that can be used to cancel the request.
	 */
	@Nullable
	public static RequestTextProduct requestCities(String name, @Nullable final RequestCitiesCallback callback)
	{
		if (callback == null)
		{
			Log.e(TAG, "requestCities : Callback can't be null");
			return null;
		}
		if (name == null)
		{
			Log.e(TAG, "requestCities : Name can't be null");
			callback.onResponse(null, new Throwable("requestCities : Name can't be null"));
			return null;
		}

		// The search text is sent as the name parameter; an empty string passes the null check and
		// is sent as is.
		String product = "reports/city/name";
		RequestParams params = new RequestParams();
		params.put("name", name);

		final RequestTextProduct current = new RequestTextProduct(product, params);
		// Unlike the tropical requests, this uses the single-document request, so exactly one JSON
		// string is parsed.
		current.requestProduct(new RequestTextProduct.RequestTextProductCallback() {
			@Override public void onResponse(@Nullable String result, @Nullable Throwable error)
			{
				if (result != null && error == null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						JSONObject city = jsonObject.getJSONObject("city");
						// The document must hold city.data as an array; otherwise the
						// JSONException is reported and no parsing thread is started.
						final JSONArray data = city.getJSONArray("data");
						final Handler handler = new Handler();
						(new Thread(new Runnable() {
							@Override
							public void run() {
								final List<Placemark> result = new ArrayList<>();
								for (int i = 0; i < data.length(); ++i) {
									JSONObject placeObj = data.optJSONObject(i);
									if (placeObj != null) {
										Placemark placemark = parsePlacemark(placeObj);
										// parsePlacemark can return null, and such entries are
										// dropped, so the result can be shorter than the data
										// array.
										if (placemark != null) {
											result.add(placemark);
										}
									}
								}

								handler.post(new Runnable() {
									@Override public void run()
									{
										// As with the tropical requests, cancellation is checked
										// only when delivering, so work already done is discarded
										// in favour of a cancellation error.
										if (!current.isCanceled())
										{
											callback.onResponse(Collections.unmodifiableList(result), null);
										}
										else
										{
											callback.onResponse(null, new Throwable("The request was canceled"));
										}
									}
								});
							}
						})).start();
					}
					catch (JSONException ex)
					{
						callback.onResponse(null, ex);
					}
				}
				else
				{
					callback.onResponse(null, error);
				}
			}
		});

		return current;
	}
}
