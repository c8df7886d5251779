// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.extractor.DefaultExtractorsFactory (nothing is
// extracted: media is not decoded).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
