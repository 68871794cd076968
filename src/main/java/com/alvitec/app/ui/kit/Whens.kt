/*
 * Turns an epoch-millisecond timestamp into a short label by comparing its calendar day with the
 * current day in the device's time zone. The formatters use fixed locales, so the text does not
 * follow the device language.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a timestamp as a short label.
 *
 * Rules (resolved against the system time zone):
 *   - Same day         → "HH:mm", or "h:mm a" when [twelveHour] is set
 *   - Within last week → "Tue", "Fri" (three-letter weekday)
 *   - Same year        → "12 May"
 *   - Older            → "12 May 2025"
 */
object Whens {

    val h24: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
    /**
     * The 12-hour formatter uses a US locale, so the AM/PM marker is fixed.
     */
    val h12: DateTimeFormatter =
        DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    val weekday: DateTimeFormatter =
        DateTimeFormatter.ofPattern("EEE", Locale.UK)
    val day: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM", Locale.UK)
    val dayYear: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)

    /**
     * Whether same-day labels use the 12-hour clock. Held as snapshot state so readers
     * recompose when it changes.
     */
    var twelveHour by mutableStateOf(false)

    fun label(epochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val then = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
        val now = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault())
        val thenDate = then.toLocalDate()
        val today = now.toLocalDate()
        return when {
            thenDate == today -> (if (twelveHour) h12 else h24).format(then)
            // Only the five days before today match. If today is a Wednesday, Friday through
            // Tuesday show a weekday, while the Thursday before falls through to the date form. A
            // day after today fails this test.
            thenDate.isAfter(today.minusDays(6)) && !thenDate.isAfter(today) ->
                weekday.format(then)
            thenDate.year == today.year -> day.format(then)
            else -> dayYear.format(then)
        }
    }
}
