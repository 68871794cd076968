/*
 * Sorts a proposal into the review's rounds against the vault's items and the current choices:
 * the merges planned, the items to delete by category, the edits of each round, what is checked,
 * and the counts and verbs the review's bar and the pane's row show.
 */
package com.alvitec.core.vault

/**
 * The rounds of [proposal]. A key is checked unless it is in [choices]'s off set; items that a
 * checked merge drops or a checked delete removes are [gone], and their edits are left out.
 */
class Rounds(proposal: Proposal, val choices: Choices, metas: List<ItemMeta>) {

    /** The vault's items by id. */
    val byId: Map<String, ItemMeta> = metas.associateBy { it.id }

    /** The merges whose kept item still exists, planned. */
    val plans: List<MergePlan> = proposal.merges.mapNotNull { MergePlan.of(it, choices, byId) }

    /** Each delete category with the items it names that still exist. */
    val deletes: List<Pair<String, List<ItemMeta>>> = proposal.deletes
        .map { batch -> batch.why to batch.ids.mapNotNull { byId[it] } }
        .filter { it.second.isNotEmpty() }

    /** The ids of checked deletes. */
    val deleting: Set<String> = deletes.flatMap { it.second }.map { it.id }.filter { on("delete:$it") }.toSet()

    /** The ids leaving the vault: checked deletes and the copies of checked, decided merges. */
    val gone: Set<String> = deleting + plans.filter { on(it.merge.key) && !it.needsChoice }.flatMap { it.merge.drop }

    /** Every edit of the proposal on an item that stays. */
    val edits: List<Edit> = proposal.edits(byId).filter { it.item !in gone }

    /** Whether [key] is checked. */
    fun on(key: String): Boolean = key !in choices.off

    /** The edits [round] shows. */
    fun edits(round: Round): List<Edit> = edits.filter { it.kind in KINDS[round].orEmpty() }

    /** How many things [round] proposes. */
    fun count(round: Round): Int = when (round) {
        Round.You -> 0
        Round.Duplicates -> plans.size
        Round.Delete -> deletes.sumOf { it.second.size }
        else -> edits(round).size
    }

    /**
     * What acting on [round] does with the checked entries, e.g. "Merge 2 duplicates", or "Merged
     * 2 duplicates" once [done]; null when nothing is checked.
     */
    fun verb(round: Round, done: Boolean): String? {
        val n = when (round) {
            Round.You -> 0
            Round.Duplicates -> plans.count { on(it.merge.key) && !it.needsChoice }
            Round.Delete -> deleting.size
            else -> edits(round).count { on(it.key) }
        }
        if (n == 0) return null
        return when (round) {
            Round.You -> null
            Round.Duplicates -> (if (done) "Merged " else "Merge ") + plural(n, "duplicate")
            Round.Delete -> (if (done) "Deleted " else "Delete ") + plural(n, "item")
            Round.Sites -> (if (done) "Updated " else "Update ") + plural(n, "login")
            Round.Names -> (if (done) "Renamed " else "Rename ") + plural(n, "item")
            Round.Groups -> (if (done) "Made " else "Make ") + plural(n, "change")
        }
    }

    companion object {
        /** The kinds of edit each round shows. */
        val KINDS: Map<Round, Set<EditKind>> = mapOf(
            Round.Sites to setOf(EditKind.Service, EditKind.Site, EditKind.Username, EditKind.App),
            Round.Names to setOf(EditKind.Name),
            Round.Groups to setOf(EditKind.Group, EditKind.Tag, EditKind.Untag),
        )
    }
}
