/*
 * Shows a Google native content ad as a card in a stream. The constructor finds the child views by
 * id and builds a disclaimer chip once. It can also invert the card's colours, then registers the
 * views as asset views of the NativeContentAdView. A presenter then fills the card through the
 * setters. setNativeAd hands the ad object to the ad view, and setTint recolours the chip and card
 * later. The companion factory inflates the layout and passes each holder the same invert flag.
 */
package com.obdaro.android.mln.app.ui.stream.ads.dfp

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdUtils
import com.obdaro.android.mln.app.ui.stream.presenters.DfpBoxAdPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.formats.NativeContentAdView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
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
private inline fun <reified T : View> View.requireView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id) +
                        " and type " + T::class.java.simpleName)

/**
 * Each required view is looked up during construction, so a layout missing one of these ids fails
 * when the holder is created rather than at bind time.
 */
class DfpStreamAdViewHolder(itemView: View, invert: Boolean) : PresentableViewHolder<DfpBoxAdPresenter.View, DfpBoxAdPresenter>(itemView), DfpBoxAdPresenter.View, StreamTintHook.Tintable {

    private val cardView: CardView = itemView.requireView(R.id.root_card)
    private val imageView: ImageView = itemView.requireView(R.id.ad_image)
    private val titleView: TextView = itemView.requireView(R.id.title)
    private val descriptionView: TextView = itemView.requireView(R.id.description)
    private val footerView: StreamFooterViewGroup = itemView.requireView(R.id.stream_footer)
    private val callToActionView: TextView = itemView.requireView(R.id.call_to_action)
    // Kept as a field because the disclaimer text embeds this same span object, so setTint can
    // recolour the chip without rebuilding the headline.
    private val disclaimerBackground: RoundedBackgroundSpan = StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
    private val disclaimer: CharSequence
    private val dfpContentAd: NativeContentAdView

    init {
        // The disclaimer is built once per holder and prepended to every headline that setHeadline
        // binds.
        disclaimer = StreamAdUtils.setChipOnText(context, disclaimerBackground, context.getString(R.string.mln_ad_disclaimer))
        if (invert) {
            StreamAdUtils.invertStreamAd(cardView,
                    titleView,
                    descriptionView,
                    footerView,
                    callToActionView)
        }
        // The asset views are assigned here in the constructor, so they are registered before any
        // later setNativeAd call hands over an ad.
        dfpContentAd = itemView.requireView<NativeContentAdView>(R.id.dfp_content_ad_view).also {
            it.imageView = imageView
            it.headlineView = titleView
            it.bodyView = descriptionView
            it.callToActionView = callToActionView
            // The stream footer is the view registered as the advertiser asset.
            it.advertiserView = footerView
        }
    }

    override fun setTint(tint: Int) {
        // The span has no link to the view, so titleView is invalidated to redraw the chip in the
        // headline with its new colour.
        disclaimerBackground.setBackgroundColor(tint)
        titleView.invalidate()
        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    override fun setImage(imageUrl: String?) {
        // fit() waits for the image view to be measured, and centerCrop fills its bounds by
        // cropping the overflow.
        Picasso.with().load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(imageView)
    }

    override fun setCallToAction(callToAction: CharSequence?) {
        callToActionView.bindOrHide(callToAction) { newText -> text = newText }
    }

    override fun setHeadline(headline: CharSequence?) {
        // The chip and two spaces come before the headline, so "Sale" is shown as the chip, then "
        // Sale".
        titleView.bindOrHide(headline) { newText ->
            text = SpannableStringBuilder()
                    .append(disclaimer, "  ", newText)
        }
    }

    override fun setBody(body: CharSequence?) {
        descriptionView.bindOrHide(body) { newText -> text = newText }
    }

    override fun setAdvertiser(advertiser: CharSequence?) {
        // Unlike the other text setters, this one assigns the value directly and does not call
        // bindOrHide.
        footerView.text = advertiser
    }

    override fun setNativeAd(ad: NativeContentAd) {
        dfpContentAd.setNativeAd(ad)
    }

    companion object {

        /**
         * Every holder made by this factory uses the same invert flag.
         */
        @JvmStatic
        fun factory(
                invert: Boolean): ViewHolderFactory<DfpStreamAdViewHolder> {
            return object : ViewHolderFactory<DfpStreamAdViewHolder> {
                override fun createViewHolder(parent: ViewGroup): DfpStreamAdViewHolder {
                    val inflater = LayoutInflater.from(parent.context)
                    // attachToRoot is false because the list attaches the view itself; parent is
                    // passed only to resolve layout params.
                    return DfpStreamAdViewHolder(inflater.inflate(R.layout.stream_ad_view_dfp,
                            parent,
                            false), invert)
                }

                override fun getViewHolderType(): Class<DfpStreamAdViewHolder> {
                    return DfpStreamAdViewHolder::class.java
                }
            }
        }
    }
}
