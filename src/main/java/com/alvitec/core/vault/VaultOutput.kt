/*
 * The organize answer of the relay, as the model writes it: proposed item changes, merges of
 * items saved more than once, merges it withdraws, offered categories, switches the user asked
 * for, a summary and batches of deletes. Ids are the refs the model was shown; Proposal.patched
 * maps them back to items.
 */
package com.alvitec.core.vault

import com.alvitec.core.memory.OfferRef
import kotlinx.serialization.Serializable

/** One organize answer; lists it leaves out are empty, and [deletes] is null when not given. */
@Serializable
data class VaultOutput(
    val items: List<ItemProposal> = emptyList(),
    val merges: List<OutputMerge> = emptyList(),
    val unmerge: List<String> = emptyList(),
    val offers: List<OfferRef> = emptyList(),
    val switches: List<Switch> = emptyList(),
    val summary: String = "",
    val deletes: List<VaultDelete>? = null,
)

/** A merge as the model names it: its own [id], the item to [keep], those to [drop], and [why]. */
@Serializable
data class OutputMerge(
    val id: String,
    val keep: String,
    val drop: List<String> = emptyList(),
    val why: String = "",
)

/** The changes proposed for one item; a null field proposes nothing for it. */
@Serializable
data class ItemProposal(
    val id: String,
    val title: String? = null,
    val group: String? = null,
    val tags: List<String>? = null,
    val service: String? = null,
    val site: String? = null,
    val username: String? = null,
    val apps: List<String>? = null,
)

/** A merge kept in a proposal, under the model's [ref] for it. */
@Serializable
data class ProposedMerge(
    val ref: String,
    val keep: String,
    val drop: List<String>,
    val why: String,
) {
    /** The review key: every id sorted, so it is the same whichever is kept ("merge:a,b"). */
    val key: String get() = "merge:" + (listOf(keep) + drop).sorted().joinToString(",")
}

/** One batch of items proposed for deletion, with the category [why] it is shown under. */
@Serializable
data class VaultDelete(
    val ids: List<String>,
    val why: String = "",
)
