/*
 * Immutable set of latitude and longitude limits plus an integer viewport height and width,
 * created only through the nested Builder. Each Builder setter stores one value and returns the
 * same Builder so calls can be chained. build() passes the Builder to the private constructor,
 * which copies all six values as given, with no range checks.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

public class WeatherOverlayBounds {

  private double minLatitude;
  private double minLongitude;
  private double maxLatitude;
  private double maxLongitude;
  private int viewportHeight;
  private int viewportWidth;

  /**
   * Private so instances come only from Builder.build(); any value the builder never set arrives
   * as 0 (0.0 for the coordinates).
   */
  private WeatherOverlayBounds(Builder builder) {
    minLatitude = builder.minLatitude;
    minLongitude = builder.minLongitude;
    maxLatitude = builder.maxLatitude;
    maxLongitude = builder.maxLongitude;
    viewportHeight = builder.viewportHeight;
    viewportWidth = builder.viewportWidth;
  }

  public static Builder builder() {
    return new Builder();
  }

  public double getMinLatitude() {
    return minLatitude;
  }

  public double getMinLongitude() {
    return minLongitude;
  }

  public double getMaxLatitude() {
    return maxLatitude;
  }

  public double getMaxLongitude() {
    return maxLongitude;
  }

  public int getViewportHeight() {
    return viewportHeight;
  }

  public int getViewportWidth() {
    return viewportWidth;
  }

  public static final class Builder {
    private double minLatitude;
    private double minLongitude;
    private double maxLatitude;
    private double maxLongitude;
    private int viewportHeight;
    private int viewportWidth;

    public Builder minLatitude(double val) {
      minLatitude = val;
      return this;
    }

    public Builder minLongitude(double val) {
      minLongitude = val;
      return this;
    }

    public Builder maxLatitude(double val) {
      maxLatitude = val;
      return this;
    }

    public Builder maxLongitude(double val) {
      maxLongitude = val;
      return this;
    }

    public Builder viewportHeight(int val) {
      viewportHeight = val;
      return this;
    }

    public Builder viewportWidth(int val) {
      viewportWidth = val;
      return this;
    }

    /**
     * Each call returns a new instance, so the same Builder can be changed and built again without
     * affecting earlier results.
     */
    public WeatherOverlayBounds build() {
      return new WeatherOverlayBounds(this);
    }
  }
}
