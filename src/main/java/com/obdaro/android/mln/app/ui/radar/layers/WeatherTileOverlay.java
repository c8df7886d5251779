/*
 * Value holder for one radar frame: an id, a tile URL and a time, set through the chained Builder.
 * Equality and hash code depend only on the URL, so two frames with different ids or times but the
 * same URL count as equal in sets and as map keys.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;

public class WeatherTileOverlay {
  private String id;
  private HttpUrl url;
  private DateTime time;

  private WeatherTileOverlay(Builder builder) {
    id = builder.id;
    url = builder.step;
    time = builder.time;
  }

  public static WeatherTileOverlay.Builder builder() {
    return new WeatherTileOverlay.Builder();
  }

  public String getId() {
    return id;
  }

  public HttpUrl getUrl() {
    return url;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof WeatherTileOverlay && ((WeatherTileOverlay)obj).url.equals(url);
  }

  @Override
  public int hashCode() {
    // A null URL hashes to 0.
    return url == null ? 0 : url.hashCode();
  }

  public DateTime getTime() {
    return time;
  }

  public static final class Builder {
    private String id;
    private HttpUrl step;
    private DateTime time;

    private Builder() {
    }

    public Builder id(String val) {
      id = val;
      return this;
    }

    public Builder url(HttpUrl val) {
      step = val;
      return this;
    }

    public Builder time(DateTime val) {
      time = val;
      return this;
    }

    public WeatherTileOverlay build() {
      return new WeatherTileOverlay(this);
    }
  }
}
