/*
 * Thrown when the vault key needs the user to unlock first.
 */
package com.alvitec.core.vault

/** The vault key can't be used until the user unlocks. */
class VaultLocked(message: String) : Exception(message)
