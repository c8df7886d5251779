// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.hls.HlsMediaSource: reads the playlist
// (master: first variant's RESOLUTION/CODECS, subtitles; media: #EXTINF sum, #EXT-X-ENDLIST for a fixed length).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * Only the first variant of a master playlist is fetched and read, and video is guessed from its
 * RESOLUTION and CODECS, unlike ExoPlayer, which can switch among all variants while playing; the
 * event handler and listener are dropped, where ExoPlayer reports load events to them.
 */
public final class HlsMediaSource implements MediaSource {
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern CODECS = Pattern.compile("CODECS=\"([^\"]*)\"");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /** @param eventListener unused (callers pass null) */
    public HlsMediaSource(final Uri uri, final DataSource.Factory dataSourceFactory, final Handler eventHandler,
                          final Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public List<Item> resolve() throws IOException {
        String playlist = fetch(uri);
        int width = 0;
        int height = 0;
        boolean hasVideo = true;
        boolean hasText = false;
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            hasText = playlist.contains("TYPE=SUBTITLES") || playlist.contains("TYPE=CLOSED-CAPTIONS");
            final String[] lines = playlist.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    final Matcher resolution = RESOLUTION.matcher(lines[i]);
                    if (resolution.find()) {
                        width = Integer.parseInt(resolution.group(1));
                        height = Integer.parseInt(resolution.group(2));
                    }
                    final Matcher codecs = CODECS.matcher(lines[i]);
                    hasVideo = width > 0 || !codecs.find() || codecs.group(1).matches(".*(avc|hvc|hev|vp9).*");
                    int next = i + 1;
                    while (next < lines.length && (lines[next].trim().isEmpty() || lines[next].startsWith("#"))) {
                        next++;
                    }
                    if (next == lines.length) {
                        throw new IOException("Variant without URI in " + uri);
                    }
                    playlist = fetch(Uri.parse(java.net.URI.create(uri.toString()).resolve(lines[next].trim())
                            .toString()));
                    break;
                }
            }
        }
        long durationMs = C.TIME_UNSET;
        if (playlist.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            for (final String line : playlist.split("\n")) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
            }
            durationMs = Math.round(seconds * 1000);
        }
        return Collections.singletonList(new Item(uri, durationMs, hasVideo, width, height, hasText, false));
    }

    private String fetch(final Uri playlistUri) throws IOException {
        try (Response response = dataSourceFactory.open(playlistUri)) {
            final String text = response.body().string().replace("\r", "");
            if (!text.startsWith("#EXTM3U")) {
                throw new IOException("Input does not start with the #EXTM3U header: " + playlistUri);
            }
            return text;
        }
    }
}
