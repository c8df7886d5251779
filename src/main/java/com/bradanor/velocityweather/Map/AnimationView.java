package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.view.View;

/**
 * A snapshot of a layer drawn over the map while the camera moves or the animation runs, in
 * place of the layer's markers.
 */
public abstract class AnimationView extends View {

    protected final Layer layer;

    public AnimationView(final Context context, final Layer layer) {
        super(context);
        this.layer = layer;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /** Called when the view is taken off the map for good. */
    protected void onDestroy() {
    }
}
