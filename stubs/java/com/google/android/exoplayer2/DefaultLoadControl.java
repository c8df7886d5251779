// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.DefaultLoadControl (no buffering is modelled).
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
