/*
 * Exposes a RecyclerView's child-attach events as an observable of view holders. Each subscription
 * registers its own listener and removes it on unsubscribe. Attached views are mapped to their
 * holders, only the latest is kept under backpressure, and detach events are ignored.
 */
package com.obdaro.android.mln.app.ui.stream.ads

import android.support.v7.widget.RecyclerView
import android.view.View

import rx.Observable
import rx.Subscriber
import rx.lang.kotlin.add

class OnViewHolderAttached private constructor(val subscriber: Subscriber<in View>) : RecyclerView.OnChildAttachStateChangeListener {
    companion object {
        @JvmStatic fun observe(recyclerView: RecyclerView): Observable<RecyclerView.ViewHolder> {
            return Observable.create<View> { subscriber ->
                val listener = OnViewHolderAttached(subscriber)
                subscriber.add { recyclerView.removeOnChildAttachStateChangeListener(listener) }
                recyclerView.addOnChildAttachStateChangeListener(listener)
            }
                    .map { recyclerView.getChildViewHolder(it) }
                    .onBackpressureLatest()
        }
    }
    override fun onChildViewDetachedFromWindow(view: View?) = Unit

    override fun onChildViewAttachedToWindow(view: View?) {
        // Skips emitting if the listener fires after unsubscription but before removal.
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(view)
        }
    }

}
