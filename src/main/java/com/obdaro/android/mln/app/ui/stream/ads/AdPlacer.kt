package com.obdaro.android.mln.app.ui.stream.ads

import rx.Observable

class AdPlacer(
        private val initial: Int,
        private val minSpacing: Int)
    : Observable.Transformer<Int, Int> {

    override fun call(position: Observable<Int>?): Observable<Int> {
        return position!!
                .map {
                    // move forward to the next slot after it on the (minSpacing + 1) grid starting at initial
                    val mod = minSpacing + 1
                    val offset = mod - ((it - initial) % mod + mod) % mod
                    maxOf(it + offset, initial)
                }
                .scan(Math::max)
                .distinct()
    }

}
