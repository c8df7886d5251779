/*
 * Reads and writes the app's persistent values in a SharedPreferences that each method takes as an
 * argument. Each value has one key, or a key prefix plus an id where the value exists per
 * subcategory or per push type. Every getter supplies its own default, so a missing key reads as
 * zero, false, null, an empty set or the stated default. Writes go through apply, which updates
 * the in-memory preferences at once and stores them in the background. The deferred-unregister
 * methods keep pending work: requestDeferredUnregister and clearUnregisterOldGCMToken add it,
 * isOldGCMTokenToUnregister and getDeferredUnregisterChannels read it, and clearDeferredUnregister
 * drops it.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The values the app keeps between runs in its shared preferences.
 */
public final class Persistence {
    private static final String APP_OPEN_COUNT = "Persistence.APP_OPEN_COUNT";
    private static final String ARTICLE_FONT_SIZE_INDEX = "Persistence.ARTICLE_FONT_SIZE_INDEX";
    /**
     * Prefix ending in a dot with the subcategory id appended, so id 42 is stored under
     * Persistence.CONTENT_LAST_ACCESSED.42.
     */
    private static final String CONTENT_LAST_ACCESSED = "Persistence.CONTENT_LAST_ACCESSED.";
    /**
     * Also a prefix; the PushType constant name is appended, which gives one JSON list per push
     * type.
     */
    private static final String UNREAD_PUSH_TITLES = "Persistence.UNREAD_PUSH_TITLES.";
    private static final String LAST_HANDLED_PUSH_UUID = "Persistence.LAST_HANDLED_PUSH_UUID";
    private static final String LAST_PUSH_SOUND = "Persistence.LAST_PUSH_SOUND";
    private static final String LOCATION_PERMISSION_REQUESTED = "Persistence.LOCATION_PERMISSION_REQUESTED";
    private static final String USER_OPT_IN_STATUS = "Persistence.USER_OPT_IN_STATUS";
    private static final String USER_PROMPTED_FOR_WEATHER = "Persistence.USER_PROMPTED_FOR_WEATHER";
    private static final String UNREGISTER_OLD_GCM_TOKEN = "Persistence.UNREGISTER_OLD_GCM_TOKEN";
    private static final String DEFERRED_UNREGISTER_CHANNELS = "Persistence.DEFERRED_UNREGISTER_CHANNELS";

    /** Opt-in status: 1 opted in, 2 opted out, 3 not asked yet. */
    private static final int OPT_IN_NOT_ASKED = 3;
    /**
     * Index used when no font size was ever saved; what each index maps to is up to the caller.
     */
    private static final int DEFAULT_FONT_SIZE_INDEX = 2;

    private Persistence() {
    }

    public static void incrementAppOpenCount(final SharedPreferences prefs) {
        // The read and the write are separate steps: the first call stores 1, and each later call
        // adds one to the stored count.
        prefs.edit().putInt(APP_OPEN_COUNT, prefs.getInt(APP_OPEN_COUNT, 0) + 1).apply();
    }

    public static int getArticleFontSizeIndex(final SharedPreferences prefs) {
        return prefs.getInt(ARTICLE_FONT_SIZE_INDEX, DEFAULT_FONT_SIZE_INDEX);
    }

    public static void setArticleFontSizeIndex(final SharedPreferences prefs, final int index) {
        prefs.edit().putInt(ARTICLE_FONT_SIZE_INDEX, index).apply();
    }

    public static long getContentLastAccessed(final SharedPreferences prefs, final String subcategoryId) {
        // Returns 0 when nothing was recorded for the subcategory, which compares as older than
        // any real timestamp.
        return prefs.getLong(CONTENT_LAST_ACCESSED + subcategoryId, 0L);
    }

    public static void setContentLastAccessed(final SharedPreferences prefs, final String subcategoryId, final long timestamp) {
        prefs.edit().putLong(CONTENT_LAST_ACCESSED + subcategoryId, timestamp).apply();
    }

