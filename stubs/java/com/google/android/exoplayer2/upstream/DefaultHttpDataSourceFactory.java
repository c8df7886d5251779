// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory: HTTP over
// OkHttp 3 with the user agent and timeouts given; requests go through HostRedirectInterceptor.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.obdaro.mlndata.network.HostRedirectInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;
    private final OkHttpClient client;

    public DefaultHttpDataSourceFactory(final String userAgent, final DefaultBandwidthMeter listener) {
        this(userAgent, listener, 8000, 8000, false);
    }

    /**
     * The bandwidth meter gets no transfer reports here, unlike ExoPlayer.
     */
    public DefaultHttpDataSourceFactory(final String userAgent, final DefaultBandwidthMeter listener,
                                        final int connectTimeoutMillis, final int readTimeoutMillis,
                                        final boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .followSslRedirects(allowCrossProtocolRedirects)
                .addInterceptor(new HostRedirectInterceptor())
                .build();
    }

    @Override
    public Response open(final Uri uri) throws IOException {
        final Request request;
        try {
            request = new Request.Builder().url(uri.toString()).header("User-Agent", userAgent).build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Unsupported URI " + uri, e);
        }
        final Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            // ExoPlayer throws InvalidResponseCodeException here, carrying the code and headers;
            // this stub throws a plain IOException.
            throw new IOException("Response code: " + response.code() + " for " + uri);
        }
        return response;
    }
}
