/*
 * Wraps a CategoryData record as a Category. Id, name, description, image URL and type come
 * straight from the record, and the live flag goes through StringUtils.testIntegerTruth. The
 * constructor builds one BaseSubcategory per SubcategoryData, each pointing back at this category,
 * and keeps them in an immutable list in input order.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseCategory implements Category {
    private final CategoryData data;
    private final List<Subcategory> subcategories;

    public BaseCategory(final CategoryData data, final List<SubcategoryData> subcategories) {
        this.data = data;
        final ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
        for (final SubcategoryData subcategory : subcategories) {
            // The subcategories field is not yet assigned while the children are built, so a child
            // may only store this reference here, not call back into it.
            builder.add(new BaseSubcategory(this, subcategory));
        }
        // A null input list throws NullPointerException in the loop above; an empty one gives an
        // empty list.
        this.subcategories = builder.build();
    }

    @Override
    public String getId() {
        return data.getId();
    }

    @Override
    public String getName() {
        return data.getName();
    }

    @Override
    public String getDescription() {
        return data.getDescription();
    }

    @Override
    public String getImageUrl() {
        return data.getImageUrl();
    }

    @Override
    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    @Override
    public int getType() {
        return data.getType();
    }

    @Override
    public boolean isLive() {
        return StringUtils.testIntegerTruth(data.getLive());
    }

    @Override
    public String toString() {
        return "Category " + getId() + " " + getName();
    }
}
