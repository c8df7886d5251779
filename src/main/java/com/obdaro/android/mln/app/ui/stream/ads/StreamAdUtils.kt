/*
 * Restyles stream ad views and builds chip-styled text. invertStreamAd switches a card, its texts,
 * its footer and an optional call-to-action button to a dark look. getAdChipBackground builds a
 * span that setChipOnText then applies, along with a fixed text size, across a whole string.
 */
package com.obdaro.android.mln.app.ui.stream.ads

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.RoundedBackgroundSpan

object StreamAdUtils {

    fun invertStreamAd(
            background: CardView,
            title: TextView,
            content: TextView,
            footerView: StreamFooterViewGroup,
            callToAction: TextView?) {

        // Set background color to black and turn off any effects on the card I.E. elevation
        background.setBackgroundColor(Color.BLACK)
        // Elevation and radius are both zeroed so the black card draws flat, with no shadow and
        // square corners.
        background.cardElevation = 0F
        background.radius = 0F

        // Make all text white
        title.setTextColor(Color.WHITE)
        content.setTextColor(Color.WHITE)

        // Hide separator and remove its top margin
        footerView.drawSeparator = false
        (footerView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // The as? cast leaves the margin alone, instead of throwing, when the footer's layout
            // params carry no margins.
            topMargin = 0
        }

        // Change colors of call to action button
        callToAction?.setTextColor(Color.parseColor("#D6D6D6"))
        // When callToAction is null, both calls are skipped and only the other views are inverted.
        callToAction?.setBackgroundResource(R.drawable.stream_call_to_action_button_bg_dark)
    }

    fun getAdChipBackground(context : Context, @ColorInt color: Int) : RoundedBackgroundSpan {
        // Two pixel dimensions from resources, then white, then the caller's color are passed in
        // that order.
        return RoundedBackgroundSpan(
                context.resources.getDimension(R.dimen.stream_ad_disclaimer_corner),
                context.resources.getDimension(R.dimen.stream_ad_chip_size),
                Color.WHITE,
                color)
    }

    fun setChipOnText(context: Context, background: RoundedBackgroundSpan, text : String) : CharSequence {
        val spannable = SpannableString(text)
        // The pixel size from resources covers every character, overriding the TextView's own text
        // size.
        spannable.setSpan(
                AbsoluteSizeSpan(
                        context.resources
                                .getDimensionPixelSize(R.dimen.stream_ad_disclaimer_text_size)),
                0,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(
                background,
                0,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
