/*
 * One feed as parsed from JSON: a version string and its items, each kept as raw JSON. The item
 * list is empty rather than null when absent.
 */
package com.obdaro.mlndata.content.data;

import java.util.Collections;
import java.util.List;

public class FeedData {
    private String version;
    private List<RawArticleContainer> items;

    public String getVersion() {
        return version;
    }

    public List<RawArticleContainer> getItems() {
        return items == null ? Collections.<RawArticleContainer>emptyList() : items;
    }
}
