package com.obdaro.mlndata.content;

/**
 * An element of the app's content structure: a category or a subcategory.
 */
public interface ContentStructureElement {

    String getId();

    String getName();

    String getDescription();

    String getImageUrl();
}
