/*
 * What a generated password is made of: its length and whether digits and symbols join the
 * letters. JavaCrypto.password draws one under these rules.
 */
package com.alvitec.core.vault

/** The generator's options; the defaults give 20 characters with digits and symbols. */
data class PasswordRules(
    val length: Int = 20,
    val digits: Boolean = true,
    val symbols: Boolean = true,
)
