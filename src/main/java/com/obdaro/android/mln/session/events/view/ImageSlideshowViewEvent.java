/*
 * Records the image slideshow screen for an article. It gives Google Analytics a screen name built
 * from category and subcategory, gives Adobe a state named after the article title plus section
 * data added to the shared context, and offers an admin screen name showing the subcategory type.
 * The navigation context uses only the fixed title.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ImageSlideshowViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private final static String TITLE = "Image Viewer Screen";

    private final static String PHOTO_FMT = "%s:Photos";

    private String articleTitle;

    private String subcategoryName;

    private String categoryName;

    private SubcategoryType type;


    public ImageSlideshowViewEvent(long timestamp, String categoryName, String subcategoryName, SubcategoryType type ,String articleTitle) {
        super(timestamp, TITLE);
        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        // Example: the article title "Storm Damage" gives the state "Storm Damage:Photos".
        return String.format(PHOTO_FMT, articleTitle);
    }

    @Override
    public String getScreenName() {
        // Example: category "News" and subcategory "Local" give "News - Local - Image Viewer
        // Screen".
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> baseContextData) {
        // ImmutableMap.Builder rejects null values and throws on build if baseContextData already
        // holds any of the three keys added here, so both names must be non-null.
        return ImmutableMap.<String, Object>builder()
                .putAll(baseContextData)
                .put("gnt.ssts.Subsection", subcategoryName)
                .put("gnt.ssts.Section", categoryName)
                .put("gnt.ContentType", "Article Gallery")
                .build();

    }

    @Override
    public String getNaviagtionContextString() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(TITLE + " (" + SubcategoryType.getDisplayableName(type) +")");
    }
}
