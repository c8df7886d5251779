/*
 * Forwards Picasso load results to a callback held only weakly, so a pending load does not keep
 * that callback reachable; once it is collected, results are silently dropped.
 */
package com.ixrotor.android.mln.views.picasso;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

public class WeakCallback implements Callback {
    private final WeakReference<Callback> callbackRef;

    public WeakCallback(Callback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void onSuccess() {
        // The referent may be cleared at any time, so each call reads it once into a local before
        // checking it.
        final Callback callback = callbackRef.get();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onError(Exception e) {
        final Callback callback = callbackRef.get();
        if (callback != null) {
            callback.onError(e);
        }
    }
}
