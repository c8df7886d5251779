/*
 * Pairs the screen type to open with the MlnUri of the content to show there; both are fixed at
 * construction and nothing checks them for null.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.uri.MlnUri;

/**
 * The screen an article opens and the content it shows there.
 */
public class ClickAction {

    public enum ScreenType {
        ARTICLE_VIEWER,
        SUBCATEGORY_VIEWER,
        IMAGE_GALLERY,
        IMAGE_VIEWER,
        VIDEO_GALLERY,
        VIDEO_VIEWER
    }

    private final ScreenType screenType;
    private final MlnUri contentUri;

    public ClickAction(final ScreenType screenType, final MlnUri contentUri) {
        this.screenType = screenType;
        this.contentUri = contentUri;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    public MlnUri getContentUri() {
        return contentUri;
    }
}
