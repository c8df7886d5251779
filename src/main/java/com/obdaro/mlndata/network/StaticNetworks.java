/*
 * Ready-made OkNetwork instances with fixed replies: a 404, a 200 whose body fails when read, an
 * empty 200 body, and a 200 holding an empty JSON object. Each constant forwards both interface
 * calls to the StaticNetwork it wraps.
 */
package com.obdaro.mlndata.network;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;

public enum StaticNetworks implements OkNetwork {

    BAD_RC_NETWORK(new StaticNetwork() {
        @Override
        public Response makeDataRequest(String url) {
            return createResponse(url, 404, createBody(TYPE_JSON, ""));
        }
    }),
    IO_ERROR_NETWORK(new StaticNetwork() {
        @Override
        public Response makeDataRequest(String url) {
            // The response itself reports success; the IOException appears only when a consumer
            // reads the body.
            ResponseBody body = createBody(TYPE_JSON, new ErrorStream());
            return createResponse(url, 200, body);
        }
    }),
    EMPTY_RESPONSE_NETWORK(new StaticNetwork() {
        @Override
        public Response makeDataRequest(String url) {
            return createResponse(url, 200, createBody(TYPE_JSON, ""));
        }
    }),
    EMPTY_JSON_NETWORK(new StaticNetwork() {
        @Override
        public Response makeDataRequest(String url) {
            return createResponse(url, 200, createBody(TYPE_JSON, "{}"));
        }
    });

    public static final String EMPTY_URL = "http://localhost/";

    /**
     * Any read throws, so no byte of this stream is ever delivered.
     */
    private static class ErrorStream extends InputStream {
        @Override
        public int read() throws IOException {
            throw new IOException("ErrorStream should never be read");
        }
    }

    private final OkNetwork network;

    StaticNetworks(OkNetwork network) {
        this.network = network;
    }

    @Override
    public Observable<Response> getUrl(String url) {
        return network.getUrl(url);
    }

    @Override
    public Observable<Response> execute(Request request) {
        return network.execute(request);
    }
}
