package com.obdaro.android.mln.application.loading;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * The outcome of one loader run by {@link AppLoadingActivity}: its tag, when it started and what
 * it hands to the loading screen once it is done.
 */
public class LoadingResult {

    public interface Applier {
        void applyLoadingResult(AppLoadingActivity activity);
    }

    protected final String tag;
    protected final long startMS;
    @Nullable
    private final Applier applier;

    public LoadingResult(final String tag, final long startMS) {
        this(tag, startMS, null);
    }

    public LoadingResult(final String tag, final long startMS, @Nullable final Applier applier) {
        this.tag = tag;
        this.startMS = startMS;
        this.applier = applier;
    }

    public void applyResult(final AppLoadingActivity activity) {
        if (applier != null) {
            applier.applyLoadingResult(activity);
        }
    }

    public String getCompletionMessage(final long endMs) {
        final float duration = ((float) endMs - startMS) / 1000F;
        return String.format(Locale.US, "%s completed after %.3f seconds", tag, duration);
    }
}
