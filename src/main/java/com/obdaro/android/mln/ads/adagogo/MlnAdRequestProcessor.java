/*
 * Sends a built ad request using a context and returns its response.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

public interface MlnAdRequestProcessor {
    public MlnAdResponse request(Context cxt, MlnAdRequest myAdRequest);
}
