/*
 * Loads radar overlays for the map in two forms: a tile overlay built from a radar layer sequence,
 * and a single animated image for a lat/lon box fetched directly over HTTP. Each form has its own
 * subscription field, and starting a fetch cancels one of the same form still running, so a
 * receiver only hears about the latest request. Tile overlays go into a small time-limited cache
 * keyed by layer, so repeat requests skip the service. Both forms deliver results and failures on
 * the Android main thread through one Receiver, whose radarSequenceFailed handles errors from
 * either path.
 */
package com.obdaro.android.mln.app.interactor;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayUtils;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.obdaro.mlndata.radar.service.RadarService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public interface WeatherRadarInteractor {

    interface Receiver {
        void overlayImageAvailable( WeatherImageOverlay image );

        void overlaySequenceAvailable( RadarLayer layer, WeatherTileOverlay overlay );

        void radarSequenceFailed(Throwable error);
    }

    void fetchOverlaySequence( RadarLayer layer, Receiver receiver );

    void fetchAnimatedRadarOverlayImage( double minLat, double maxLat, double minLon, double maxLon, int width,
            int height, Receiver receiver );

    class Impl implements WeatherRadarInteractor {

        /**
         * Fixed base address with every constant query parameter already set; getUrlForRegion
         * copies it through newBuilder and adds the region per request, leaving this shared value
         * unchanged.
         */
        private static final HttpUrl BASE_URL = HttpUrl.parse( "http://radblast-aws.wunderground" +
                                                                       ".com/cgi-bin/radar/WUNIDS_composite" )
                .newBuilder()
                .addEncodedQueryParameter( "rainsnow", "1" )
                .addEncodedQueryParameter( "smooth",   "1" )
                .addEncodedQueryParameter( "frame",    "0" )
                .addEncodedQueryParameter( "num",      "10" )
                .addEncodedQueryParameter( "alpha",    "1" )
                .addEncodedQueryParameter( "delay",    "10" )
                .addEncodedQueryParameter( "cors",     "1" )
                .addEncodedQueryParameter( "theext",   ".gif" )
                .addEncodedQueryParameter( "nodebug",  "0" )
                .addEncodedQueryParameter( "png",      "0" )
                .addEncodedQueryParameter( "min",      "1" )
                .addEncodedQueryParameter( "noclutter","0" )
                .addEncodedQueryParameter( "radar_bitmap", "1" )
                .addEncodedQueryParameter( "noclutter_mask", "1" )
                .addEncodedQueryParameter( "brand", "wundermap" )
                .addEncodedQueryParameter( "reproj.automerc", "1" )
                .build();

        private RadarService radarService;
        private OkNetwork network;
        /**
         * Holds at most five layers, each dropped three minutes after it was written, so an
         * overlay stored on a first fetch is reused for three minutes and then fetched again.
         */
        private Cache<RadarLayer, WeatherTileOverlay> overlayCache;
        /**
         * Separate handles let a tile fetch and an image fetch run at the same time without
         * cancelling each other.
         */
        private Subscription overlayFetchSubscription;
        private Subscription animatedOverlaySubscription;


        public Impl( RadarService radarService, OkNetwork network ) {
            this.radarService = radarService;
            this.network = network;
            overlayCache = CacheBuilder.newBuilder()
                    .maximumSize( 5 )
                    .expireAfterWrite( 3, TimeUnit.MINUTES )
                    .build();
        }

        @Override
        public void fetchOverlaySequence( final RadarLayer layer, final Receiver receiver ) {
            // Cancels an unfinished earlier tile fetch so its result cannot reach a receiver after
            // a newer layer was asked for.
            if( overlayFetchSubscription != null && !overlayFetchSubscription.isUnsubscribed() ) {
                overlayFetchSubscription.unsubscribe();
            }
            Observable<WeatherTileOverlay> overlayObservable;

            // A cache hit becomes a one-item observable so both branches share the delivery code
            // below.
            WeatherTileOverlay cachedOverlay = overlayCache.getIfPresent( layer );
            if( cachedOverlay != null ) {
                Timber.d( "Using cached sequence for layer: %s", layer.name() );
                overlayObservable = Observable.just( cachedOverlay );
            }
            else {
                Timber.d( "Fetching sequence for layer: %s", layer.name() );
                overlayObservable = radarService.getRadarSequence( layer )
                        .map( new Func1<RadarLayerSequence, WeatherTileOverlay>() {
                            @Override
                            public WeatherTileOverlay call( RadarLayerSequence sequence ) {
                                final RadarLayerSequence.RadarLayerStep step = getPrimaryStepFromSequence( sequence, layer );
                                return WeatherOverlayUtils.convertStepToOverlay( step );
                            }
                        } )
                        .doOnNext( new Action1<WeatherTileOverlay>() {
                            @Override public void call( WeatherTileOverlay weatherTileOverlay ) {
                                overlayCache.put( layer, weatherTileOverlay );
                            }
                        } );
            }
            overlayFetchSubscription = overlayObservable
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( new Action1<WeatherTileOverlay>() {
                        @Override public void call( WeatherTileOverlay overlay ) {
                            receiver.overlaySequenceAvailable( layer, overlay );
                        }
                    }, new Action1<Throwable>() {
                        @Override public void call( Throwable throwable ) {
                            receiver.radarSequenceFailed( throwable );
                        }
                    } );
        }

        @Override
        public void fetchAnimatedRadarOverlayImage( final double minLat, final double maxLat, final double minLon,
                final double maxLon, final int width, final int height,
                final Receiver receiver ) {

            // Same rule as for tile fetches: a newer image request cancels one still in flight.
            if( animatedOverlaySubscription != null && !animatedOverlaySubscription.isUnsubscribed() ) {
                animatedOverlaySubscription.unsubscribe();
            }
            final HttpUrl gifUrl = getUrlForRegion( minLat, maxLat, minLon, maxLon, width, height );

            Timber.d( "GIF Radar image request: %s", gifUrl.toString() );
            // subscribeOn asks for the io scheduler, and the whole body is read in map before
            // observeOn moves the result to the main thread.
            animatedOverlaySubscription = network.getUrl( gifUrl.toString() ).subscribeOn( Schedulers.io() ).map( new Func1<Response, WeatherImageOverlay>() {
                @Override
                public WeatherImageOverlay call( Response response ) {
                    try {
                        // Reads the entire body into memory; the image overlay is built from the
                        // raw bytes.
                        final byte[] bytes = response.body().source().readByteArray();
                        return new WeatherImageOverlay( bytes);
                    } catch( IOException e ) {
                        Timber.d( e, "Error converting request to animaged gif" );
                        // Exceptions.propagate wraps the checked IOException so it can leave call
                        // and reach the error action below.
                        throw Exceptions.propagate( e );
                    } finally {
                        // Runs after both the successful read and the rethrow.
                        response.body().close(); // Properly close the response cause we're done with it
                    }
                }
            } )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( new Action1<WeatherImageOverlay>() {
                        @Override public void call( WeatherImageOverlay overlay ) {
                            receiver.overlayImageAvailable( overlay );
                            Timber.d( "GIF Radar image request finished" );
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call( Throwable throwable ) {
                            Timber.e( throwable, "Failure retrieving gif" );
                            receiver.radarSequenceFailed( throwable );
                        }
                    } );

        }


        /**
         * Chooses the step that represents the layer: the first for a forecast layer, the last
         * otherwise, and null when the sequence has no steps. With steps a, b, c a forecast layer
         * gets a and any other layer gets c.
         */
        @Nullable
        private RadarLayerSequence.RadarLayerStep getPrimaryStepFromSequence( RadarLayerSequence sequence,
                RadarLayer layer ) {
            List<RadarLayerSequence.RadarLayerStep> steps = sequence.getSteps();
            RadarLayerSequence.RadarLayerStep step = null;
            if( !steps.isEmpty() ) {
                if( layer.isForecast() ) {
                    step = steps.get( 0 );
                }
                else {
                    step = Iterables.getLast( steps );
                }
            }
            return step;
        }

        /**
         * Copies the base URL and appends the box bounds and pixel size as text, so minLat 40.5
         * and width 512 add minlat=40.5 and width=512. Values are added as already encoded, so the
         * Double.toString output goes in unchanged.
         */
        private static HttpUrl getUrlForRegion( double minLat, double maxLat, double minLon, double maxLon, int width,
                int height ) {
            return BASE_URL.newBuilder()
                    .addEncodedQueryParameter( "maxlat", Double.toString( maxLat ) )
                    .addEncodedQueryParameter( "maxlon", Double.toString( maxLon ) )
                    .addEncodedQueryParameter( "minlat", Double.toString( minLat ) )
                    .addEncodedQueryParameter( "minlon", Double.toString( minLon ) )
                    .addEncodedQueryParameter( "width", Integer.toString( width ) )
                    .addEncodedQueryParameter( "height", Integer.toString( height ) )
                    .build();

        }
    }


}
