/*
 * Checked exception for push subscription failures, with an optional underlying cause.
 */
package com.obdaro.mlndata.push.service;

public class SubscriptionException extends Exception {
    public SubscriptionException(final String msg) {
        super(msg);
    }

    public SubscriptionException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
