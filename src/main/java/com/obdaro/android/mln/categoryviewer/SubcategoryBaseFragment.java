/*
 * Base of the section screen's pages. The category and subcategory ids are read from the
 * fragment's arguments, and each subclass names its subcategory type.
 */
package com.obdaro.android.mln.categoryviewer;

import android.support.v4.app.Fragment;

import com.obdaro.mlndata.content.SubcategoryType;

/**
 * A page of the section screen: the fragment shown for one subcategory.
 */
public abstract class SubcategoryBaseFragment extends Fragment {

    /**
     * Argument keys, shared with this package's subclasses, which fill them in createArguments.
     */
    static final String ARG_CATEGORY_ID = "SubcategoryBaseFragment.ARG_CATEGORY_ID";
    static final String ARG_SUBCATEGORY_ID = "SubcategoryBaseFragment.ARG_SUBCATEGORY_ID";

    public abstract SubcategoryType getSubcatType();

    /**
     * Null when the fragment has no arguments or the key was never set; getSubcategoryId works the
     * same way.
     */
    public String getCategoryId() {
        return getArguments() == null ? null : getArguments().getString(ARG_CATEGORY_ID);
    }

    public String getSubcategoryId() {
        return getArguments() == null ? null : getArguments().getString(ARG_SUBCATEGORY_ID);
    }
}
