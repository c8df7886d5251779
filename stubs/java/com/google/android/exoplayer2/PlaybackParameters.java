// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.PlaybackParameters (type only).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
