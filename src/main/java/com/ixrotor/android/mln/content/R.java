package com.ixrotor.android.mln.content;

/** Resource ids of the app module. */
public final class R {
    public static final class string {
        public static final int app_name = 2131689535;
    }
}
