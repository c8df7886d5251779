package com.obdaro.mlndata.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request to the server named by the system property {@code mln.server} ("host:port"), keeping the
 * original host in the header {@code X-Original-Host}. Unset, requests pass unchanged.
 */
public class HostRedirectInterceptor implements Interceptor {

    public static final String PROPERTY = "mln.server";
    public static final String HEADER = "X-Original-Host";

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();
        final String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty() || isServer(request.url(), server)) {
            return chain.proceed(request);
        }
        final HttpUrl target = HttpUrl.get("http://" + server + "/");
        final HttpUrl url = request.url().newBuilder()
                .scheme("http")
                .host(target.host())
                .port(target.port())
                .build();
        return chain.proceed(request.newBuilder()
                .url(url)
                .header(HEADER, request.url().host())
                .build());
    }

    /** The rule for clients that are not OkHttp: the original host travels as path segments "_host/HOST". */
    public static String redirect(final String url) {
        final String server = System.getProperty(PROPERTY);
        final HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (server == null || server.isEmpty() || parsed == null || isServer(parsed, server)) {
            return url;
        }
        final HttpUrl target = HttpUrl.get("http://" + server + "/");
        final HttpUrl.Builder builder = target.newBuilder()
                .addPathSegment("_host")
                .addPathSegment(parsed.host());
        for (final String segment : parsed.pathSegments()) {
            builder.addPathSegment(segment);
        }
        return builder.encodedQuery(parsed.encodedQuery()).build().toString();
    }

    private static boolean isServer(final HttpUrl url, final String server) {
        return server.equals(url.host() + ":" + url.port());
    }
}
