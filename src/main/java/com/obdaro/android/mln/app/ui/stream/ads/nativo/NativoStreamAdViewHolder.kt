/*
 * Renders a Nativo ad row in the stream and serves as the presenter's View. The factory inflates
 * the row layout and builds a holder. The constructor finds the child views and builds a
 * "sponsored" chip. setContent fills the views from the presenter's ad data. A click on the row
 * calls the presenter's openAd, which calls back into openLanding to start the landing activity.
 * setTint recolours the chip and the card when the stream tint hook applies a colour.
 */
package com.obdaro.android.mln.app.ui.stream.ads.nativo

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity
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

import kotlin.text.append

import net.sydalor.sdk.NativoAdData

class NativoStreamAdViewHolder(
        itemView: View,
        invert: Boolean)
    : PresentableViewHolder<NativoStreamAdPresenter.View, NativoStreamAdPresenter>(itemView), NativoStreamAdPresenter.View, StreamTintHook.Tintable {
    /**
     * Each lookup fails at construction with an IllegalStateException if the view is missing or
     * has the wrong class. The message names the resource id and the expected type.
     */
    private val cardView: CardView = checkNotNull(itemView.findViewById<View>(R.id.root_card) as? CardView) { "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.root_card)} and type ${CardView::class.java.simpleName}" }
    private val imageView: ImageView = checkNotNull(itemView.findViewById<View>(R.id.ad_content_image) as? ImageView) { "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.ad_content_image)} and type ${ImageView::class.java.simpleName}" }
    private val titleView: TextView = checkNotNull(itemView.findViewById<View>(R.id.title) as? TextView) { "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.title)} and type ${TextView::class.java.simpleName}" }
    private val descriptionView: TextView = checkNotNull(itemView.findViewById<View>(R.id.description) as? TextView) { "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.description)} and type ${TextView::class.java.simpleName}" }
    private val footer: StreamFooterViewGroup = checkNotNull(itemView.findViewById<View>(R.id.stream_footer) as? StreamFooterViewGroup) { "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.stream_footer)} and type ${StreamFooterViewGroup::class.java.simpleName}" }
    /**
     * The chip background starts in the app theme tinter's colour. It is kept as a field so
     * setTint can recolour it later, and disclaimer is built from it once and reused on every
     * bind.
     */
    private val disclaimerBackground: RoundedBackgroundSpan = StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
    private val disclaimer = StreamAdUtils.setChipOnText(context, disclaimerBackground, context.getString(R.string.nativo_sponsored_content_banner))

    init {
        // presenter is read when the click happens, so a click while no presenter is bound does
        // nothing.
        itemView.setOnClickListener { presenter?.openAd() } // hook up click to open the ad
        // Inversion is applied once here, so each holder's inverted look is fixed by the factory
        // that created it.
        if (invert) StreamAdUtils.invertStreamAd(cardView, titleView, descriptionView, footer, null)
    }

    override fun setTint(tint: Int) {
        disclaimerBackground.setBackgroundColor(tint)
        // The chip span sits inside the title's text, so its new colour only shows after the title
        // view redraws.
        titleView.invalidate()
        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    override fun setContent(title: String, description: String, imageUrl: String, sponsor: String) {
        // The title reads as the chip, two spaces, then the ad title, so the sponsored label
        // always comes first.
        titleView.text = SpannableStringBuilder().append(disclaimer, "  ", title)
        descriptionView.text = description
        footer.text = context.getString(R.string.nativo_author_string, sponsor)
        // fit() sizes the load to the image view's bounds, and centerCrop fills those bounds,
        // cropping any overflow.
        Picasso.with().load(imageUrl).fit().centerCrop().into(imageView)
    }

    override fun openLanding(ad: NativoAdData) {
        val intent = NativoLandingActivity.newIntent(context, ad)
        context.startActivity(intent)
    }

    companion object {
        /**
         * Each call returns a new factory, and every holder it creates shares the given inverted
         * flag.
         */
        @JvmStatic
        fun factory(inverted: Boolean): ViewHolderFactory<NativoStreamAdViewHolder> =
                object : ViewHolderFactory<NativoStreamAdViewHolder> {
                    override fun getViewHolderType() = NativoStreamAdViewHolder::class.java

                    override fun createViewHolder(parent: ViewGroup): NativoStreamAdViewHolder {
                        // attachToRoot is false because the list adds the row to the parent
                        // itself.
                        val itemView = LayoutInflater.from(parent.context)
                                .inflate(R.layout.stream_ad_view_nativo, parent, false)
                        return NativoStreamAdViewHolder(itemView, inverted)
                    }
                }
    }
}
