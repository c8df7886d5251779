// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.DefaultRenderersFactory: names the renderers
// (video, audio, text, metadata); nothing is decoded.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    final int[] rendererTypes = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};

    /** @param drmSessionManager unused (callers pass null) */
    public DefaultRenderersFactory(final Context context, final Object drmSessionManager,
                                   final int extensionRendererMode) {
    }
}
