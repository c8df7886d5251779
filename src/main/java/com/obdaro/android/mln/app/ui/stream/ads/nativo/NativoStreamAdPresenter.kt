/*
 * Connects one Nativo ad item in a stream list to its row view. The factory builds a presenter for
 * each NativoStreamData item. attachView stores the view and pushes the ad's title, preview text,
 * preview image URL and author name into it. openAd asks the stored view to open the ad's landing
 * page. The view is held through the WeakRef delegate and set to null on detach, so openAd only
 * reaches a view while viewRef yields one.
 */
package com.obdaro.android.mln.app.ui.stream.ads.nativo

import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import net.sydalor.sdk.NativoAdData

class NativoStreamAdPresenter(val adData: NativoStreamData) : ListPresenter<NativoStreamAdPresenter.View> {
    interface View {
        fun setContent(title: String, description: String, imageUrl: String, sponsor: String)
        fun openLanding(ad: NativoAdData)
    }

    private var viewRef: View? by WeakRef()

    fun openAd() {
        viewRef?.openLanding(adData.nativoAd)
    }

    override fun attachView(view: View) {
        viewRef = view
        val ad = adData.nativoAd
        view.setContent(ad.title, ad.previewText, ad.previewImageURL, ad.authorName)
    }

    override fun stop() {
        /* noop */
    }

    override fun start() {
        /* noop */
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType() = View::class.java

    companion object {
        @JvmField
        val FACTORY = object : StreamAdapter.PresenterFactory<NativoStreamData, View, NativoStreamAdPresenter> {
            override fun createPresenter(data: NativoStreamData): NativoStreamAdPresenter {
                return NativoStreamAdPresenter(data)
            }

            // Every NativoStreamData item is accepted, with no filtering.
            override fun canCreate(data: NativoStreamData): Boolean = true
        }
    }
}
