/*
 * Where a fill gets an item's secrets: the vault itself, unlocking when needed, or the secrets an
 * open request was handed. The filler asks only for the items it is about to write.
 */
package com.alvitec.core.vault

/** Opens the secrets of one item for a fill. */
fun interface SecretSource {
    /** The secrets of item [id], or null when they can't be had now. */
    suspend fun secrets(id: String): Secrets?
}
