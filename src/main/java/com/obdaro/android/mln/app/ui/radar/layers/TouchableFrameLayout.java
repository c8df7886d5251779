/*
 * A FrameLayout that hands every touch event reaching its dispatch to an optional observer first.
 * The observer only watches: the event then goes through normal dispatch, which decides the return
 * value and which child receives it.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports every touch passing through it to an observer before its children get it.
 */
public class TouchableFrameLayout extends FrameLayout {

    public interface TouchObserver {
        void observedTouchEvent(MotionEvent event);
    }

    private TouchObserver observer;

    public TouchableFrameLayout(final Context context) {
        super(context);
    }

    public TouchableFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObserver(final TouchObserver observer) {
        this.observer = observer;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // With no observer set it behaves as a plain FrameLayout.
        if (observer != null) {
            observer.observedTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
