/*
 * Presenter for one Facebook native ad item in a stream. Attaching a view hands it the ad, and
 * detaching asks the view to clear that same ad. Start and stop do nothing. The view is kept in a
 * nullable property through the WeakRef delegate. FACTORY builds one presenter per data item and
 * accepts every item.
 */
package com.obdaro.android.mln.app.ui.stream.ads.facebook

import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class FacebookStreamAdPresenter(
  private val data: NativeFacebookBoxAd.FacebookAdStreamData
) : ListPresenter<FacebookStreamAdPresenter.View> {

  interface View {
    fun clearNativeAd(ad: NativeAd)
    fun setNativeAd(ad: NativeAd)
  }

  /**
   * Nullable, so detach below uses a safe call and does nothing when no view is returned.
   */
  private var viewRef by WeakRef<View>()

  override fun getViewType(): Class<View> = View::class.java


  override fun attachView(view: View) {
    viewRef = view
    view.setNativeAd(data.ad)
  }

  override fun detach() {
    // The ad cleared is the same one passed to setNativeAd in attachView.
    viewRef?.clearNativeAd(data.ad)
  }

  override fun start() {
    // no-op, we only care about passing the ad to the view
  }

  override fun stop() {
    // no-op, we only care about passing the ad to the view
  }

  companion object {

    @JvmField
    val FACTORY = object : StreamAdapter.PresenterFactory<NativeFacebookBoxAd.FacebookAdStreamData, View, FacebookStreamAdPresenter> {

      override fun createPresenter(data: NativeFacebookBoxAd.FacebookAdStreamData) =
        FacebookStreamAdPresenter(data)

      // Never rejects data, so this factory handles every FacebookAdStreamData item.
      override fun canCreate(data: NativeFacebookBoxAd.FacebookAdStreamData) = true
    }
  }

}
