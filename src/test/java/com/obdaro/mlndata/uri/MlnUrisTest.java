/*
 * Tests parsing and printing of mln URIs: a navigation URI, a jump URI, a media URI with an
 * article added, and text that tryParseUri must reject.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.SubcategoryType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MlnUrisTest {

    @Test
    public void navUriNamesItsLevelsAndSurvivesItsStringForm() {
        final MlnUri uri = MlnUris.tryParseUri("mln://2924/category/20/subcategory/201").get();

        assertTrue(uri.getSubcategoryFilter() != null);
        assertNull(uri.getArticleFilter());
        // Built from ids, the URI prints with host app and with the slash in a/1 as %2F; parsing
        // and printing it again must give the same text.
        assertEquals("mln://app/category/20/subcategory/201/article/a%2F1",
                MlnNavUri.parseUri(new MlnNavUri("20", "201", "a/1").asStringUrl()).asStringUrl());
    }

    @Test
    public void jumpUriParsesToItsType() {
        final String text = new MlnJumpUri(SubcategoryType.PUSH).asStringUrl();

        final MlnUri uri = MlnUris.tryParseUri(text).get();
        assertNull(uri.getCategoryFilter());
        assertEquals(text, uri.asStringUrl());
    }

    @Test
    public void articleAddedToAMediaUriKeepsBoth() {
        final MlnUri media = MlnUris.tryParseUri("mln://2924/category/20?media=https%3A%2F%2Fv.example%2Fa.mp4").get();

        // withArticle rebuilds the URI; the media URL, percent-encoded in the query, must survive
        // and come back decoded.
        final MlnUri uri = MlnUris.tryParseUri(MlnWrappedUri.from(media).withArticle("a1").build().asStringUrl()).get();
        assertTrue(uri.getArticleFilter() != null);
        assertEquals("https://v.example/a.mp4", ((MediaFilter.UrlFilter) uri.getMediaFilter()).getUrl());
    }

    @Test
    public void textThatIsNoAppUriIsAbsent() {
        assertFalse(MlnUris.tryParseUri("https://www.station.example/story/t1").isPresent());
        // A category segment with no id is rejected, as is an https URL.
        assertFalse(MlnUris.tryParseUri("mln://2924/category").isPresent());
    }
}
