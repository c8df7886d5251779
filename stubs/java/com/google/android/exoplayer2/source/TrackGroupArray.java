// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.TrackGroupArray (only its size is kept).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray(0);

    public final int length;

    public TrackGroupArray(final int length) {
        this.length = length;
    }
}
