/*
 * Serializable record of an optional screen, field, earlier text and thought.
 */
package com.alvitec.core.voice

import kotlinx.serialization.Serializable

@Serializable data class HearData(
    val screen: String?,
    val field: String,
    val earlier: String?,
    val thought: String,
)
