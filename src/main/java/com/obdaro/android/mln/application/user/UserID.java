package com.obdaro.android.mln.application.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The id of this install: a random UUID made on first use and kept in the app's preferences.
 */
public final class UserID {
    private static final String PREF_UUID = "UserID.UUID";

    private UserID() {
    }

    /**
     * @param hashed true for the SHA-1 hex digest of the install UUID, false for the UUID itself
     */
    public static synchronized String getUuidHash(final Context context, final boolean hashed) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        String uuid = prefs.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuid).apply();
        }
        return hashed ? Hashing.sha1().hashString(uuid, StandardCharsets.UTF_8).toString() : uuid;
    }
}
