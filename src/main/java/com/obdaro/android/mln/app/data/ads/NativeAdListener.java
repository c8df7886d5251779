/*
 * Callbacks reported when a native ad is shown, clicked, or asked to close.
 */
package com.obdaro.android.mln.app.data.ads;

public interface NativeAdListener {
    void adShown();
    void adClicked();
    void adCloseRequested();
}
