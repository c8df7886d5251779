package com.obdaro.android.mln.session.events;

/**
 * Something the user did that a session records.
 */
public interface Event {

    long getTimestamp();
}
