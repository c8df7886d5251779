package com.obdaro.mlndata.content.exceptions;

import okhttp3.Response;

/**
 * A network answer that is not a success.
 */
public class OkNetworkException extends Exception {

    public OkNetworkException(final Response response) {
        super("Request to " + response.request().url() + " failed with code " + response.code());
    }
}
