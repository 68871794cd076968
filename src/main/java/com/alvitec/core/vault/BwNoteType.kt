/*
 * Serializable holder of one nullable integer type that decodes as null when absent.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

@Serializable
data class BwNoteType(
    var type: Int? = null,
)
