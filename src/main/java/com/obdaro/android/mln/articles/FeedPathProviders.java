package com.obdaro.android.mln.articles;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;

/**
 * The feed paths the subcategory screens load.
 */
public final class FeedPathProviders {

    private FeedPathProviders() {
    }

    /** The provider of a subcategory's feeds. */
    public static FeedPathProvider augment(final Subcategory subcategory) {
        return subcategory;
    }
}
