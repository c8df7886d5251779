/*
 * Integer request codes, each one greater than the previous.
 */
package com.obdaro.android;

public class RequestCodes {

    public static final int LOAD_APP = 0;
    public static final int CHANNEL_SELECTION = LOAD_APP + 1;
}
