/*
 * Feeds JSON strings through MlnAdAdParser.readResponse and checks the parsed MlnAdResponse: a
 * filled feed response with one text ad, and a response marked filled whose ad array is empty.
 */
package com.obdaro.android.mln.ads.adagogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MlnAdAdParserTest {

    /**
     * Wraps the UTF-8 bytes in a stream because readResponse reads from an InputStream.
     */
    private static MlnAdResponse read(final String json) throws Exception {
        return MlnAdAdParser.readResponse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void filledResponseYieldsAdsForTheRequestedType() throws Exception {
        // category_id appears only under request_parameters, yet the ad is expected to report it
        // from getCatId.
        final MlnAdResponse response = read("{\"rc\":\"filled\",\"request_parameters\":{\"type\":\"feed\","
                + "\"category_id\":\"10\",\"subcategory_id\":\"11\",\"mln_app_id\":\"2924\"},\"ad\":[{\"id\":\"9002\","
                + "\"type\":\"feed\",\"ad_type_id\":\"2\",\"company\":\"C\",\"click_action_url\":\"https://c.example/\","
                + "\"text\":{\"title\":\"Low rates\",\"content\":\"Loans\",\"image\":\"http://i/a.png\"}}]}");

        assertTrue(response.wasFilled());
        assertEquals(MlnAdType.FEED, response.getRequestedType());
        // get(0) assumes the single ad in the array was kept.
        final MlnAd ad = response.getAds().get(0);
        assertEquals("10", ad.getCatId());
        assertEquals("Low rates", ((TextAdCreative) ad.getCreative()).getTitle());
    }

    @Test
    public void filledResponseWithoutAdsIsAnError() throws Exception {
        // rc says filled, but the ad array has no entries.
        final MlnAdResponse response = read("{\"rc\":\"filled\",\"request_parameters\":{\"type\":\"retina_banner\"},\"ad\":[]}");

        // The empty ad list overrides the filled code, so wasFilled is false and the code reads as
        // ERROR.
        assertFalse(response.wasFilled());
        assertEquals(MlnAdResponse.ResponseCode.ERROR, response.getResponseCode());
    }
}
