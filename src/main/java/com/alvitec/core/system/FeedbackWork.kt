package com.alvitec.core.system

import kotlinx.serialization.Serializable

/**
 * A feedback draft's text, place and start time, with its optional [talk]
 * and [attached] value.
 */
@Serializable
internal data class FeedbackWork(
    val text: String,
    val place: String,
    val started: Long,
    val talk: FeedbackTalk? = null,
    val attached: Long? = null,
)
