/*
 * Holds one immutable, serializable snapshot of work state: an optional proposal, conversation and
 * round, the current choices, and loosely typed maps and a set; changes are made by copying it.
 */
package com.alvitec.core.trails

import com.alvitec.core.agents.Conversation
import com.alvitec.core.vault.Choices
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.Round
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so OrganizeWork() is the empty state; the Any-typed refs, done and
 * apps values serialize only through a contextual serializer the serializers module provides.
 */
@Serializable
data class OrganizeWork(
    val proposal: Proposal? = null,
    val choices: Choices = Choices(),
    val conversation: Conversation? = null,
    val refs: Map<String, @Contextual Any> = emptyMap(),
    val ended: String? = null,
    val words: String? = null,
    val whole: Boolean = true,
    val done: Set<@Contextual Any> = emptySet(),
    val round: Round? = null,
    val you: String? = null,
    val apps: Map<String, @Contextual Any> = emptyMap(),
)
