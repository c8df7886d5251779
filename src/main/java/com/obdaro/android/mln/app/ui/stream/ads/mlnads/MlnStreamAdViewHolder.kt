/*
 * View holder that renders an inline ad card in a stream. The factory inflates it, and the
 * constructor looks up its views, builds a tinted ad chip and can invert the card's colours.
 * Through the View interface, the presenter fills in the image and chip-prefixed title and
 * forwards impressions and clicks to the ad. Taps on the card or the call to action return through
 * presenter.launchAd, and setTint recolours the chip and the card later.
 */
package com.obdaro.android.mln.app.ui.stream.ads.mlnads

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.ixrotor.android.mln.views.utils.RoundedBackgroundSpan
import com.squareup.picasso.Picasso

/**
 * Finds a child view of the expected type, failing with a descriptive error when it is missing or of another type.
 */
private inline fun <reified T : View> View.findViewOrThrow(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName
        )

/**
 * The invert flag is read only here at construction; it restyles the card once and is not stored.
 */
class MlnStreamAdViewHolder(itemView: android.view.View, invert: Boolean) :
    PresentableViewHolder<MlnStreamAdPresenter.View, MlnStreamAdPresenter>(itemView),
    MlnStreamAdPresenter.View,
    StreamTintHook.Tintable,
    android.view.View.OnClickListener {
  // Each lookup throws IllegalStateException during construction if the inflated layout lacks the
  // id or holds another view type there.
  private val cardView: CardView = itemView.findViewOrThrow<CardView>(R.id.root_card)
  private val imageView: ImageView = itemView.findViewOrThrow<ImageView>(R.id.ad_content_image)
  private val adTitleView: TextView = itemView.findViewOrThrow<TextView>(R.id.title)
  private val adContentView: TextView = itemView.findViewOrThrow<TextView>(R.id.description)
  private val callToAction: TextView = itemView.findViewOrThrow<TextView>(R.id.call_to_action)
  // This span is kept as a field so that setTint recolours the same span object embedded in
  // disclaimer, rather than rebuilding the text.
  private val disclaimerBackground: RoundedBackgroundSpan
  private val disclaimer: CharSequence

  init {
    callToAction.setOnClickListener(this)
    // The chip starts in the app theme tinter's current colour; setTint can replace it later.
    disclaimerBackground = StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
    disclaimer = StreamAdUtils.setChipOnText(context, disclaimerBackground, context.getString(R.string.mln_ad_disclaimer))
    itemView.setOnClickListener(this)
    if (invert) {
      StreamAdUtils.invertStreamAd(
          cardView,
          adTitleView,
          adContentView,
          itemView.findViewOrThrow<StreamFooterViewGroup>(R.id.stream_footer),
          callToAction
      )
    }
  }

  override fun setContent(imageUrl: String, title: String, content: String) {
    Picasso.with()
        .load(imageUrl)
        .fit()
        .centerCrop()
        .into(imageView)

    // For example, a title of "Sale" becomes the disclaimer chip, then two spaces, then "Sale",
    // all in one spannable, so the chip sits inline before the title.
    val adLabel = SpannableStringBuilder()
        .append(disclaimer)
        .append("  ")
        .append(title)

    adTitleView.setText(adLabel)
    adContentView.setText(content)
  }

  override fun fireImpression(mlnAd: NativeAd) {
    mlnAd.recordImpression(itemView.context)
  }

  override fun openAd(mlnAd: NativeAd) {
    mlnAd.handleClick(itemView.context, null)
  }

  override fun setTint(tint: Int) {
    disclaimerBackground.setBackgroundColor(tint)
    // Changing the span's colour does not change the text, so the title is invalidated to force it
    // to redraw with the new chip colour.
    adTitleView.invalidate()
    AppThemeTinter(tint, false).tintForeground(cardView)
  }

  // One listener serves both itemView and callToAction; it does nothing while no presenter is
  // bound.
  override fun onClick(v: android.view.View?) {
    presenter?.launchAd()
  }

  companion object {
    @JvmStatic
    fun factory(invert: Boolean): ViewHolderFactory<MlnStreamAdViewHolder> = object : ViewHolderFactory<MlnStreamAdViewHolder> {
      override fun createViewHolder(parent: ViewGroup): MlnStreamAdViewHolder {
        // Inflated with attachToRoot false, so the returned view is the card root, which is not
        // yet added to parent.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_mln, parent, false)
        return MlnStreamAdViewHolder(view, invert)
      }

      override fun getViewHolderType(): Class<MlnStreamAdViewHolder> {
        return MlnStreamAdViewHolder::class.java
      }
    }
  }
}
