package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** Folder reference with an optional id and name. */
@Serializable
data class BwFolder(
    var id: String? = null,
    var name: String? = null,
)
