/*
 * The kinds of secret an item can hold. The set of them is kept beside an item as a
 * comma-separated list of names, so lists and fill offers know what an item has without opening
 * its secrets.
 */
package com.alvitec.core.vault

/** One kind of secret an item holds. */
enum class Holds {
    Password,
    Totp,
    Passkey,
    RecoveryCodes,
    Notes,
    Hidden;

    /** The name the stored list uses; BwCrypto.joined writes the same names. */
    val key: String get() = name
}
