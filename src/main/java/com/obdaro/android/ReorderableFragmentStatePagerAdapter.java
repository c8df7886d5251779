/*
 * A fragment pager adapter that tracks fragments by item id. instantiateItem reuses a live
 * fragment for the id or creates one from getItem, restoring any saved state. destroyItem saves or
 * discards that state depending on getItemPosition. All adds and removes between startUpdate and
 * finishUpdate go into one transaction, committed at once. setPrimaryItem turns on the menu and
 * user-visible hint for the page in view only.
 */
package com.obdaro.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment state pager adapter that keeps its fragments and their saved states by item id, not by
 * position, so items can be inserted, removed and moved: a page keeps its fragment wherever it goes.
 */
public abstract class ReorderableFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final LongSparseArray<Fragment> fragments = new LongSparseArray<>();
    private final LongSparseArray<Fragment.SavedState> savedStates = new LongSparseArray<>();
    private FragmentTransaction curTransaction = null;
    private Fragment currentPrimaryItem = null;

    public ReorderableFragmentStatePagerAdapter(final FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /** Called by a subclass once it can answer for its items. */
    public void init() {
        fragments.clear();
        savedStates.clear();
        notifyDataSetChanged();
    }

    public abstract Fragment getItem(int position);

    public long getItemId(final int position) {
        // The default id equals the position, so pages keep their fragments across moves only when
        // a subclass returns stable ids.
        return position;
    }

    @Override
    public void startUpdate(final ViewGroup container) {
        // Fragments are added by container id, so an id-less pager cannot host them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final long id = getItemId(position);
        Fragment fragment = fragments.get(id);
        // A still-live fragment for this id, as after a move, is returned without any transaction.
        if (fragment != null) {
            return fragment;
        }
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        final Fragment.SavedState state = savedStates.get(id);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        // Hidden until setPrimaryItem picks it, so menus of off-screen pages stay off.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.put(id, fragment);
        curTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final Fragment fragment = (Fragment) object;
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Looked up by value because the page may have moved since it was created, so its position
        // no longer gives its id.
        final int index = fragments.indexOfValue(fragment);
        if (index >= 0) {
            final long id = fragments.keyAt(index);
            fragments.removeAt(index);
            // A page gone from the data loses its state; one still present saves it for the next
            // instantiateItem, which requires the fragment to be added.
            if (getItemPosition(fragment) == POSITION_NONE) {
                savedStates.remove(id);
            } else if (fragment.isAdded()) {
                savedStates.put(id, fragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
        curTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        if (curTransaction != null) {
            // Runs immediately so new fragment views exist before the pager matches them in
            // isViewFromObject; allowing state loss keeps this from throwing after state is saved.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return ((Fragment) object).getView() == view;
    }
}
