/*
 * Signs and fetches API requests through one shared instance. setKeyAndSecret stores the
 * credentials, signedUrl builds a time-stamped, HMAC-SHA1 signed URL from them, and
 * performAPIRequest runs fetch off the main thread and passes the bytes or the failure to a
 * callback. Both credential methods lock the instance, so signing never mixes the key of one
 * setKeyAndSecret call with the secret of another.
 */
package com.bradanor.velocityweather.Core;

import android.util.Base64;

import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.obdaro.mlndata.network.HostRedirectInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the account key and secret and performs the HTTP requests of the SDK. Product paths are
 * signed: {@code https://HOST/KEY/PATH?QUERY&ts=SECONDS&sig=BASE64URL(HMAC-SHA1(SECRET, KEY:ts))}.
 */
public final class APIClient {

    static final String HOST = "api.velocityweather.example";

    private static final APIClient INSTANCE = new APIClient();

    /** Gets the body of a request, or null and the reason it failed. */
    public interface RequestAPICallback {
        /**
         * When called from performAPIRequest, exactly one argument is non-null: the body on a 2xx
         * reply, otherwise the IOException.
         */
        void onResponse(byte[] data, Throwable error);
    }

    private String key;
    private String secret;

    public static APIClient getInstance() {
        return INSTANCE;
    }

    public synchronized void setKeyAndSecret(final String key, final String secret) {
        this.key = key;
        this.secret = secret;
    }

    synchronized String signedUrl(final String product, final String query) throws Exception {
        if (key == null || secret == null) {
            throw new IllegalStateException("APIClient : key and secret are not set");
        }
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(Charset.forName("UTF-8")), "HmacSHA1"));
        // URL_SAFE swaps + and / for - and _, and NO_WRAP drops line breaks. The 20-byte digest
        // encodes to 28 characters ending in one = pad.
        String sig = Base64.encodeToString(mac.doFinal((key + ":" + ts).getBytes(Charset.forName("UTF-8"))),
                Base64.URL_SAFE | Base64.NO_WRAP);
        return "https://" + HOST + "/" + key + "/" + product + "?" + (query.isEmpty() ? "" : query + "&")
                + "ts=" + ts + "&sig=" + sig;
    }

    /** Fetches the URL on a worker thread; the callback runs on the main thread. */
    public AsyncTask performAPIRequest(final String url, final RequestAPICallback callback) {
        // Only IOException is caught and returned as the result, so onPostExecute can tell success
        // from failure by its type.
        return new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(final Void... voids) {
                try {
                    return fetch(url);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(final Object result) {
                if (result instanceof byte[]) {
                    callback.onResponse((byte[]) result, null);
                } else {
                    callback.onResponse(null, (Throwable) result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static byte[] fetch(final String url) throws IOException {
        // The URL passes through HostRedirectInterceptor.redirect before opening, while error
        // messages quote the URL as given.
        HttpURLConnection connection = (HttpURLConnection) new URL(HostRedirectInterceptor.redirect(url)).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1, gathering the whole body in memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs both on success and on the non-2xx throw.
            connection.disconnect();
        }
    }
}