    @Nullable
    public static List<String> getUnreadPushTitles(final SharedPreferences prefs, final PushType type) {
        // The key is missing when nothing was saved for this type or after clearUnreadPushTitles.
        final String json = prefs.getString(UNREAD_PUSH_TITLES + type.name(), null);
        if (json == null) {
            // Returns null rather than an empty list, so callers can tell "no list" from a stored
            // empty list.
            return null;
        }
        // The TypeToken makes Gson build an ArrayList, which removeUnreadPushTitle needs because
        // it removes from the list.
        return RxDataUtils.gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static void setUnreadPushTitles(final SharedPreferences prefs, final PushType type, final List<String> titles) {
        prefs.edit().putString(UNREAD_PUSH_TITLES + type.name(), RxDataUtils.gson().toJson(titles)).apply();
    }

    public static void removeUnreadPushTitle(final SharedPreferences prefs, final PushType type, final String title) {
        final List<String> titles = getUnreadPushTitles(prefs, type);
        // removeAll drops every copy of the title, not just the first, and returns false when the
        // title was absent; in that case nothing is written back.
        if (titles != null && titles.removeAll(Collections.singleton(title))) {
            setUnreadPushTitles(prefs, type, titles);
        }
    }

    public static void clearUnreadPushTitles(final SharedPreferences prefs, final PushType type) {
        // Removing the key, rather than storing an empty list, makes the next getUnreadPushTitles
        // return null.
        prefs.edit().remove(UNREAD_PUSH_TITLES + type.name()).apply();
    }

    @Nullable
    public static String getLastHandledPushUuid(final SharedPreferences prefs) {
        return prefs.getString(LAST_HANDLED_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(final SharedPreferences prefs, final String uuid) {
        prefs.edit().putString(LAST_HANDLED_PUSH_UUID, uuid).apply();
    }

    public static long getLastPushSound(final SharedPreferences prefs) {
        // Time of the last push sound in epoch milliseconds; 0 means none was recorded.
        return prefs.getLong(LAST_PUSH_SOUND, 0L);
    }

    public static void setLastPushSound(final SharedPreferences prefs, final long epochMs) {
        prefs.edit().putLong(LAST_PUSH_SOUND, epochMs).apply();
    }

    public static boolean getLocationPermissionRequested(final SharedPreferences prefs) {
        return prefs.getBoolean(LOCATION_PERMISSION_REQUESTED, false);
    }

    public static void setLocationPermissionRequested(final SharedPreferences prefs) {
        prefs.edit().putBoolean(LOCATION_PERMISSION_REQUESTED, true).apply();
    }

    public static int getUserOptInStatus(final SharedPreferences prefs) {
        // A status that was never saved reads as 3, not asked yet.
        return prefs.getInt(USER_OPT_IN_STATUS, OPT_IN_NOT_ASKED);
    }

    public static void setUserOptInStatus(final SharedPreferences prefs, final int status) {
        prefs.edit().putInt(USER_OPT_IN_STATUS, status).apply();
    }

    public static boolean wasUserPromptedForWeather(final SharedPreferences prefs) {
        return prefs.getBoolean(USER_PROMPTED_FOR_WEATHER, false);
    }

    public static void setUserPromptedForWeather(final SharedPreferences prefs, final boolean prompted) {
        prefs.edit().putBoolean(USER_PROMPTED_FOR_WEATHER, prompted).apply();
    }

    /** Flags the general (channel-less) push token to be unregistered at the next registration. */
    public static void clearUnregisterOldGCMToken(final SharedPreferences prefs) {
        prefs.edit().putBoolean(UNREGISTER_OLD_GCM_TOKEN, true).apply();
    }

    public static boolean isOldGCMTokenToUnregister(final SharedPreferences prefs) {
        return prefs.getBoolean(UNREGISTER_OLD_GCM_TOKEN, false);
    }

    public static Set<String> getDeferredUnregisterChannels(final SharedPreferences prefs) {
        // Android forbids modifying the set that getStringSet returns, so callers must treat the
        // result as read-only.
        return prefs.getStringSet(DEFERRED_UNREGISTER_CHANNELS, Collections.<String>emptySet());
    }

    /** Clears both deferred unregister flags once the registration has carried them out. */
    public static void clearDeferredUnregister(final SharedPreferences prefs) {
        prefs.edit().remove(UNREGISTER_OLD_GCM_TOKEN).remove(DEFERRED_UNREGISTER_CHANNELS).apply();
    }

    /** Adds a channel whose push registration is to be removed at the next registration. */
    public static void requestDeferredUnregister(final SharedPreferences prefs, final String channelId) {
        // The stored set is copied into a new HashSet before adding because it must not be changed
        // in place. Adding a channel that is already present leaves the set unchanged.
        final Set<String> channels = Sets.newHashSet(getDeferredUnregisterChannels(prefs));
        channels.add(channelId);
        prefs.edit().putStringSet(DEFERRED_UNREGISTER_CHANNELS, channels).apply();
    }
}
