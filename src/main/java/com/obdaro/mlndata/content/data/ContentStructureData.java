/*
 * Root of the content structure JSON: the list of categories, empty rather than null when the key
 * is absent.
 */
package com.obdaro.mlndata.content.data;

import java.util.Collections;
import java.util.List;

public class ContentStructureData {
    private List<CategoryData> categories;

    public List<CategoryData> getCategories() {
        return categories == null ? Collections.<CategoryData>emptyList() : categories;
    }
}
