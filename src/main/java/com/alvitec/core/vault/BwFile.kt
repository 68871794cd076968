/*
 * Serializable model of a vault file: encryption flags, key-derivation settings, a validation
 * string, a data string, and optional folders and items.
 */
package com.alvitec.core.vault

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding tolerates missing keys; encKeyValidation uses a
 * different serialized name.
 */
@Serializable
data class BwFile(
    var encrypted: Boolean? = null,
    var passwordProtected: Boolean? = null,
    var salt: String? = null,
    var kdfType: Int? = null,
    var kdfIterations: Int? = null,
    var kdfMemory: Int? = null,
    var kdfParallelism: Int? = null,
    @SerialName("encKeyValidation_DO_NOT_EDIT")
    var encKeyValidation: String? = null,
    var data: String? = null,
    var folders: List<BwFolder>? = null,
    var items: List<BwItem>? = null,
)
