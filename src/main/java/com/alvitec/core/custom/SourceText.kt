/*
 * A text the model is given to read: where it came from, its title, the text itself and any notes
 * beside it.
 */
package com.alvitec.core.custom

import kotlinx.serialization.Serializable

/** One source's [url] (empty when it has none), [title], [text] and [notes], as the relay sends it. */
@Serializable
data class SourceText(
    val url: String,
    val title: String,
    val text: String,
    val notes: List<String>,
)
