/*
 * Runs AdMediator over three stubbed AdRequest.Stream networks, one empty, one erroring and one
 * filling, and counts how often each is asked. Two requests in a row both return the filling ad.
 * The empty network is asked both times but the erroring one only once, so after an error the
 * mediator skips that network while still asking one that gave no fill.
 */
package com.obdaro.android.mln.ads.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.obdaro.android.mln.ads.networks.nativo.NativoStreamAd;
import com.obdaro.android.mln.app.data.ads.NativeStreamAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.sydalor.sdk.NativoAdData;
import rx.Observable;

/**
 * A plain Application replaces the manifest's application class, so the app's own startup does not
 * run in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdMediatorTest {

    /**
     * Returns the same fixed Observable on each call; the counter counts requestAd calls, not
     * subscriptions.
     */
    private static AdRequest.Stream request(final Observable<NativeStreamAd> answer, final AtomicInteger calls) {
        return new AdRequest.Stream() {
            @Override
            public Observable<NativeStreamAd> requestAd(final Context context, final AdTargeting targeting) {
                calls.incrementAndGet();
                return answer;
            }
        };
    }

    @Test
    public void waterfallFallsThroughNoFillAndErrorsAndSkipsAFailedNetworkAfterwards() {
        // Only the identity of this ad matters, since the results are compared with assertSame.
        final NativeStreamAd ad = new NativoStreamAd(new NativoAdData());
        final AtomicInteger noFill = new AtomicInteger();
        final AtomicInteger failing = new AtomicInteger();
        final AtomicInteger filling = new AtomicInteger();
        final AdMediator<NativeStreamAd> mediator = new AdMediator<>(Arrays.<AdRequest<NativeStreamAd>>asList(
                request(Observable.<NativeStreamAd>empty(), noFill),
                request(Observable.<NativeStreamAd>error(new IllegalStateException("down")), failing),
                request(Observable.just(ad), filling)), AdTargeting.Companion.getFRONTPAGE(), false);
        final Context context = RuntimeEnvironment.getApplication();

        // single() throws unless the mediated Observable emits exactly one item.
        assertSame(ad, mediator.request(context).toBlocking().single());
        assertSame(ad, mediator.request(context).toBlocking().single());
        // Calls: noFill 1+1=2, failing 1+0=1, filling 1+1=2; the second request skips the network
        // that errored in the first.
        assertEquals(2, noFill.get());
        assertEquals(1, failing.get());
        assertEquals(2, filling.get());
    }
}
