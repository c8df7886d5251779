/*
 * Native ad for article swiping that also exposes its image location as an OkHttp HttpUrl.
 */
package com.obdaro.android.mln.app.data.ads;

import okhttp3.HttpUrl;

public interface ArticleSwipeNativeAd extends NativeAd {
    public HttpUrl getImageUri();
}
