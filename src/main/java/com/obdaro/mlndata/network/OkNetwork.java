/*
 * Declares two ways to fetch HTTP responses as Observables, by URL string or by a prepared
 * Request. It also offers two transformers that map each Response to its body, one as a byte
 * stream and one as a character stream.
 */
package com.obdaro.mlndata.network;

import java.io.InputStream;
import java.io.Reader;

import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * Requests over HTTP; an answer that is not a success reaches the subscriber as an error.
 */
public interface OkNetwork {

    Observable.Transformer<Response, InputStream> AS_INPUT_STREAM = new Observable.Transformer<Response, InputStream>() {
        @Override
        public Observable<InputStream> call(final Observable<Response> responses) {
            return responses.map(new Func1<Response, InputStream>() {
                @Override
                public InputStream call(final Response response) {
                    // The stream is still open when it is emitted; whoever consumes it must read
                    // and close it to release the response.
                    return response.body().byteStream();
                }
            });
        }
    };

    Observable.Transformer<Response, Reader> AS_READER = new Observable.Transformer<Response, Reader>() {
        @Override
        public Observable<Reader> call(final Observable<Response> responses) {
            return responses.map(new Func1<Response, Reader>() {
                @Override
                public Reader call(final Response response) {
                    // charStream decodes with the charset named in the response's Content-Type,
                    // falling back to UTF-8.
                    return response.body().charStream();
                }
            });
        }
    };

    Observable<Response> getUrl(String url);

    Observable<Response> execute(Request request);
}
