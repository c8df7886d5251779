package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.widget.TextView

/**
 * Sets the given text on the receiving [TextView].
 */
internal object DescriptionTextBinder : (TextView, String) -> Unit {
	override fun invoke(textView: TextView, text: String) {
		textView.text = text
	}
}
