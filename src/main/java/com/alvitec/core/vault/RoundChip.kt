/*
 * One chip of the organize review's round bar.
 */
package com.alvitec.core.vault

/** A [round] with its [count] of proposals, still [pending] or already saved. */
data class RoundChip(
    val round: Round,
    val count: Int,
    val pending: Boolean,
)
