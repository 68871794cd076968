/*
 * A quick-launch offer as the memory pass sends it to the relay and reads it back.
 */
package com.alvitec.core.memory

import com.alvitec.core.request.Action
import kotlinx.serialization.Serializable

/** One offer on the wire; [id] is "o" and the stored id, or null for a new offer. */
@Serializable
data class OfferRef(
    val id: String?,
    val title: String,
    val icon: String,
    val action: Action,
    val aliases: List<String>,
)
