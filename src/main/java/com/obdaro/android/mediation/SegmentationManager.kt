/*
 * Builds, on first access, a fixed list of keyed segments picked by two construction flags, NcAb
 * before Adomik. Each segment keeps a fixed key; NcAb's value is set once from a stable id, while
 * Adomik's value is rerolled at random on every read.
 */
package com.obdaro.android.mediation

import com.obdaro.android.mln.application.MobileLocalNews
import com.google.common.collect.ImmutableList

class SegmentationManager(
    enableNcAbSegment: Boolean,
    enableAdomik: Boolean
) {

    val segments: List<Segment> by lazy {
        val segmentList = ArrayList<Segment>()
        if (enableNcAbSegment) segmentList.add(Segment.NcAb(MobileLocalNews.getStableSegmentId()))
        if (enableAdomik) segmentList.add(Segment.Adomik())
        ImmutableList.copyOf(segmentList)
    }

    sealed class Segment(val key: String) {

        /**
         * Exhaustive over the sealed subclasses, so each new subclass needs a branch here.
         */
        val value: String get() = when (this) {
            is NcAb -> segment
            is Adomik -> segment
        }

        class NcAb(stableId: Int): Segment("nc_ab_seg") {

            companion object {
                private const val NC_AB_SEG_NONE = "seg_none"
                private const val NC_AB_SEG = "seg0"
            }

            // Ids outside 0..9 fall into no segment.
            val segment: String by lazy {
                when (stableId) {
                    // Example: id 3 gives seg03; id 10 or -1 gives seg_none.
                    !in 0..9 -> NC_AB_SEG_NONE
                    else -> "$NC_AB_SEG$stableId"
                }
            }
        }

        class Adomik : Segment("ad_group") {

            companion object {
                private const val ADOMIK_EX = "ad_ex"
                private const val ADOMIK_BC = "ad_bc"
                private const val ADOMIK_OPT = "ad_opt"
            }

            val segment: String get() = computeSegmentName(Math.random())

            // Maps a roll in [0, 1) to a numbered experiment bucket, the baseline or the optimized group.
            internal fun computeSegmentName(roll: Double): String {
                return when {
                    // Example: roll 0.057 gives ad_ex5; rolls below 0.09 give ad_ex0 through
                    // ad_ex8.
                    roll < 0.09 -> "$ADOMIK_EX${Math.floor(roll * 100).toInt()}"
                    // Rolls in [0.09, 0.1) form the 1% baseline.
                    roll < 0.1 -> ADOMIK_BC
                    else -> ADOMIK_OPT
                }
            }

        }
    }

}
