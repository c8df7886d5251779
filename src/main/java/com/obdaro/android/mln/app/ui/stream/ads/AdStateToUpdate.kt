/*
 * Adapts an AdState into an AdUpdate input, so this singleton can be passed as a plain function.
 */
package com.obdaro.android.mln.app.ui.stream.ads

import com.obdaro.android.mln.app.ui.stream.ads.AdStateMachine.AdState
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector.Inputs.AdUpdate

internal object AdStateToUpdate : (AdState) -> AdUpdate {

    override fun invoke(newAdState: AdState): AdUpdate {
        return AdUpdate(newAdState)
    }
}
