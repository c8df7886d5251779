package com.obdaro.android.mln.session.events;

public abstract class BaseEvent implements Event {

    private final long timestamp;

    protected BaseEvent(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
