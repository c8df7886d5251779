/*
 * Turns radar series metadata into an ordered list of timed tile URLs. create appends tile/<series
 * id> to the base URL and picks a builder by series.isForecast(): the forecast builder pairs the
 * first entry's observed time with each of its forecast times, and the current builder makes one
 * step per observed time across all entries. Each RadarLayerStep keeps a time in seconds and a URL
 * that getUrlForTile extends per tile, while createSequenceFrom sorts a copy of caller-supplied
 * steps.
 */
package com.obdaro.mlndata.radar.layer;

import com.obdaro.mlndata.radar.data.RadarLayerData;
import com.obdaro.mlndata.radar.data.SeriesEntryData;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A class that wraps up a series of RadarLayerSteps
 */
public class RadarLayerSequence {
    /**
     * An ImmutableList when made by create, a mutable sorted copy when made by createSequenceFrom;
     * getSteps hands out this list itself.
     */
    private List<RadarLayerStep> steps;

    private RadarLayerSequence(List<RadarLayerStep> steps) {
        this.steps = steps;
    }

    public List<RadarLayerStep> getSteps() {
        return steps;
    }

    /**
     * Nulls are rejected with NullPointerException, but data with no usable times still yields a
     * sequence with an empty step list.
     */
    public static RadarLayerSequence create(@NotNull HttpUrl baseUrl, @NotNull RadarLayer series, @NotNull RadarLayerData data) {
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(series);
        HttpUrl baseLayerUrl = baseUrl.newBuilder().addPathSegment("tile").addPathSegment(series.getId()).build();

        List<RadarLayerStep> steps;
        if (series.isForecast()) {
            steps = buildStepsForForecast(baseLayerUrl, series, data);
        } else {
            steps = buildStepsForCurrent(baseLayerUrl, series, data);
        }

        return new RadarLayerSequence(steps);
    }

    public static RadarLayerSequence createSequenceFrom(List<RadarLayerStep> steps){
        Preconditions.checkNotNull(steps);
        // An empty list throws IllegalArgumentException; the copy leaves the caller's list
        // unsorted, and steps with equal times keep their input order because Collections.sort is
        // stable.
        Preconditions.checkArgument(steps.size()>0);

        List<RadarLayerStep> stepsCopy=Lists.newArrayList(steps);

        Collections.sort(stepsCopy);

        return new RadarLayerSequence(stepsCopy);
    }

    private static List<RadarLayerStep> buildStepsForForecast(HttpUrl baseLayerUrl, RadarLayer series, RadarLayerData data) {
        List<RadarLayerStep> result = ImmutableList.of();
        // Only the first series entry is used here; later entries are ignored.
        SeriesEntryData first = Iterables.getFirst(data.getSeries(), null);

        if (first != null) {
            Long currentTimeslice = first.getTimeslice();
            // Copied before sorting because getForecastTimeslices may return an ImmutableList,
            // which rejects sort.
            List<Long> forecastTimeslices = Lists.newArrayList(first.getForecastTimeslices());
            Collections.sort(forecastTimeslices);

            if (currentTimeslice != null && !forecastTimeslices.isEmpty()) {
                ImmutableList.Builder<RadarLayerStep> builder = ImmutableList.builder();
                //For each forecast timeslice we add the current timeslice...
                for (Long forecastTimeslice : forecastTimeslices) {
                    // Every URL repeats the same ts: with ts 1000 and fts [1600, 1300], sorting
                    // gives steps timed 1300 and 1600 with queries ts=1000&fts=1300 and
                    // ts=1000&fts=1600.
                    HttpUrl stepUrl = baseLayerUrl.newBuilder()
                            .addEncodedQueryParameter("ts", String.valueOf(currentTimeslice))
                            .addEncodedQueryParameter("fts", String.valueOf(forecastTimeslice)).build();
                    builder.add(new RadarLayerStep(forecastTimeslice, stepUrl));
                }
                result = builder.build();
            }
        }
        return result;
    }

    private static List<RadarLayerStep> buildStepsForCurrent(HttpUrl baseLayerUrl, RadarLayer series, RadarLayerData data) {
        List<RadarLayerStep> result = ImmutableList.of();
        List<Long> currentTimeslices = Lists.newArrayList();
        List<SeriesEntryData> seriesEntryDatas = data.getSeries();

        if (seriesEntryDatas != null) {
            for (SeriesEntryData entryData : seriesEntryDatas) {
                // Entries without a timestamp are skipped; duplicate timestamps each get their own
                // step.
                if (entryData.getTimeslice() != null) {
                    currentTimeslices.add(entryData.getTimeslice());
                }
            }
        }

        if (!currentTimeslices.isEmpty()) {
            Collections.sort(currentTimeslices);
            ImmutableList.Builder<RadarLayerStep> builder = ImmutableList.builder();
            //One step per current timeslice
            for (Long currentTs : currentTimeslices) {
                // E.g. timestamps 300 and 100 give two steps, time 100 with ts=100 first and time
                // 300 with ts=300 second.
                HttpUrl stepUrl = baseLayerUrl.newBuilder().addEncodedQueryParameter("ts", String.valueOf(currentTs)).build();
                builder.add(new RadarLayerStep(currentTs, stepUrl));
            }
            result = builder.build();
        }

        return result;
    }

    public static class RadarLayerStep implements Comparable<RadarLayerStep> {
        private long time;
        private HttpUrl url;

        public RadarLayerStep(long time, HttpUrl url) {
            this.time = time;
            this.url = url;

        }

        public long getTimeSliceSecs() {
            return time;
        }

        public DateTime getTime() {
            // Times are seconds since the epoch, so they are scaled to milliseconds: 1300 becomes
            // 1,300,000 ms after the epoch, in UTC.
            return new DateTime(time * 1000, DateTimeZone.UTC);
        }

        public HttpUrl getUrl() {
            return url;
        }

        public HttpUrl getUrlForTile(int x, int y, int zoom) {
            Joiner joiner = Joiner.on(":");
            // Keeps the step's existing query and adds xyz joined by colons, e.g. x 3, y 5, zoom 4
            // gives xyz=3:5:4.
            return url.newBuilder().addQueryParameter("xyz", joiner.join(x, y, zoom)).build();
        }

        @Override
        public int compareTo(RadarLayerStep o) {
            // Orders by time alone; Long.compare avoids the overflow a subtraction could hit.
            return Long.compare(time, o.time);
        }

    }
}
