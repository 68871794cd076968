package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/**
 * Custom field entry with an integer field type.
 * `linkedId` is optional and stays null unless set.
 */
@Serializable
data class BwField(
    var name: String? = null,
    var value: String? = null,
    var type: Int? = null,
    var linkedId: Int? = null,
)
