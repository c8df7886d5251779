/*
 * Stores the user's channel list as one JSON string in a private SharedPreferences file and reads
 * it back. saveUserChannels serializes the list with the shared Gson instance from RxDataUtils and
 * writes it with apply. restoreUserChannels parses the string back into an immutable list. Both
 * reach the preferences through getSharedPrefs, which needs the application context to still be
 * reachable through the weak reference.
 */
package com.obdaro.android.mln.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class ApplicationUserChannelStore implements UserChannelStore {
    public static final String TAG = ApplicationUserChannelStore.class.getSimpleName();
    public static final String SHARED_PREFS_KEY =
            TAG + ".SHARED_PREFS_KEY";

    public static final String PREFS_CHANNEL_LIST =
            TAG + ".PREFS_CHANNEL_LIST";

    private final WeakReference<Context> contextWeakReference;

    public ApplicationUserChannelStore(Context context) {
        // The application context is kept rather than the caller's context, and only weakly.
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public boolean saveUserChannels(List<UserChannel> configs) {
        // The whole list is written under a single key, so each save replaces the previous list.
        String listString = RxDataUtils.gson().toJson(configs);
        SharedPreferences prefs = getSharedPrefs();
        prefs.edit()
            .putString(PREFS_CHANNEL_LIST, listString)
            .apply();

        // apply() commits to disk asynchronously, so true is returned before the write has
        // finished.
        return true;
    }

    @Override
    @Nullable
    public List<UserChannel> restoreUserChannels() {
        // If nothing has been saved yet, an empty list is returned.
        List<UserChannel> channels = Collections.emptyList();
        SharedPreferences prefs = getSharedPrefs();
        String listData = prefs.getString(PREFS_CHANNEL_LIST, null);
        if (listData != null) {
            // Gson parses into an array, which is copied into an ImmutableList; callers cannot
            // modify the result.
            channels = ImmutableList.copyOf(RxDataUtils.gson().fromJson(listData, UserChannel[].class));
        }
        return channels;
    }

    private SharedPreferences getSharedPrefs() {
        // Throws NullPointerException with this message if the context has already been collected.
        Context context = Preconditions.checkNotNull(contextWeakReference.get(), "Application context was null");
        return context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }
}
