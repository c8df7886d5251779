/*
 * Maps a push's type key to the notification id and the icons used to show it; keys it does not
 * recognise fall back to OTHER.
 */
package com.obdaro.android.mln.content.data;

import android.support.annotation.DrawableRes;

import com.obdaro.android.mln.R;

import java.util.Locale;

/**
 * The kinds of push message; each kind stacks its notifications under its own id.
 */
public enum PushType {
    /**
     * NEWS and OTHER share the same icon, and all three types share the stack icon.
     */
    NEWS("news", 1001, R.drawable.ic_push_news, R.drawable.ic_push_stack),
    WEATHER("weather", 1002, R.drawable.ic_push_weather, R.drawable.ic_push_stack),
    OTHER("other", 1003, R.drawable.ic_push_news, R.drawable.ic_push_stack);

    private final String key;
    public final int notificationId;
    @DrawableRes
    public final int icon;
    @DrawableRes
    public final int stackIcon;

    PushType(final String key, final int notificationId, @DrawableRes final int icon, @DrawableRes final int stackIcon) {
        this.key = key;
        this.notificationId = notificationId;
        this.icon = icon;
        this.stackIcon = stackIcon;
    }

    public String getKey() {
        return key;
    }

    public static PushType parse(final String value) {
        if (value != null) {
            // Lowercasing with a fixed locale keeps matching independent of the device language,
            // so "NEWS" and "News" both give NEWS.
            final String lower = value.toLowerCase(Locale.US);
            for (PushType type : values()) {
                if (type.key.equals(lower)) {
                    return type;
                }
            }
        }
        // Null and unknown keys, such as "alert", give OTHER.
        return OTHER;
    }
}
