package com.ixdenor.analytics.mobile.nxw;

import android.app.Application;

/**
 * Entry point of the viewability SDK: started once for the application.
 */
public class MoatAnalytics {

    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    private Application application;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(final Application application) {
        this.application = application;
    }

    boolean isStarted() {
        return application != null;
    }
}
