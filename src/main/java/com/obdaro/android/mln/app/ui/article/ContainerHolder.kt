/*
 * Holds a container into which bind moves one shared view, first detaching it from its previous
 * parent.
 */
package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class ContainerHolder(val container: ViewGroup) : RecyclerView.ViewHolder(container) {
    fun bind(view: View?) {
        if (container.getChildAt(0) != view) {
            container.removeAllViews()
            view?.run {
                // A view can have only one parent, so addView would throw while the view is still
                // attached elsewhere.
                parent.let { it as? ViewGroup }
                        ?.removeView(view)
                container.addView(view)
                view.requestLayout()
            }
        }
    }
}
