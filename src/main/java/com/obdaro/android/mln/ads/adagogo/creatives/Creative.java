/*
 * Marker for ad content with no methods; callers test its concrete type.
 */
package com.obdaro.android.mln.ads.adagogo.creatives;

public interface Creative {}
