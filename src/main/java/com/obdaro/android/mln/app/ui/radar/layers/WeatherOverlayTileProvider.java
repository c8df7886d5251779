/*
 * Supplies map tiles by fetching each one over HTTP. For a requested x/y/z it adds a query
 * parameter to the URL of the WeatherTileOverlay given at construction, loads that image through
 * Picasso with alphaTransform applied, and re-encodes it as PNG bytes for a Tile. Failures while
 * loading or encoding are logged and turn into TileProvider.NO_TILE instead of propagating.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.ixrotor.android.mln.views.picasso.PaintTransformation;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class WeatherOverlayTileProvider implements TileProvider {
  private static final String WX_DOT_COM_HOST = "https://api.weather.com/v2/TileServer/tile";
  private final WeatherTileOverlay overlay;
  private final Picasso picasso = Picasso.with();
  private PaintTransformation alphaTransform = PaintTransformation.withAlpha(0.6f);

  public WeatherOverlayTileProvider(Context context, WeatherTileOverlay overlay) {

    this.overlay = overlay;
  }

  @Override
  public Tile getTile(int x, int y, int z) {
    // Coordinates become one encoded "xyz" parameter, e.g. x=3, y=5, z=7 adds xyz=3:5:7 to the
    // overlay URL.
    Joiner colonJoiner = Joiner.on(":");
    HttpUrl url = overlay.getUrl()
        .newBuilder()
        .addEncodedQueryParameter("xyz", colonJoiner.join(x, y, z))
        .build();

    Tile tile = null;

    try {
      Timber.d("pre-load -> %s", url.toString());
      // get() loads synchronously, so this call blocks the calling thread until the image is
      // fetched and transformed or the load fails.
      Bitmap bitmap = picasso.load(url.toString()).transform(alphaTransform).get();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      byte[] bitmapdata = stream.toByteArray();

      tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), bitmapdata);
      Timber.d("post-load -> %s", url.toString());
    } catch (Throwable e) {
      Timber.e(e, "Tile request failed: %d %d %d", x, y, z);
    }

    // tile is still null when anything in the try block threw, so this returns NO_TILE.
    return MoreObjects.firstNonNull(tile, TileProvider.NO_TILE);
  }
}
