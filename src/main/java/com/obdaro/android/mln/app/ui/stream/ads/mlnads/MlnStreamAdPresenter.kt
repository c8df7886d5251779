/*
 * Presenter for one inline ad's stream data, driving a passive View. attachView sends the image
 * URL, title and content to the view, start() asks it to record an impression, and launchAd() asks
 * it to open the ad. The view is held only weakly, so these calls are skipped once it is detached
 * or collected.
 */
package com.obdaro.android.mln.app.ui.stream.ads.mlnads

import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.mlnads.MlnNativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class MlnStreamAdPresenter(val streamData: MlnNativeAd.InlineAdStreamData) :
    ListPresenter<MlnStreamAdPresenter.View> {
  /**
   * Weak delegate: it reads null after detach() or after the view is garbage collected, which is
   * why every use below is a safe call.
   */
  private var viewRef: View? by WeakRef()

  override fun attachView(view: View) {
    viewRef = view
    view.setContent(streamData.imageUrl, streamData.title, streamData.content)
  }

  fun launchAd() {
    viewRef?.openAd(streamData.ad)
  }

  override fun getViewType(): Class<View> {
    return View::class.java
  }

  override fun detach() {
    viewRef = null
  }

  override fun start() {
    viewRef?.fireImpression(streamData.ad)
  }

  override fun stop() {
  }

  interface View {
    fun setContent(imageUrl: String, title: String, content: String)
    fun fireImpression(mlnAd: NativeAd)
    fun openAd(mlnAd: NativeAd)
  }

  companion object {
    /**
     * This factory accepts any inline ad data, so every item of this type gets its own presenter.
     */
    @JvmField
    val FACTORY = object : StreamAdapter.PresenterFactory<MlnNativeAd.InlineAdStreamData, View, MlnStreamAdPresenter> {
      override fun canCreate(data: MlnNativeAd.InlineAdStreamData): Boolean {
        return true
      }

      override fun createPresenter(data: MlnNativeAd.InlineAdStreamData): MlnStreamAdPresenter {
        return MlnStreamAdPresenter(data)
      }
    }
  }
}
