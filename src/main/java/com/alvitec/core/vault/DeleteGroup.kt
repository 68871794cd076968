/*
 * Mutable pairing of a reason with its delete rows, where copy() shares the same list.
 */
package com.alvitec.core.vault

data class DeleteGroup(
    var why: String,
    var items: List<DeleteRow>,
)
