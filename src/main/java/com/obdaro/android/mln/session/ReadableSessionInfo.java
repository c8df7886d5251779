package com.obdaro.android.mln.session;

/**
 * The fields of a running session that recorders may read.
 */
public interface ReadableSessionInfo {

    String getSessionId();
}
