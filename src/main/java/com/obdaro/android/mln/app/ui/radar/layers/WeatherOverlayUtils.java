/*
 * Turns a radar layer sequence into WeatherTileOverlay frames. convertSequenceToOverlayList
 * samples the steps, keeping the first of every animationStride steps, and converts each through
 * the same step converter that convertStepToOverlay applies to a single step. Each overlay gets an
 * id built from the step's time slice, plus the step's URL and time.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import rx.functions.Func1;

public class WeatherOverlayUtils {
  /**
   * Returns the first element of a chunk, or null when the list is null or empty.
   */
  private static final Func1<List<RadarLayerSequence.RadarLayerStep>, RadarLayerSequence.RadarLayerStep> FIRST_STEP_FROM_LIST = new Func1<List<RadarLayerSequence.RadarLayerStep>, RadarLayerSequence.RadarLayerStep>() {
    @Override
    @Nullable
    public RadarLayerSequence.RadarLayerStep call(@Nullable List<RadarLayerSequence.RadarLayerStep> steps) {
      return Iterables.getFirst(steps, null);
    }
  };

  /**
   * Example: 10 steps with stride 3 give chunks 0-2, 3-5, 6-8 and 9, so steps 0, 3, 6 and 9 are
   * picked; with animationFrames 2 only the overlays for steps 0 and 3 are returned, in sequence
   * order. A stride below 1 makes Lists.partition throw IllegalArgumentException.
   */
  public static List<WeatherTileOverlay> convertSequenceToOverlayList(RadarLayerSequence sequence, int animationFrames, int animationStride) {
    ImmutableList.Builder<WeatherTileOverlay> builder = ImmutableList.builder();

    List<RadarLayerSequence.RadarLayerStep> steps = sequence.getSteps();
    Iterable<List<RadarLayerSequence.RadarLayerStep>> dataChunks = Lists.partition(steps, animationStride);

    // Null first elements are dropped before conversion because the converter dereferences its
    // step; the chain is lazy until toList, so limit stops conversion once animationFrames
    // overlays exist.
    return FluentIterable.from(dataChunks)
        .transform(RxDataUtils.funcAsFunction(FIRST_STEP_FROM_LIST))
        .filter(Predicates.notNull())
        .transform(RxDataUtils.funcAsFunction(getStepConverter()))
        .limit(animationFrames)
        .toList();
  }

  public static WeatherTileOverlay convertStepToOverlay(RadarLayerSequence.RadarLayerStep step) {
    Func1<RadarLayerSequence.RadarLayerStep, WeatherTileOverlay> converter = getStepConverter();
    return converter.call(step);
  }

  /**
   * Returns a new converter on each call; the step passed to it must be non-null.
   */
  private static Func1<RadarLayerSequence.RadarLayerStep, WeatherTileOverlay> getStepConverter() {
    return new Func1<RadarLayerSequence.RadarLayerStep, WeatherTileOverlay>() {
      @Override
      @Nullable
      public WeatherTileOverlay call(@Nullable RadarLayerSequence.RadarLayerStep step) {
        // The id is the time slice in seconds as a decimal string, e.g. 1500 becomes "1500".
        String name = Long.toString(step.getTimeSliceSecs());
        WeatherTileOverlay.Builder builder = WeatherTileOverlay.builder();
        builder.id(name)
            .url(step.getUrl())
            .time(step.getTime());

        return builder.build();
      }
    };
  }
}
