/*
 * Wraps a SubcategoryData record as a Subcategory owned by its parent Category. The text fields
 * come from the record, and the type code and metered flag are converted on each call. The feed
 * list is copied once at construction into an immutable list, empty when the record has none, and
 * that list serves both get() and getHashCodeForSet(). A static helper turns device support tags
 * into a bit mask.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseSubcategory implements Subcategory {

    /**
     * A tag's position in this list is its bit number in convertDevicesToMask, so reordering the
     * list changes every mask computed with it.
     */
    private static final List<String> SUPPORT_TAGS = ImmutableList.of(SUPPORT_ANDROID, SUPPORT_IOS, SUPPORT_OTT);

    private final Category parent;
    private final SubcategoryData data;
    private final List<String> feeds;

    public BaseSubcategory(final Category parent, final SubcategoryData data) {
        this.parent = parent;
        this.data = data;
        // ImmutableList.copyOf rejects null elements, so a feed list containing null fails here.
        this.feeds = data.getFeeds() == null ? ImmutableList.<String>of() : ImmutableList.copyOf(data.getFeeds());
    }

    /**
     * One bit per known support tag; unknown tags add nothing.
     */
    public static int convertDevicesToMask(final List<String> devices) {
        int mask = 0;
        if (devices != null) {
            for (final String device : devices) {
                final int index = SUPPORT_TAGS.indexOf(device);
                if (index >= 0) {
                    // Example: devices [SUPPORT_IOS, SUPPORT_OTT] give indexes 1 and 2, so mask =
                    // 0b110 = 6; a duplicate tag sets the same bit again and changes nothing.
                    mask |= 1 << index;
                }
            }
        }
        return mask;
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
    public Category getParent() {
        return parent;
    }

    @Override
    public SubcategoryType getSubcategoryType() {
        return SubcategoryType.getType(data.getType());
    }

    @Override
    public boolean isMetered() {
        return StringUtils.testIntegerTruth(data.getMetered());
    }

    @Override
    public List<String> get() {
        return feeds;
    }

    @Override
    public String getHashCodeForSet() {
        // The same feeds in the same order always give equal strings; order matters, so [a, b] and
        // [b, a] differ.
        return Joiner.on('\n').join(feeds);
    }

    @Override
    public String toString() {
        return "Subcategory " + getId() + " " + getName();
    }
}
