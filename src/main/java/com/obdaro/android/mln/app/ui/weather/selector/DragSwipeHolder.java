/*
 * Lets a list row say whether it may be dragged or swiped, and react when it is.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

public interface DragSwipeHolder {

    public boolean isDragable();

    public boolean isSwipeable();

    public boolean onDrag(DragSwipeHolder toHolder);

    public void onSwiped();

}
