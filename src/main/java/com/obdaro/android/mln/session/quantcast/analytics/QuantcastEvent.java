package com.obdaro.android.mln.session.quantcast.analytics;

/**
 * An event that describes where in the app the user navigated to.
 */
public interface QuantcastEvent {

    String getNaviagtionContextString();
}
