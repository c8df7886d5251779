package com.obdaro.mlndata.content;

import java.util.List;

/**
 * Names the feed paths whose articles form one set.
 */
public interface FeedPathProvider {

    List<String> get();

    /**
     * A key that is the same for every provider of the same set of paths.
     */
    String getHashCodeForSet();
}
