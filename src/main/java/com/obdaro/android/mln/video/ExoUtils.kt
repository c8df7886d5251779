/*
 * Builds the ExoPlayer pieces used for video: a SimpleExoPlayer with adaptive track selection, and
 * a MediaSource chosen by the stream type of a URL. BANDWIDTH_METER is shared by the track
 * selector and by metered data sources, so bandwidth measured while loading media feeds track
 * choice. buildMediaSource gets its data sources from buildDataSourceFactory.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import timber.log.Timber

object ExoUtils {

  /**
   * There is one meter for the whole process, used by the track selector built here and by every
   * metered factory.
   */
  internal val BANDWIDTH_METER = DefaultBandwidthMeter()

  /**
   * The selector is returned with the player so its settings can be changed after building.
   */
  data class PlayerBits (val player : SimpleExoPlayer,
                         val trackSelector : DefaultTrackSelector)

  @JvmStatic @JvmName ("buildPlayer")
  fun buildPlayer (context : Context) : PlayerBits {
    val bandwidthMeter = BANDWIDTH_METER
    val adaptiveTrackSelection = AdaptiveTrackSelection.Factory (bandwidthMeter)
    val trackSelector = DefaultTrackSelector (adaptiveTrackSelection)
    // Only the built-in renderers are used, because extension renderers are turned off.
    val extensionMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
    val renderer = DefaultRenderersFactory (context, null, extensionMode)
    val player = ExoPlayerFactory.newSimpleInstance (renderer, trackSelector)

    return ExoUtils.PlayerBits (player, trackSelector)
  }

  @JvmStatic @JvmName ("buildMediaSource")
  fun buildMediaSource (context: Context,
                        videoUrl: String,
                        overrideExtension: String?) : MediaSource? {
    val uri = Uri.parse (videoUrl)
    val mainHandler = Handler (Looper.getMainLooper())

    @C.ContentType
    val type = if (overrideExtension.isNullOrBlank()) {
      Util.inferContentType (uri)
    } else {
      Util.inferContentType (".$overrideExtension")
    }

    val dataSourceFactory = buildDataSourceFactory (context, true)
    return when (type) {
      // DASH and SmoothStreaming load the manifest through an unmetered factory and the media
      // chunks through the metered one. All sources post events to the main looper with no
      // listener.
      C.TYPE_DASH -> DashMediaSource (uri, buildDataSourceFactory (context,
          false),
          DefaultDashChunkSource.Factory (dataSourceFactory), mainHandler, null)
      C.TYPE_SS -> SsMediaSource (uri, buildDataSourceFactory (context, false),
          DefaultSsChunkSource.Factory (dataSourceFactory), mainHandler, null)
      C.TYPE_HLS -> HlsMediaSource (uri, dataSourceFactory, mainHandler, null)
      C.TYPE_OTHER -> ExtractorMediaSource (uri,
          dataSourceFactory,
          DefaultExtractorsFactory(),
          mainHandler,
          null)
      else -> {
        Timber.w ("Unsupported media type: %s", type)
        null
      }
    }
  }

  @JvmStatic @JvmName ("buildDataSourceFactory")
  /**
   * Passes the same meter, or null, to both the default and the HTTP factory; the HTTP one sends
   * the user agent "VideoApp".
   */
  fun buildDataSourceFactory (context : Context, useBandwidthMeter : Boolean) : DataSource.Factory {
    val bandwidthMeter : DefaultBandwidthMeter? = if (useBandwidthMeter)  {
      BANDWIDTH_METER
    } else {
      null
    }
    return DefaultDataSourceFactory(context,
        bandwidthMeter,
        DefaultHttpDataSourceFactory("VideoApp", bandwidthMeter))
  }
}
