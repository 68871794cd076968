/*
 * Serializable usage totals for one feature: calls, input, cached and output tokens, and cost.
 */
package com.alvitec.core.modes

import kotlinx.serialization.Serializable

@Serializable
data class FeatureUse(
    var feature: String,
    var calls: Int,
    var inputTokens: Long,
    var cachedTokens: Long,
    var outputTokens: Long,
    var costUsd: Double,
    var unknownCost: Int = 0,
)
