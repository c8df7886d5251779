/*
 * Holds one throwable from a cause chain as Sentry expects it: the message as value, the simple
 * class name as type, the package as module, and its stack trace, all set by chaining setters
 * after withMessage.
 */
package com.obdaro.sentry.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class SentryExceptionValue {
    public static final String KEYNAME = "values";
    @Expose
    String value;
    @Expose
    String type;
    @Expose
    String module;
    @Expose
    @SerializedName("stacktrace")
    SentryStackTrace stackTrace;

    // The message may be null, since Throwable.getMessage can return null; Gson leaves null fields
    // out by default.
    public static SentryExceptionValue withMessage(String value) {
        SentryExceptionValue ev = new SentryExceptionValue();
        ev.value = value;
        return ev;
    }

    public String getValue() {
        return value;
    }
    public String getType() {
        return type;
    }
    public String getModule() {
        return module;
    }
    public SentryStackTrace getStackTrace() {
        return stackTrace;
    }

    public SentryExceptionValue type(String type) {
        this.type = type;
        return this;
    }

    public SentryExceptionValue module(String module) {
        this.module = module;
        return this;
    }

    public SentryExceptionValue stacktrace(SentryStackTrace stacktrace) {
        this.stackTrace = stacktrace;
        return this;
    }

}
