// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory: opens through
// the given base (HTTP) factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import okhttp3.Response;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(final Context context, final DefaultBandwidthMeter listener,
                                    final DataSource.Factory baseFactory) {
        this.baseFactory = baseFactory;
    }

    @Override
    public Response open(final Uri uri) throws IOException {
        // All URIs go to the base factory; ExoPlayer reads file, asset and content URIs itself.
        return baseFactory.open(uri);
    }
}
