/*
 * Throws IllegalStateException, naming the current thread, when called off the Android main
 * thread.
 */
package com.obdaro.android.tools.data;

import android.os.Looper;

public enum Preconditions {;

    public static void checkOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread: " + Thread.currentThread().getName());
        }
    }
}
