package com.obdaro.android.mln.app.ui.stream.ads

import android.support.v7.widget.RecyclerView

import rx.functions.Func1

internal object StreamAdInjectorInjectViewUpdatesClosure : Func1<RecyclerView.ViewHolder, Int> {
    override fun call(it: RecyclerView.ViewHolder): Int = it.adapterPosition
}
