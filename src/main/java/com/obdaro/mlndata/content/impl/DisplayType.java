package com.obdaro.mlndata.content.impl;

/**
 * How an article is shown in a stream; the feed names it in lower case.
 */
public enum DisplayType {
    ARTICLE,
    ARTICLE_CONDENSED,
    IMAGE_GALLERY_1UP,
    IMAGE_GALLERY_2UP,
    IMAGE_GALLERY_3UP,
    IMAGE_GALLERY_4UP,
    IMAGE_GALLERY_5UP,
    IMAGE_GALLERY_SCROLLER;

    public boolean isGallery() {
        return name().startsWith("IMAGE_GALLERY");
    }
}
