/*
 * A content structure element under a category that also supplies its own feed paths. It adds a
 * type, a metered flag and the platform tag constants used with SupportTag.
 */
package com.obdaro.mlndata.content;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A subcategory is also the provider of its own feed paths.
 */
public interface Subcategory extends ContentStructureElement, FeedPathProvider {

    String SUPPORT_ANDROID = "android";
    String SUPPORT_IOS = "ios";
    String SUPPORT_OTT = "ott";

    /**
     * StringDef limits annotated strings to the three tags for lint checks; with source retention,
     * nothing of it remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SUPPORT_ANDROID, SUPPORT_IOS, SUPPORT_OTT})
    @interface SupportTag {
    }

    Category getParent();

    SubcategoryType getSubcategoryType();

    boolean isMetered();
}
