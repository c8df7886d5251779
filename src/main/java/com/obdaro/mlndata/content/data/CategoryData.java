/*
 * Gson model of a category from the content structure JSON. The live flag stays as its raw string,
 * and getSubcategories gives an empty list instead of null when the JSON has none.
 */
package com.obdaro.mlndata.content.data;

import java.util.Collections;
import java.util.List;

public class CategoryData {
    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private int type;
    private String live;
    private List<SubcategoryData> subcategories;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getType() {
        return type;
    }

    public String getLive() {
        return live;
    }

    public List<SubcategoryData> getSubcategories() {
        // A list that is present is returned as is, not copied.
        return subcategories == null ? Collections.<SubcategoryData>emptyList() : subcategories;
    }
}
