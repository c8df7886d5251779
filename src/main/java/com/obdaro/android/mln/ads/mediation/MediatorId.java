/*
 * Wraps a string id that is handed to mediation adapters; the value is kept as given, null
 * included.
 */
package com.obdaro.android.mln.ads.mediation;

public class MediatorId {

    public static final int ADMOB_FRAMEWORK = 0;
    public static final int DFP_FRAMEWORK = 1;

    private String id;

    public MediatorId(final String id) {

        this.id = id;
    }

    public String getValue() {

        return id;

    }

}
