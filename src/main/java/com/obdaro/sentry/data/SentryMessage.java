/*
 * Pairs a message with optional parameters for Sentry's message form; the parameters are stored as
 * an immutable copy and stay null with the one-argument constructor.
 */
package com.obdaro.sentry.data;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;

import java.util.List;

public class SentryMessage {
    @Expose
    String message;
    @Expose
    List<String> params;

    public SentryMessage(String message) {
        this.message = message;
    }

    public SentryMessage(String message, List<String> params) {
        this.message = message;
        this.params = ImmutableList.copyOf(params);
    }
}
