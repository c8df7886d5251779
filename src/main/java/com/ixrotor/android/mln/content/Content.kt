/*
 * Supplies a ContentWarden for the selected app id, loading it over the network and caching the
 * latest one. Setting appId clears the cache and pushes the new id into appBus. wardenObservable
 * watches appBus, starts a fresh ContentWarden.createForApp on an io thread and stores each result
 * in cachedWarden. It emits the cached warden when one exists at subscription time, otherwise the
 * first network result. onWarden delivers one warden on the main thread, or shows a toast on
 * failure.
 */
package com.ixrotor.android.mln.content

import android.content.Context
import android.widget.Toast
import com.obdaro.mlndata.ContentWarden
import com.obdaro.mlndata.network.CategoryConverter
import com.obdaro.mlndata.network.MlnContentSource
import com.obdaro.mlndata.network.OkNetwork
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import timber.log.Timber
import kotlin.properties.Delegates

class Content(
    internal val network: OkNetwork,
    internal val appType: ContentWarden.AppType
) {
    internal var cachedWarden: ContentWarden? = null
    /**
     * A different id drops the cached warden and emits the id on appBus. The same id only logs.
     */
    var appId: String by Delegates.observable("2195") { _, old, new ->
        if (old == new) {
            Timber.i("Ignore app id change to same value")
        } else {
            Timber.i("Changing app id from $old -> $new")
            cachedWarden = null
            appBus.onNext(new)
        }
    }

    /**
     * BehaviorSubject starts with the current id and replays the latest one, so each new
     * subscriber requests the active app's warden at once.
     */
    internal val appBus = BehaviorSubject.create<String>(appId)
    val wardenObservable by lazy {
        // Deferred so cachedWarden is read at each subscription, not once when the lazy block
        // runs. A null cache yields an empty stream.
        val cachedResult = Observable.defer {
            Observable.just(cachedWarden)
                .filterNotNull()
        }
        val source = MlnContentSource(network, converter(false))
        // switchMap drops an in-flight load when a newer id arrives, so only the latest app's
        // warden is cached.
        val networkResult = appBus.asObservable().observeOn(Schedulers.io()).switchMap {
            ContentWarden.createForApp(source, it, appType)
        }.doOnNext { it ->
            Timber.i("Caching warden $it")
            cachedWarden = it
        }
        Timber.i("Created lazy warden loader")
        // The cache is merged first, so a cached warden is emitted before any network result and
        // first() then completes.
        Observable.merge(cachedResult, networkResult)
            .first()
    }

    /**
     * Any load error, including an empty stream after first(), is logged and shown as a short
     * toast instead of calling body.
     */
    fun onWarden(context: Context, body: (ContentWarden) -> Unit): Subscription = wardenObservable
        .first().let {
            it.toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Timber.i("Received Warden for App ${it.getSettingForKey("name").orNull()} (${it.getSettingForKey("id").orNull()})")
                        body(it)
                    },
                    {
                        Timber.e(it, "Failed to resolve warden")
                        Toast.makeText(context, "Failed to resolve warden (see logs)", Toast.LENGTH_SHORT).show()
                    }
                )
        }

    companion object {
        /** The app's filters; [showHidden] keeps the content that is not live (the tester's "Show hidden content"). */
        @JvmStatic
        fun converter(showHidden: Boolean): CategoryConverter = CategoryConverter.Builder()
            .filterDead(!showHidden)
            .filterEmpty(true)
            .filterDeviceTypes("android")
            .filterUnknown(true)
            .filterUnsupportedRadar(false)
            .build()
    }
}
