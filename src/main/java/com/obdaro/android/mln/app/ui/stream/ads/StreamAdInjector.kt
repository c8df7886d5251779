/*
 * Wires native stream ads into a RecyclerView whose adapter is a StreamAdapter.Mutable. inject
 * merges ad-state changes from an AdStateMachine with positions of attached view holders, which
 * pass through an AdPlacer. It folds both streams into one AdModel with scan and runs the
 * resulting view actions on the main thread. A RequestAd action starts a load, and a PlaceAd
 * action inserts the ad through placeAd and then requests the next one. placeAd rejects
 * out-of-range or guarded positions before inserting, Nativo ads can also be handed to a tracking
 * hook, and both errors and completion end the state machine.
 */
package com.obdaro.android.mln.app.ui.stream.ads

import android.content.Context
import android.support.v7.widget.RecyclerView

import com.obdaro.ads.config.SlotSettings
import com.obdaro.android.mln.ads.networks.AdMediator
import com.obdaro.android.mln.ads.networks.nativo.NativoAdNetwork
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.ui.stream.ads.nativo.NativoTrackingHook
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.util.StreamDataUtils

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

object StreamAdInjector {
    fun inject(adRequester: AdMediator<NativeStreamAd>, slotSettings: SlotSettings.NativeSlotSettings, recyclerView: RecyclerView): Subscription {
        // Any other adapter type fails here, before any hook is added or anything is subscribed.
        val adapter = recyclerView.adapter as? StreamAdapter.Mutable
                ?: throw IllegalStateException("Unable to inject ads into a RecyclerView without a StreamAdapter.Mutable adapter")
        val context: Context = recyclerView.context

        // A hook is built only when the Nativo network reports that this mediator needs one; it is
        // added to the adapter and later passed to placeAd, which skips tracking when it is null.
        val nativoTracker =
            if (NativoAdNetwork.requiresTracker(adRequester)) {
                NativoTrackingHook(recyclerView)
            } else {
                null
            }

        nativoTracker?.also { hook ->
            adapter.addHook(hook)
        }

        val stateMachine = AdStateMachine(adRequester)
        Timber.d("Injecting ads with first = %s and minimum spacing = %s", slotSettings.firstPlacement, slotSettings.minimumSpacing)
        val adPlacer = AdPlacer(slotSettings.firstPlacement, slotSettings.minimumSpacing)

        val adUpdates = stateMachine
                                .observe()
                                .map(AdStateToUpdate)

        // Each attached view holder becomes its adapter position, and publish shares that one
        // stream with PositionsToInputs, which receives adPlacer and turns the positions into
        // Inputs.
        val viewUpdates = OnViewHolderAttached.observe(recyclerView)
                                  .map(AdapterPositionOf)
                                  .publish(PositionsToInputs(adPlacer))

        return Observable.merge(adUpdates, viewUpdates)
                // Fold inputs into a model; once both an ad and a placement are known, emit a placement action
                .scan(AdModel(null, null, ViewAction.NoOp)) { model, update ->
                    val newModel = when (update) {
                        is Inputs.ScrollUpdate -> if (model.adState is AdStateMachine.AdState.Idle) model.copy(action = ViewAction.RequestAd) else model
                        is Inputs.AdUpdate -> model.copy(adState = update.adState)
                        is Inputs.PlacementUpdate -> model.copy(position = update.position)
                    }
                    // Once a response and a position are both known, state and position reset to
                    // null so each ad is placed once; with adState null, later ScrollUpdates
                    // cannot request anything until a new AdUpdate arrives.
                    if (newModel.adState is AdStateMachine.AdState.AdResponse && newModel.position != null) {
                        AdModel(null, null, ViewAction.PlaceAd(newModel.position, (newModel.adState as AdStateMachine.AdState.AdResponse).ad))
                    } else {
                        newModel
                    }
                }
                .map { it.action }
                .filter { it !is ViewAction.NoOp }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ viewAction ->
                    when (viewAction) {
                        ViewAction.RequestAd -> stateMachine.requestAd(context)
                        is ViewAction.PlaceAd -> {
                            placeAd(adapter, viewAction.position, viewAction.ad, nativoTracker)
                            // The next ad starts loading as soon as one is placed, instead of
                            // waiting for a scroll while the state is Idle.
                            stateMachine.requestAd(context)
                        }
                        ViewAction.NoOp -> Unit
                    }
                }, { error: Throwable? ->
                    Timber.e(error, "Failure while attempting to inject ads into stream.  Stream ads will be disabled until next injection")
                    // On both the error and the completion path the chain has terminated, so ads
                    // resume only through a new inject call.
                    stateMachine.end()
                }, {
                    Timber.v("StreamAdInjection control chain completed")
                    stateMachine.end()
                })
    }

    private sealed class ViewAction {
        object NoOp : ViewAction()
        object RequestAd : ViewAction()
        data class PlaceAd(val position: Int, val ad: NativeStreamAd) : ViewAction()
    }

    /**
     * State and position stay null until their matching input arrives; action is the only field
     * passed downstream.
     */
    private data class AdModel(val adState: AdStateMachine.AdState?, val position: Int?, val action: ViewAction)

    /**
     * The fold reads only the type of ScrollUpdate, never its binding.
     */
    internal sealed class Inputs {
        data class ScrollUpdate(val binding: Int) : Inputs()
        data class AdUpdate(val adState: AdStateMachine.AdState) : Inputs()
        data class PlacementUpdate(val position: Int) : Inputs()
    }

    /**
     * The position must satisfy 0 <= position < itemCount, so with 10 items position 10 is
     * rejected and an ad is never appended after the last row.
     */
    internal fun placeAd(adapter: StreamAdapter.Mutable, position: Int, ad: NativeStreamAd, nativoTracker: NativoTrackingHook?) {
        val itemCount = adapter.itemCount
        if (position < 0 || itemCount <= position) {
            Timber.d("Ignoring placement request to %d outside of adapter size %d", position, adapter.itemCount)
            return
        }
        if (isPositionGuarded(adapter, position)) {
            Timber.d("Ignoring placement request because insertion point is guarded")
            return
        }
        if (ad is NativoStreamAd) {
            val nativo = ad.nativoAd
            if (nativo.isAdContentAvailable) {
                insertAd(adapter, position, ad.getStreamData(true))
            } else {
                Timber.i("Skipping nativo ad placement because ad contains no content")
            }
            if (nativoTracker != null) {
                // This is read after the insert step: when the ad was inserted, the id belongs to
                // the ad row at position, and otherwise to the item already there.
                val ourAdId = adapter.getItemId(position).toInt()
                nativoTracker.trackAd(ourAdId, nativo)
            }
        } else {
            insertAd(adapter, position, ad.getStreamData(true))
        }
    }

    private fun insertAd(adapter: StreamAdapter.Mutable, position: Int, ad: BaseAdStreamData) {
        Timber.i("Placing ad at position %d : %s", position, ad.javaClass.canonicalName)
        // The data goes in before notifyItemInserted so the RecyclerView binds the new row from
        // the updated list.
        adapter.addData(position, ad)
        adapter.notifyItemInserted(position)
    }

    // An insertion point is guarded when either neighbour refuses to be separated from the other
    private fun isPositionGuarded(adapter: StreamAdapter, position: Int): Boolean {
        // The item now at position becomes the ad's next neighbour, and position - 1 its previous
        // one. For example, inserting at 3 is blocked if item 3 guards PREVIOUS or item 2 guards
        // NEXT; at position 0 the previous lookup is null, so only item 0 counts.
        val nextStream = getStreamData(adapter, position)
        val previousStream = getStreamData(adapter, position - 1)
        val nextDirection = nextStream?.let(StreamDataUtils::getGuardingDirection)
        val previousDirection = previousStream?.let(StreamDataUtils::getGuardingDirection)

        return nextDirection == StreamData.Guardable.Direction.PREVIOUS || previousDirection == StreamData.Guardable.Direction.NEXT
    }

    private fun getStreamData(adapter: StreamAdapter, position: Int): StreamData? {
        // This returns null for an empty adapter or a negative index, which covers the previous
        // neighbour of position 0.
        return if (adapter.itemCount > 0 && position in 0..adapter.itemCount) {
            adapter.getCell(position).data
        } else null
    }
}
