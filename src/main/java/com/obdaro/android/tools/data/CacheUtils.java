package com.obdaro.android.tools.data;

import android.content.Context;

import java.io.File;

public enum CacheUtils {;

    /**
     * A folder of the app's external cache, or of its internal cache when there is no external one.
     */
    public static File getCacheDir(final Context context, final String name) {
        final File external = context.getExternalCacheDir();
        return folder(external == null ? context.getCacheDir() : external, name);
    }

    public static File getInternalCacheDir(final Context context, final String name) {
        return folder(context.getCacheDir(), name);
    }

    private static File folder(final File parent, final String name) {
        final File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }
}
