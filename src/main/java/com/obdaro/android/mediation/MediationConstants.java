/*
 * Shared timing defaults for mediation, in the units their names state.
 */
package com.obdaro.android.mediation;

public class MediationConstants {

    public static final int DEFAULT_ADAPTER_TIMEOUT_MILLIS = 10000;
    public final static int NO_SELECTION_WAIT_SECONDS = 25;

}
