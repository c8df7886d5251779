/*
 * Resolves the fragment's argument ids to live content. The category is looked up among the
 * retriever's categories, and the subcategory among that category's subcategories. Either lookup
 * gives null when an id or the retriever is missing or nothing matches. The static createArguments
 * builders produce the arguments that these lookups read.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;

/**
 * A subcategory page that shows the subcategory's content, found from the ids in its arguments.
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {

    /**
     * Either id may be null; the lookups then find nothing.
     */
    public static Bundle createArguments(final String categoryId, final String subcategoryId) {
        final Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_SUBCATEGORY_ID, subcategoryId);
        return args;
    }

    /**
     * @return the arguments for the subcategory the uri names, or null when it names none
     */
    @Nullable
    public static Bundle createArguments(final MlnUri uri) {
        // Uses the first subcategory the uri resolves to. When none is found, the loop does not
        // run and the method returns null.
        for (Subcategory subcategory : MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), uri)) {
            return createArguments(subcategory.getParent().getId(), subcategory.getId());
        }
        return null;
    }

    /**
     * A linear search of the retriever's categories by id; the first match wins.
     */
    public Category getCategory() {
        final String categoryId = getCategoryId();
        final ContentRetriever retriever = MobileLocalNews.getContentRetriever();
        if (categoryId != null && retriever != null) {
            for (Category category : retriever.getCategories()) {
                if (categoryId.equals(category.getId())) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * A null subcategory id matches nothing, since equals is called on each subcategory's id, so
     * the result is null.
     */
    public Subcategory getSubcategory() {
        final Category category = getCategory();
        final String subcategoryId = getSubcategoryId();
        if (category != null) {
            for (Subcategory subcategory : category.getSubcategories()) {
                if (subcategory.getId().equals(subcategoryId)) {
                    return subcategory;
                }
            }
        }
        return null;
    }
}
