package com.alvitec.core.vault

import org.junit.Assert.assertEquals
import org.junit.Test

class ProposalTest {
    private fun meta(id: String, title: String, tags: List<String> = emptyList()) = ItemMeta(
        id, Kind.Login, title, "", "", null, tags, emptyList(), null, emptyList(), emptySet(), null,
        0, 0, 0, null, null, null, null, emptySet(),
    )

    private val metas = linkedMapOf("a" to meta("a", "Mail", listOf("b", "c")), "x" to meta("x", "Mail"), "y" to meta("y", "Shop"))
    // The model saw refs r1, r2 and r3 for items a, x and y; r9 names no item.
    private val refs = mapOf("r1" to "a", "r2" to "x", "r3" to "y")

    @Test
    fun outputsFoldIntoEditsAndTurnedOffKeysDropThem() {
        val first = Proposal().patched(
            VaultOutput(
                items = listOf(ItemProposal("r1", title = " Mail ", tags = listOf("a", " b", "b"), group = "Work"), ItemProposal("r9", title = "Lost")),
                merges = listOf(OutputMerge("m1", "r1", listOf("r2", "r9")), OutputMerge("m2", "r3", listOf("r3"))),
            ),
            refs::get, emptySet(),
        )
        // A later output changes the group but can't unset the tags; a merge sharing x replaces m1.
        val second = first.patched(
            VaultOutput(items = listOf(ItemProposal("r1", group = "Home")), merges = listOf(OutputMerge("m3", "r2", listOf("r3")))),
            refs::get, emptySet(),
        )
        assertEquals(listOf("merge:x,y"), second.merges.map { it.key })
        assertEquals(
            listOf(Edit("a", EditKind.Group, "Home"), Edit("a", EditKind.Tag, "a"), Edit("a", EditKind.Untag, "c")),
            second.edits(metas),
        )
        val kept = second.without(setOf("tag:a:a", "untag:a:c", "merge:x,y"), metas)
        assertEquals(listOf(Edit("a", EditKind.Group, "Home")), kept.edits(metas))
        assertEquals(emptyList<ProposedMerge>(), kept.merges)
    }
}
