/*
 * Names the screen contexts under which ad slot definitions are indexed.
 */
package com.obdaro.ads.config.constants

enum class ContextId {
    APP_OPEN,
    FRONT_PAGE,
    CATEGORY,
    ARTICLE,
    MEDIA
}
