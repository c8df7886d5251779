/*
 * Accepts any object, possibly null, and does nothing with it.
 */
package com.ixdenor.analytics.mobile.nxw.a.a;

import android.support.annotation.Nullable;

public final class Sink {
    public static void accept(@Nullable Object o) {
        // nop
    }
}
