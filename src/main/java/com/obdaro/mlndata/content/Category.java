/*
 * A top-level element of the content structure. It holds its subcategories, a numeric type marked
 * with the source-only CategoryType annotation, and a live flag.
 */
package com.obdaro.mlndata.content;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface Category extends ContentStructureElement {

    /**
     * The numeric category type of the content structure.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface CategoryType {
    }

    List<Subcategory> getSubcategories();

    @CategoryType
    int getType();

    boolean isLive();
}
