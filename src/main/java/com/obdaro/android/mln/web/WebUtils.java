package com.obdaro.android.mln.web;

/**
 * Helpers for talking to web pages.
 */
public final class WebUtils {
    private WebUtils() {
    }

    /**
     * @return a javascript: url that calls the page's function with the given (already script) argument.
     */
    public static String buildJsCall(final String function, final String argument) {
        return "javascript:" + function + "(" + argument + ")";
    }
}
