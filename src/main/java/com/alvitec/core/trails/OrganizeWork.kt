/*
 * Holds one immutable, serializable snapshot of work state: an optional proposal, conversation and
 * round, the current choices, and loosely typed maps and a set; changes are made by copying it.
 */
package com.alvitec.core.trails

import com.alvitec.core.agents.Conversation
import com.alvitec.core.vault.Choices
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.Round
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so OrganizeWork() is the empty state. [refs] maps the model's item
 * refs to item ids, [done] holds the rounds applied, and [apps] maps packages to their names.
 */
@Serializable
data class OrganizeWork(
    val proposal: Proposal? = null,
    val choices: Choices = Choices(),
    val conversation: Conversation? = null,
    val refs: Map<String, String> = emptyMap(),
    val ended: String? = null,
    val words: String? = null,
    val whole: Boolean = true,
    val done: Set<Round> = emptySet(),
    val round: Round? = null,
    val you: String? = null,
    val apps: Map<String, String> = emptyMap(),
)
