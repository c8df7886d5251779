/*
 * View holder that shows a Facebook NativeAd in a card. The presenter calls setNativeAd on attach
 * and clearNativeAd on detach. The title starts with an ad disclaimer chip, and setTint recolors
 * that chip. The factory inflates the layout and passes the invert flag to each holder it creates.
 */
package com.obdaro.android.mln.app.ui.stream.ads.facebook

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.getInflatedSubview
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class FacebookStreamAdViewHolder(itemView: View, invert: Boolean)
  : PresentableViewHolder<FacebookStreamAdPresenter.View, FacebookStreamAdPresenter>(itemView),
  FacebookStreamAdPresenter.View,
  StreamTintHook.Tintable {

  private val cardView: CardView = itemView.getInflatedSubview(R.id.root_card)
  private val mediaView: MediaView = itemView.getInflatedSubview(R.id.fb_media_view)
  private val adChoiceFrame: FrameLayout = itemView.getInflatedSubview(R.id.ad_choice_frame)
  private val titleView: TextView = itemView.getInflatedSubview(R.id.title)
  private val bodyView: TextView = itemView.getInflatedSubview(R.id.description)
  private val footerView: StreamFooterViewGroup = itemView.getInflatedSubview(R.id.stream_footer)
  private val ctaView: TextView = itemView.getInflatedSubview(R.id.call_to_action)
  /**
   * These views become clickable for the ad in registerViewForInteraction, with itemView as the
   * root.
   */
  private val clickableViews: List<View> = listOf(titleView, bodyView, mediaView, ctaView, footerView)
  /**
   * The chip background is one object per holder; setTint changes its color later instead of
   * rebuilding the disclaimer text.
   */
  private val disclaimerBackground =
    StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)

  /**
   * Built once per holder and reused as the title prefix for every ad bound to it.
   */
  private val disclaimer: CharSequence = StreamAdUtils.setChipOnText(
    context,
    disclaimerBackground,
    context.getString(R.string.mln_ad_disclaimer)
  )

  init {
    // The color inversion is applied only here, so a holder keeps the same scheme for its whole
    // life.
    if (invert) {
      StreamAdUtils.invertStreamAd(
        background = cardView,
        title = titleView,
        content = bodyView,
        footerView = footerView,
        callToAction = ctaView
      )
    }
  }

  override fun setTint(tint: Int) {
    disclaimerBackground.backgroundColor = tint
    // The chip is drawn inside the title text, so the title must be redrawn to show the new
    // background color.
    titleView.invalidate()
    AppThemeTinter(tint, false).tintForeground(cardView)
  }

  override fun setNativeAd(ad: NativeAd) {
    // Drops any earlier registration of this ad before it is registered with this holder's views
    // at the end of this method.
    ad.unregisterView()
    mediaView.setNativeAd(ad)
    // A new AdChoicesView is added on every bind, and only clearNativeAd removes it.
    adChoiceFrame.addView(AdChoicesView(context, ad, true))
    // The title reads as the disclaimer chip, then two spaces, then the ad title.
    titleView.text = SpannableStringBuilder().append(disclaimer, "  ", ad.adTitle)
    bodyView.text = ad.adBody
    footerView.text = ad.adSocialContext
    ctaView.text = ad.adCallToAction
    // Registration comes last, after every view has its content.
    ad.registerViewForInteraction(itemView, clickableViews)
  }

  override fun clearNativeAd(ad: NativeAd) {
    ad.unregisterView()
    // drop old AdChoices views so they don't pile up when the holder is rebound
    adChoiceFrame.removeAllViews()
  }

  companion object {

    @JvmStatic
    fun factory(invert: Boolean) = object : ViewHolderFactory<FacebookStreamAdViewHolder> {
      override fun getViewHolderType(): Class<FacebookStreamAdViewHolder> =
        FacebookStreamAdViewHolder::class.java

      override fun createViewHolder(parent: ViewGroup): FacebookStreamAdViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.stream_ad_view_facebook, parent, false)
        return FacebookStreamAdViewHolder(view, invert)
      }
    }
  }
}
