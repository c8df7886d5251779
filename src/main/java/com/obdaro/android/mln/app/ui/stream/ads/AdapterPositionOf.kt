/*
 * Rx function giving a view holder's adapter position; RecyclerView may report NO_POSITION (-1).
 */
package com.obdaro.android.mln.app.ui.stream.ads

import android.support.v7.widget.RecyclerView

import rx.functions.Func1

internal object AdapterPositionOf : Func1<RecyclerView.ViewHolder, Int> {
    override fun call(it: RecyclerView.ViewHolder): Int = it.adapterPosition
}
