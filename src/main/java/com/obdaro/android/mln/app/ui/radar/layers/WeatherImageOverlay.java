/*
 * Holds one byte array and returns the same reference it was given, without copying.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

public class WeatherImageOverlay {
  private byte[] imageData;

  public WeatherImageOverlay(byte[] imageData) {
    this.imageData = imageData;
  }

  public byte[] getImageData() {
    return imageData;
  }
}
