// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.upstream.DataSource: here a factory opens a URI
// over HTTP (OkHttp) and hands back the response.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

import okhttp3.Response;

public interface DataSource {
    interface Factory {
        /** Stand-in: opens the URI; the caller closes the response. */
        Response open(Uri uri) throws IOException;
    }
}
