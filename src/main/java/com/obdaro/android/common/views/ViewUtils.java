/*
 * Walks a view tree depth-first, recursing through every ViewGroup's children, and collects each
 * view into an immutable set multimap keyed by its runtime class name, so several views of one
 * class share a key.
 */
package com.obdaro.android.common.views;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableSetMultimap;

public enum ViewUtils {;

    /**
     * Every view under the group (the group included), keyed by its class name.
     */
    public static ImmutableSetMultimap<String, View> getViewHeirarchySnapshot(final ViewGroup group) {
        final ImmutableSetMultimap.Builder<String, View> builder = ImmutableSetMultimap.builder();
        add(builder, group);
        return builder.build();
    }

    /**
     * Recursion depth equals the nesting depth of the tree; a view that is not a ViewGroup is
     * added and ends that branch.
     */
    private static void add(final ImmutableSetMultimap.Builder<String, View> builder, final View view) {
        builder.put(view.getClass().getName(), view);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                add(builder, group.getChildAt(i));
            }
        }
    }
}
