/*
 * The account as the backend reports it for this month: what was spent, the monthly allowance and
 * the usage per feature, and the UTC day that spend projections count in.
 */
package com.alvitec.core.modes

import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/** This month's spend of the signed-in device, in US dollars, with its per-feature usage. */
@Serializable
data class Me(
    val spentUsd: Double,
    val monthlyUsd: Double,
    val features: List<FeatureUse> = emptyList(),
)

/** A calendar day in UTC, the zone the month's spend is counted in. */
data class UtcDate(val year: Int, val month: Int, val day: Int) {
    /** The length of this day's month: 29 for February 2028. */
    val daysInMonth: Int get() = YearMonth.of(year, month).lengthOfMonth()

    companion object {
        /** The UTC day that [now] falls on. */
        @OptIn(ExperimentalTime::class)
        fun of(now: Instant): UtcDate {
            val date = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds()).atZone(ZoneOffset.UTC).toLocalDate()
            return UtcDate(date.year, date.monthValue, date.dayOfMonth)
        }
    }
}
