/*
 * Native ad that supplies BaseAdStreamData for a content stream, given the carousalEnabled flag.
 */
package com.obdaro.android.mln.app.data.ads;

import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;

public interface NativeStreamAd extends NativeAd{
    public BaseAdStreamData getStreamData(boolean carousalEnabled);
}
