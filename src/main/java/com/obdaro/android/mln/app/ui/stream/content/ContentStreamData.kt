/*
 * Stream data that also exposes the ContentData it was built with.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.ixrotor.android.mln.streams.adapter.StreamData

interface ContentStreamData: StreamData {
    val contentData: ContentData
}
