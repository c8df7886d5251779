/*
 * Formats an epoch-millisecond timestamp as a short relative label, using string resources for the
 * wording and Joda-Time patterns for dates a day or more old.
 */
package com.obdaro.android.mln.app.ui.stream.util

import android.content.res.Resources
import com.obdaro.android.mln.R
import kotlin.jvm.JvmStatic
import org.joda.time.format.DateTimeFormat

object DateUtils {

    @JvmStatic
    fun formatElapsedTime(resources: Resources, dateEpoch: Long): String {
        val currentEpoch = System.currentTimeMillis()

        val secondsAgo = (currentEpoch - dateEpoch) / ONE_SECOND_IN_MS
        // Both counts are floored from now; for example, 90,000 seconds ago gives daysAgo 1 and
        // the "yesterday" pattern.
        val daysAgo = Math.floor(secondsAgo.toDouble() / ONE_DAY_IN_SECONDS).toInt()

        return when {
            // Zero is checked first, so a missing timestamp gives an empty string, not the future
            // label.
            dateEpoch == 0L -> ""
            // Negative timestamps, and any time at or after now, get the future label.
            dateEpoch < 1L || currentEpoch <= dateEpoch -> resources.getString(R.string.date_format_the_future)
            else -> when {
                daysAgo > 0 -> DateTimeFormat.forPattern(
                    when {
                        daysAgo == 1 -> "'${resources.getString(R.string.date_format_yesterday)}' h:mm a"
                        // From two to seven days the label shows the weekday and time; older dates
                        // use a numeric date.
                        daysAgo in 2..7 -> "EEE h:mm a"
                        else -> "MM/dd/yyyy"
                    }
                ).print(dateEpoch)
                // The ranges meet at 60 and the first match wins, so exactly 60 seconds still
                // reads as now.
                secondsAgo in 0..60 -> {
                    resources.getString(R.string.date_format_now)
                }
                secondsAgo in 60..3600 -> {
                    val minutes = Math.floor(secondsAgo.toDouble() / ONE_MINUTE_IN_SECONDS).toInt()
                    resources.getQuantityString(R.plurals.date_format_minutes_ago,
                        minutes,
                        minutes)
                }
                else -> {
                    // Covers 3,601 to 86,399 seconds; for example, 7,200 seconds gives 2 hours.
                    val hours = Math.floor(secondsAgo.toDouble() / ONE_HOUR_IN_SECONDS).toInt()
                    resources.getQuantityString(R.plurals.date_format_hours_ago,
                        hours,
                        hours)
                }
            }
        }
    }

    private const val ONE_SECOND_IN_MS = 1000
    private const val ONE_MINUTE_IN_SECONDS = 60
    private const val ONE_HOUR_IN_SECONDS = 3600
    private const val ONE_DAY_IN_SECONDS = 86400

}
