package com.alvitec.core.vault

/**
 * A named group after the moves: the keys of the moves into it, an optional state, and its items.
 */
data class AfterGroup(
    var name: String?,
    var moves: List<String>,
    var state: Boolean?,
    var items: List<AfterItem>,
)
