/*
 * Vault nests Sealed, a mutable record of an item's sealed payload, sealed key and tags, every
 * field starting null.
 */
package com.alvitec.core.vault

class Vault {
    class Sealed {
        @JvmField var draft: Draft? = null
        @JvmField var id: String? = null
        @JvmField var passwordTag: String? = null
        @JvmField var payload: ByteArray? = null
        @JvmField var sealedKey: ByteArray? = null
        @JvmField var totpTag: String? = null
    }
}
