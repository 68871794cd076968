/*
 * Mutable pairing of a reason with a list of strings, where copy() shares the same ArrayList.
 */
package com.alvitec.core.vault

data class DeleteGroup(
    var why: String,
    var items: ArrayList<String>,
)
