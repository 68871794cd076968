package com.alvitec.core.vault

/**
 * A named group of wishes: the moves it makes, an optional state, and its items.
 */
data class AfterGroup(
    var name: String?,
    var moves: ArrayList<Wish>,
    var state: Boolean?,
    var items: List<Wish>,
)
