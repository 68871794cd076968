/*
 * A feedback note's conversation with the relay: the data it started from, the blobs of the turns
 * so far, and the note's text as the relay last knew it.
 */
package com.alvitec.core.system

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The talk's starting [data], its turn [history] and the text it last [known]. */
@Serializable
data class FeedbackTalk(
    val data: JsonElement,
    val history: List<String>,
    val known: String,
)
