/*
 * Declares one permission name string constant for code to refer to.
 */
package com.obdaro.android.mln;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.maxmediava.id2924.permission.C2D_MESSAGE";
    }
}
