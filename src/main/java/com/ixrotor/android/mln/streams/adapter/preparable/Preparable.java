/*
 * Lets an object prepare asynchronously, tell a listener it finished or went to the background,
 * and have its preparation cancelled.
 */
package com.ixrotor.android.mln.streams.adapter.preparable;

import android.support.annotation.NonNull;

public interface Preparable {
    interface PrepListener {
        void onPrepComplete();
        void onPrepBackgrounded();
    }
    void prepare(@NonNull final PrepListener listener);
    void cancelPrepare();
}
