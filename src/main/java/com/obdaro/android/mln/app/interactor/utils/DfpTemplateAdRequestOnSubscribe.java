/*
 * Adapts a DFP custom template ad load into an rx Observable source. Subscribing runs call, which
 * stores the subscriber, builds an AdLoader that reports back to this same object as both template
 * listener and ad listener, and starts one publisher request with the mediation extras. The first
 * result callback ends the stream: a loaded ad is emitted and then completed, no fill completes
 * with no item, and three other error codes become errors. The finished flag and the subscriber's
 * unsubscribed state turn any later callback into a no-op.
 */
package com.obdaro.android.mln.app.interactor.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class DfpTemplateAdRequestOnSubscribe extends AdListener
        implements Observable.OnSubscribe<NativeCustomTemplateAd>,
        NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {

    /**
     * Set by call; the callbacks read it, which works because the loader is only started inside
     * call, after this assignment.
     */
    Subscriber<? super NativeCustomTemplateAd> subscriber;
    /**
     * Held weakly, so a reference from this object alone does not keep the context alive; call
     * reads it once when the request starts.
     */
    private WeakReference<Context> contextWeakReference = new WeakReference<>( null );
    /**
     * Becomes true after the first handled result, so at most one terminal event reaches the
     * subscriber.
     */
    private boolean finished = false;

    private final String dfpAdUnit;
    private final String dfpCustomTemplateId;
    private final AppAdvisor appAdvisor;
    private final String categoryName;
    private final String subcategoryName;
    private final Map<String, String> requestAdvice;

    public DfpTemplateAdRequestOnSubscribe(
            Context context,
            AppAdvisor appAdvisor,
            String dfpAdUnit,
            String dfpCustomTemplateId,
            String categoryName,
            String subcategoryName, Map<String, String> requestAdvice ) {
        this.dfpAdUnit = dfpAdUnit;
        this.dfpCustomTemplateId = dfpCustomTemplateId;
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        contextWeakReference = new WeakReference<>( context );
        // Advisor and advice map must be non-null, failing here with NullPointerException rather
        // than later inside call.
        this.appAdvisor = Preconditions.checkNotNull( appAdvisor );
        this.requestAdvice = Preconditions.checkNotNull( requestAdvice );
    }

    @Override
    public void call( Subscriber<? super NativeCustomTemplateAd> subscriber ) {
        this.subscriber = subscriber;
        final Context context = contextWeakReference.get();

        // Extras are derived from the advisor, category names and advice map on each subscription.
        final List<NetworkExtras> mediationExtras = GoogleAdRequestUtils.getMediationExtras(
                appAdvisor,
                categoryName,
                subcategoryName,
                requestAdvice );

        final AdLoader loader = new AdLoader.Builder( context,
                dfpAdUnit )
                .forCustomTemplateAd( dfpCustomTemplateId, this, null )
                .withAdListener( this )
                .withNativeAdOptions( getNativeAdOptions() )
                .build();

        final PublisherAdRequest.Builder requestBld = new PublisherAdRequest.Builder();
        for( NetworkExtras extras : mediationExtras ) {
            requestBld.addNetworkExtras( extras );
        }
        loader.loadAd( requestBld.build() );
        Timber.d( "Dfp Native Ad Requested" );
    }

    @NonNull
    private NativeAdOptions getNativeAdOptions() {
        return new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                .setRequestMultipleImages(true)
                .build();
    }

    @Override
    public void onAdFailedToLoad( int errorCode ) {
        // Ignored once a result was handled or the subscriber has gone away.
        if( !finished && !subscriber.isUnsubscribed() ) {
            switch ( errorCode ) {
                // No fill is not treated as a failure: the stream completes without emitting an
                // ad.
                case AdRequest.ERROR_CODE_NO_FILL:
                    Timber.d( "DFP Template request return ERROR_CODE_NO_FILL" );
                    subscriber.onCompleted();
                    break;
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    Timber.e( "DFP Template request return ERROR_CODE_INTERNAL_ERROR" );
                    subscriber.onError( new Exception( "Dfp Native Ad Error: ERROR_CODE_INTERNAL_ERROR" ) );
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    Timber.e( "DFP Template request return ERROR_CODE_INVALID_REQUEST" );
                    subscriber.onError( new Exception( "Dfp Native Ad Error: ERROR_CODE_INVALID_REQUEST" ) );
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    Timber.e( "DFP Template request return ERROR_CODE_NETWORK_ERROR" );
                    subscriber.onError( new Exception( "Dfp Native Ad Error: ERROR_CODE_NETWORK_ERROR" ) );
                    break;
            }
            // Set even for codes not listed above, so no later callback can emit on this
            // subscription.
            finished = true;
        }
    }

    @Override
    public void onCustomTemplateAdLoaded( NativeCustomTemplateAd ad ) {
        if( !finished && !subscriber.isUnsubscribed() ) {
            Timber.d( "Dfp Native Ad Received" );
            // The ad is emitted and the stream completed at once, so a subscriber sees exactly one
            // item.
            subscriber.onNext( ad );
            subscriber.onCompleted();
            finished = true;
        }
    }
}
