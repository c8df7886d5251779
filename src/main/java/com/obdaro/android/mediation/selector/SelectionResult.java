/*
 * Records one mediation pass over a fixed list of candidate adapters: the adapter chosen, if any,
 * and a reason for each adapter passed over. Rejections keep the order in which they were made;
 * rejecting an adapter again overwrites its reason but keeps its first position.
 */
package com.obdaro.android.mediation.selector;

import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of one mediation pass: the adapter that filled, and why each other adapter was passed over.
 */
public class SelectionResult {

    public enum Reason {
        BUSY,
        FAILURE,
        NOT_READY,
        NO_FILL,
        ON_COOLDOWN,
        TIMEOUT
    }

    private final ImmutableList<BaseClientAdapter> adapters;
    private final Map<BaseClientAdapter, Reason> rejections = new LinkedHashMap<>();
    /**
     * Null until selectAdapter runs; wasAdapterSelected is true only while this holds a non-null
     * adapter.
     */
    private BaseClientAdapter selectedAdapter;

    public SelectionResult(final List<? extends BaseClientAdapter> adapters) {
        this.adapters = ImmutableList.copyOf(adapters);
    }

    public void selectAdapter(final BaseClientAdapter adapter) {
        selectedAdapter = adapter;
    }

    public void rejectAdapter(final BaseClientAdapter adapter, final Reason reason) {
        rejections.put(adapter, reason);
    }

    public boolean wasAdapterSelected() {
        return selectedAdapter != null;
    }

    public BaseClientAdapter getSelectedAdapter() {
        return selectedAdapter;
    }

    @Override
    public String toString() {
        // Reports only how many candidates there were, then the selected adapter and each
        // rejection with its reason.
        return MoreObjects.toStringHelper(this)
                .add("adapters", adapters.size())
                .add("selected", selectedAdapter)
                .add("rejected", rejections)
                .toString();
    }
}
