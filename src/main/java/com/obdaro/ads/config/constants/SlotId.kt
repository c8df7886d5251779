/*
 * Names the kinds of ad slot a context definition can fill.
 */
package com.obdaro.ads.config.constants

enum class SlotId {
    NATIVE,

    BANNER,

    LEADER_BOARD,

    RECTANGLE,

    VIDEOPLAY
}
