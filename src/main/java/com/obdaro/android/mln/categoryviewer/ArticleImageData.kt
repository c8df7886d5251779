/*
 * Image URL and size copied from a MediaEntry, plus a height-to-width ratio.
 */
package com.obdaro.android.mln.categoryviewer

import com.obdaro.mlndata.content.impl.MediaEntry

data class ArticleImageData(
    val url: String,
    val width: Int,
    val height: Int) {

  val ratio: Float?
      get() = if (width > 0 && height > 0) {
        // For example, 600 high and 800 wide gives 0.75.
        height.toFloat() / width
      } else null

  companion object {
    fun newInstance(entry: MediaEntry): ArticleImageData =
        entry.run { ArticleImageData(url, width, height) }
  }
}
