/*
 * Being sealed, a when over a read result must handle the item list and all four failure outcomes,
 * or add an else branch.
 */
package com.alvitec.core.vault

/** What came out of a vault read. */
sealed interface BitwardenRead {
    /**
     * Successful read, carrying the parsed credentials in a mutable list.
     */
    data class Items(val drafts: ArrayList<Draft>) : BitwardenRead
    /** The contents need the vault password. */
    data object NeedsPassword : BitwardenRead
    /** The given password could not open the contents. */
    data object WrongPassword : BitwardenRead
    /** Not a vault layout that can be read. */
    data object Unsupported : BitwardenRead

    /** The file could not be made sense of. */
    data object Unreadable : BitwardenRead
}
