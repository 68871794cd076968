package com.alvitec.core.translate

import kotlinx.serialization.Serializable

/** One translated segment from the model's reply: the segment's [id] and its
 * [text] in the target language. Both keys are required. */
@Serializable
internal data class Translated(val id: Int, val text: String)
