// Stand-in for ExoPlayer 2.6's IMA extension com.google.android.exoplayer2.ext.ima.ImaAdsLoader: requests the
// VAST ad tag and picks the pre-roll's media file and duration; no IMA SDK.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

public final class ImaAdsLoader {
    private static final Pattern MEDIA_FILE = Pattern.compile(
            "<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*(\\S+?)\\s*(?:]]>)?\\s*</MediaFile>");
    private static final Pattern DURATION = Pattern.compile("<Duration>\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)\\s*</Duration>");

    private final Uri adTagUri;

    public ImaAdsLoader(final Context context, final Uri adTagUri) {
        this.adTagUri = adTagUri;
    }

    /** Stand-in: the pre-roll as a short clip; an IOException when the tag gives no ad. */
    MediaSource.Item loadPreroll(final DataSource.Factory dataSourceFactory) throws IOException {
        final String vast;
        try (Response response = dataSourceFactory.open(adTagUri)) {
            vast = response.body().string();
        }
        final Matcher mediaFile = MEDIA_FILE.matcher(vast);
        final Matcher duration = DURATION.matcher(vast);
        if (!mediaFile.find() || !duration.find()) {
            throw new IOException("No ad in the VAST response for " + adTagUri);
        }
        final long durationMs = Math.round((Integer.parseInt(duration.group(1)) * 3600
                + Integer.parseInt(duration.group(2)) * 60 + Double.parseDouble(duration.group(3))) * 1000);
        final String url = mediaFile.group(1).replace("&amp;", "&");
        return new MediaSource.Item(Uri.parse(url), durationMs, true, 0, 0, false, true);
    }
}
