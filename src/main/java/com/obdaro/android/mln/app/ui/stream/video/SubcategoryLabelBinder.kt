/*
 * Binds a subcategory label by showing the name of the VideoData's own subcategory, tinted with
 * the app theme color; the subcategory argument is not read.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.widget.TextView
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Subcategory

internal class SubcategoryLabelBinder(private val data: VideoData) : (TextView, Subcategory) -> Unit {

    override fun invoke(textView: TextView, subcategory: Subcategory) {
        textView.text = data.subCat?.name
        textView.setTextColor(MobileLocalNews.getAppThemeTinter().color)
    }
}
