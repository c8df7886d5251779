/*
 * Turns clicks on a view into an Observable. A view keeps only one listener, so only the newest
 * subscriber gets clicks, and any unsubscribe clears the listener.
 */
package com.obdaro.android.mln.app.onboarding.utils

import android.view.View
import rx.Observable
import rx.Subscriber
import rx.lang.kotlin.add

class RxClickListener(private val view: View) : Observable.OnSubscribe<View> {
    override fun call(subscriber: Subscriber<in View>) {
        subscriber.add {
            view.setOnClickListener(null)
        }
        view.setOnClickListener {
            if (!subscriber.isUnsubscribed) {
                subscriber.onNext(it)
            }
        }
    }

    companion object {
        @JvmStatic
        fun listen(view: View): Observable<View> = Observable.create(RxClickListener(view))
                .onBackpressureLatest()
    }
}
