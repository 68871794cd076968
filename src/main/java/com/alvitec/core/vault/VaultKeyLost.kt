/*
 * Thrown when the vault key is gone, revoked or can't open what it sealed, as after the screen
 * lock was removed. What it sealed can only come back from an export.
 */
package com.alvitec.core.vault

/** The vault key is missing or no longer opens the saved secrets. */
class VaultKeyLost : Exception("The vault key is lost")
