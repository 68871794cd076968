/*
 * Holds text, a seconds value and decode time in milliseconds.
 */
package com.alvitec.core.voice

data class Heard(
    val text: String,
    val seconds: Double,
    /** Time spent decoding, in milliseconds. */
    val decodeMs: Long,
)
