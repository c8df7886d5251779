package com.obdaro.android.mln.app.ui.stream.ads

import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector.Inputs
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector.Inputs.PlacementUpdate
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector.Inputs.ScrollUpdate

import rx.Observable
import rx.functions.Func1

internal class PositionsToInputs(val adPlacer: AdPlacer)
    : Func1<Observable<Int>, Observable<Inputs>> {

    override fun call(positions: Observable<Int>): Observable<Inputs> {
        // Positions picked by the placer become placement updates; every position is also a scroll update
        val placements = positions.compose(adPlacer).map { PlacementUpdate(it) }
        val scrolls = positions.map { ScrollUpdate(it) }
        return Observable.merge(placements, scrolls)
    }
}
