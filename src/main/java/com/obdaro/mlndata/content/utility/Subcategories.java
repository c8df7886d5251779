/*
 * Rx helpers for subcategories: filters by type set or by ID, and a mapping from a subcategory to
 * a navigation URI built from its parent category's ID and its own ID.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import rx.functions.Func1;

public enum Subcategories {;

    public static Func1<Subcategory, MlnUri> TO_MLN_URI = new Func1<Subcategory, MlnUri>() {
        @Override
        public MlnUri call(Subcategory subcategory) {
            // Delegates to getUri, so the subcategory must have a parent.
            return getUri(subcategory);
        }
    };


    public static Func1<Subcategory, Boolean> getTypeFilter(@NotNull SubcategoryType... types) {
        // The types are copied into an immutable set once, when the filter is created, so later
        // changes to the varargs array do not affect it; Guava rejects null entries here.
        final Set<SubcategoryType> typeSet = ImmutableSet.copyOf(types);
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                // Null subcategories never match, and membership uses the set's equals-based
                // lookup.
                return (subcategory != null && typeSet.contains(subcategory.getSubcategoryType()));
            }
        };
    }

    public static Func1<Subcategory, Boolean> getIdFilter(@NotNull final String id) {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return (subcategory != null && subcategory.getId().equals(id));
            }
        };
    }

    public static MlnUri getUri(Subcategory subcategory){
        // Uses the parent's ID first and the subcategory's own ID second.
        return new MlnNavUri(subcategory.getParent().getId(), subcategory.getId());
    }

}
