// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (no estimate is kept).
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
