package com.obdaro.android.mln.app.ui.stream.ads.nativo

import android.support.v7.widget.RecyclerView
import android.util.SparseArray

import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter

import net.sydalor.sdk.NativoAdData
import net.sydalor.sdk.NativoTracker

/**
 * A HookableAdapter.AdapterHook implementation that does tracking of Nativo ads that are on screen.
 *
 * Simply call [trackAd] and pass it the adapter's cellId and the ad data. As view holders re-bind, nativo
 * ad data will be detected and placement tracking is started on the bound view.
 */
class NativoTrackingHook(recyclerView: RecyclerView)
    : HookableAdapter.AdapterHook<RecyclerView.ViewHolder> by HookableAdapter.SimpleHook() {
  private val tracker = NativoTracker(recyclerView)
  private val trackingSlots = SparseArray<NativoAdData>()

  /**
   * Registers an ad for tracking as its view comes on screen.
   *
   * @param cellId the cellId for the ad in the adapter.
   * @param ad the ad data for tracking.
   */
  fun trackAd(cellId: Int, ad: NativoAdData) {
    trackingSlots.put(cellId, ad)
  }

  override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder, position: Int) {
    val cell = adapter.getItemId(position).toInt()
    // If it's a nativo ad, let's track it
    trackingSlots.get(cell)?.let { ad -> tracker.startAdPlacementTrackingOnView(holder.itemView, ad) }
  }
}
