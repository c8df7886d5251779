/*
 * Serves locally built OkHttp responses through the OkNetwork interface. Subclasses supply
 * makeDataRequest, and getUrl wraps each call in a deferred Observable on the io scheduler. It
 * emits the response for a successful status and an OkNetworkException otherwise. Static helpers
 * build response bodies from a string, a stream or a file and wrap them in a Response with a given
 * status code.
 */
package com.obdaro.mlndata.network;

import com.obdaro.mlndata.content.exceptions.OkNetworkException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public abstract class StaticNetwork implements OkNetwork {

    public static final String TYPE_JSON = "text/json";
    public static final String TYPE_TEXT = "text/plain";

    @Override
    public Observable<Response> getUrl(final String url) {
        // defer makes makeDataRequest run once per subscription on the io scheduler, not when
        // getUrl is called.
        return Observable.defer(new Func0<Observable<Response>>() {
            @Override
            public Observable<Response> call() {
                Response response = StaticNetwork.this.makeDataRequest(url);
                Observable<Response> result;
                // OkHttp counts only codes 200 to 299 as successful, so a 404 becomes an error.
                if (response.isSuccessful()) {
                    result = Observable.just(response);
                } else {
                    result = Observable.error(new OkNetworkException(response));
                }
                return result;
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Response> execute(Request request) {
        throw new RuntimeException("Not yet implemented");
    }

    public static ResponseBody createBody(String type, String data) {
        return ResponseBody.create(MediaType.parse(type), data);
    }

    public static ResponseBody createBody(String type, InputStream stream) {
        Source source = Okio.source(stream);
        BufferedSource bufferedSource = Okio.buffer(source);
        // A length of -1 marks the content length as unknown; the stream is read only when the
        // body is consumed.
        return ResponseBody.create(MediaType.parse(type), -1L, bufferedSource);
    }

    public static ResponseBody createBody(String type, File location) {
        Source source;
        try {
            source = Okio.source(location);
        } catch (FileNotFoundException exception) {
            // The checked exception is rethrown unchecked, so a missing file fails at body
            // creation.
            throw new RuntimeException("Unable to find specified file", exception);
        }
        BufferedSource bufferedSource = Okio.buffer(source);
        return ResponseBody.create(MediaType.parse(type),
                location.length(),
                bufferedSource);
    }

    public static Response createResponse(String url, int responseCode, ResponseBody body) {
        HttpUrl fakeNetworkUrl = new HttpUrl.Builder().host("localhost")
                .scheme("https")
                .addPathSegment(url)
                .build();
        Request request = new Request.Builder().url(fakeNetworkUrl).get().build();
        return new Response.Builder().request(request)
                .protocol(Protocol.HTTP_2)
                .body(body)
                .code(responseCode)
                .build();
    }

    public abstract Response makeDataRequest(String url);
}
