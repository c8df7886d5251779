/*
 * Holds a single Gson with default settings, returned to every caller of gson().
 */
package com.obdaro.paywall.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class Utils {
    private static final Gson GSON = new GsonBuilder().create();

    private Utils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
