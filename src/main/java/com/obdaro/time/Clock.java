package com.obdaro.time;

/**
 * The time source of the app, in epoch milliseconds or seconds.
 */
public class Clock {
    public long timestamp() {
        return System.currentTimeMillis();
    }

    public long seconds() {
        return timestamp() / 1000L;
    }
}
