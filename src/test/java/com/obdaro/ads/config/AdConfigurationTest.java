/*
 * Checks AdConfiguration in two ways. First it loads the configuration from the StandInServer
 * through an OkHttp client and reads a banner slot, a network type and native spacing from it.
 * Then it parses inline JSON to show that networks of an unknown type are dropped from a slot's
 * order. The same JSON shows that an undefined slot yields an empty order, and that undefined
 * native settings fall back to their defaults.
 */
package com.obdaro.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.mlndata.network.HostRedirectInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.StringReader;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import standin.StandInServer;

public class AdConfigurationTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsFromStandInAndDrivesSlotNetworks() {
        // The client carries HostRedirectInterceptor. create receives it together with the host
        // name and the app id "2924".
        final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostRedirectInterceptor()).build();
        // toBlocking().first() waits on the Observable that create returns and takes its first
        // configuration.
        final AdConfiguration config = AdConfiguration.create(client, "ads-config.provider.example", "2924")
                .toBlocking().first();

        final SlotConfiguration banner = config.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.BANNER);
        assertEquals("mln", banner.getNetworkOrder().get(0).getId());
        assertEquals(30, ((SlotSettings.BannerSlotSettings) banner.getSettings()).getRotationDelay());
        assertTrue(config.getAdNetworks().get("dfp") instanceof AdNetworkConfig.DfpConfig);
        assertEquals(5, config.getNativeSettings(ContextId.CATEGORY).getMinimumSpacing());
    }

    @Test
    public void unknownNetworksAndUndefinedSlotsAskNoNetwork() {
        // Network "x" has type "unknown" and comes first in the networkOrder, yet the slot below
        // keeps only "fb".
        final AdConfiguration config = AdConfiguration.parse(new StringReader("{\"networks\":["
                + "{\"id\":\"fb\",\"type\":\"facebook\",\"config\":{\"placement\":\"p1\"}},"
                + "{\"id\":\"x\",\"type\":\"unknown\"}],"
                + "\"slots\":{\"category\":{\"native\":{\"networkOrder\":[\"x\",\"fb\"],\"targeting\":{\"k\":\"v\"}}}}}"));

        final SlotConfiguration slot = config.getSlotConfiguration(ContextId.CATEGORY, SlotId.NATIVE);
        assertEquals(1, slot.getNetworkOrder().size());
        assertEquals("fb", slot.getNetworkOrder().get(0).getId());
        assertEquals("v", slot.getTargeting().get("k"));
        // article has no slots in this JSON. Asking for its banner gives a configuration with an
        // empty network order rather than failing.
        assertTrue(config.getSlotConfiguration(ContextId.ARTICLE, SlotId.BANNER).getNetworkOrder().isEmpty());
        // front_page defines no native slot, so its first placement falls back to the default
        // constant.
        assertEquals(SlotSettings.NativeSlotSettings.DEFAULT_FIRST_PLACEMENT,
                config.getNativeSettings(ContextId.FRONT_PAGE).getFirstPlacement());
    }
}
