/*
 * The organize pass's input to the relay: the vault's items each with the ref the model names it
 * by, what the user told the run before, the current request and the installed apps.
 */
package com.alvitec.core.vault

import kotlinx.serialization.Serializable

/** The data of an organize conversation; [items] pairs each item with its ref, e.g. "i1". */
@Serializable
class VaultData {
    var items: List<Pair<ItemMeta, String>> = emptyList()
    var told: List<String> = emptyList()
    var request: String? = null
    var apps: List<VaultApp> = emptyList()
}
