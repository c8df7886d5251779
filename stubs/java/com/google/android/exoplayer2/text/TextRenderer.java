// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.text.TextRenderer (no subtitles are decoded).
package com.google.android.exoplayer2.text;

public final class TextRenderer {
    public interface Output {
    }

    private TextRenderer() {
    }
}
