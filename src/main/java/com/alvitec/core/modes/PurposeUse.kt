/*
 * Mutable usage totals for an optional purpose or tag; every count starts at zero by default.
 */
package com.alvitec.core.modes

import com.alvitec.core.relay.Purpose

data class PurposeUse(
    var purpose: Purpose? = null,
    var tag: String? = null,
    var calls: Int = 0,
    var inputTokens: Long = 0,
    var cachedTokens: Long = 0,
    var outputTokens: Long = 0,
    var costUsd: Double = 0.0,
    var unknownCost: Int = 0,
)
