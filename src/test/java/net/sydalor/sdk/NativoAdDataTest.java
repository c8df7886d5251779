/*
 * Tests NativoAdData.parseAds on a reply with a sys block and two placements, one of them without
 * an ad, and on a reply with no placements.
 */
package net.sydalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativoAdDataTest {

    @Test
    public void parsesPlacementsAndViewabilityRules() {
        final List<NativoAdData> ads = NativoAdData.parseAds("{\"sys\":{\"visitorID\":\"v1\",\"viewableDelay\":1000,"
                + "\"viewableRatio\":50},\"placements\":[{\"placementID\":7,\"ad\":{\"adType\":2,\"adCampaignID\":3,"
                + "\"title\":\"T\",\"dateTime\":\"2020-01-02 03:04:05\",\"previewText\":\"P\",\"previewImage\":\"http://i/p.png?x=1\","
                + "\"articleUrl\":\"http://a/1\"}},{\"placementID\":8}]}");

        // Both placements give an entry, with the empty one marked as having no content; an empty
        // placements array gives null, not an empty list.
        assertEquals(2, ads.size());
        assertEquals(NativoAdData.NtvAdType.CLICKOUT, ads.get(0).adType);
        // The sys values 50 and 1000 appear in the first entry's visitorInfo.
        assertEquals(50, ads.get(0).visitorInfo.requiredVisiblePercent);
        assertEquals(1000L, ads.get(0).visitorInfo.requiredViewTimeMs);
        // The image URL's own query x=1 is dropped and replaced by mode=max and the requested
        // width.
        assertEquals("http://i/p.png?mode=max&width=100", ads.get(0).URLToPreviewImageWithWidth(100));
        assertTrue(ads.get(0).isAdContentAvailable);
        assertFalse(ads.get(1).isAdContentAvailable);
        assertNull(NativoAdData.parseAds("{\"placements\":[]}"));
    }
}
