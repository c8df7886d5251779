/*
 * Tests FailSafePaywall over a PianoVxService, with a MeterPolicy of 2 and a SharedPreferences
 * file as the meter. The first two new items pass by meter, a repeated item passes by history, and
 * a third new item is denied. A sign-in through the service's redirect handling gives no access,
 * so the meter still decides. Access comes only from a User the test writes to userFile, and it
 * ends once that login is older than loginValidDurationDays.
 */
package com.obdaro.paywall.support.vx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallResponse.Result;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.time.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaywallTest {
    private StandInServer server;
    private PianoVxService service;
    private FailSafePaywall paywall;
    private SharedPreferences meter;
    private File userFile;

    /** Access is granted by the test alone: it writes the signed-in user where the service keeps it. */
    private void grant(final User user) throws Exception {
        // Files.write fails if the paywall folder is missing, so the folder is created first.
        userFile.getParentFile().mkdirs();
        java.nio.file.Files.write(userFile.toPath(),
                com.obdaro.paywall.internal.Utils.gson().toJson(user, User.class).getBytes("UTF-8"));
    }

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        final Context context = RuntimeEnvironment.getApplication();
        // A loginValidDurationDays of 100 is the limit that the last test passes with a login 101
        // days old.
        final ConfigData data = ConfigData.newBuilder().loginValidDurationDays(100).host("piano.provider.example")
                .clientId("kstn-app").resourceId("kstn-premium").clientSecret("kstn-secret").build();
        final OkHttpClient network = new OkHttpClient.Builder()
                .addInterceptor(new com.obdaro.mlndata.network.HostRedirectInterceptor()).build();
        userFile = new File(context.getFilesDir(), "paywall/user.json");
        service = new PianoVxService(data, userFile, new Clock(), network);
        // Each test expects this meter to be empty at its start.
        meter = context.getSharedPreferences("paywall-test", Context.MODE_PRIVATE);
        paywall = new FailSafePaywall(PianoVxConfig.newBuilder().data(data).policy(new MeterPolicy(2)).build(), service, meter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void meterCountsNewItemsAndDeniesPastItsLimit() {
        assertEquals(Result.ALLOWED_BY_METER, paywall.requestItemAccess("a").getRequestResult());
        assertEquals(Result.ALLOWED_BY_METER, paywall.requestItemAccess("b").getRequestResult());
        // a was already counted, so the repeat passes by history and the count stays at 2.
        assertEquals(Result.ALLOWED_BY_HISTORY, paywall.requestItemAccess("a").getRequestResult());
        // c is the third new item, over the limit of 2, so it is denied and not counted.
        assertEquals(Result.DENIED_BY_METER, paywall.requestItemAccess("c").getRequestResult());
        assertEquals(2, paywall.getStatus().getMeterStatus().getCount());
        assertFalse(paywall.getStatus().isUserAuthorized());
    }

    @Test
    public void signInAgainstTheServiceGetsNoAccessAndTheMeterStays() {
        paywall.requestItemAccess("a");
        paywall.requestItemAccess("b");
        final PaywallAuthorization auth =
                service.processResponseForAuthorization("https://www.redirect.example/?code=reader-code");
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, auth.getStatus());
        // Even after triggerFailThroughMode, a third new item is still denied.
        paywall.triggerFailThroughMode();
        assertEquals(Result.DENIED_BY_METER, paywall.requestItemAccess("c").getRequestResult());
    }

    @Test
    public void anAuthorizedSubscriberPassesUntilTheLoginExpires() throws Exception {
        final User user = User.newBuilder().authToken("granted-by-test").build();
        user.setAuthData(AuthData.createAuthAt(System.currentTimeMillis()));
        grant(user);
        // Writing the viewed items straight into preferences puts the meter at its limit, so c can
        // pass only by authorization.
        meter.edit().putStringSet("paywall_viewed_items", new java.util.HashSet<>(java.util.Arrays.asList("a", "b"))).apply();
        assertTrue(paywall.getStatus().isUserAuthorized());
        assertEquals(Result.ALLOWED_BY_AUTHORIZATION, paywall.requestItemAccess("c").getRequestResult());

        // This is 101 days back: 101 * 24 * 3600 * 1000 = 8,726,400,000 ms, past int range, hence
        // the long literal. It is one day beyond the 100-day limit.
        user.setAuthData(AuthData.createAuthAt(System.currentTimeMillis() - 101L * 24 * 3600 * 1000));
        grant(user);
        assertEquals(Result.DENIED_BY_METER, paywall.requestItemAccess("c").getRequestResult());
    }
}
