/*
 * Holds a reviewable set of vault changes and keeps it current as model outputs arrive. Each
 * output goes through patched, which maps its ids, merges its fields over earlier ones and
 * replaces overlapping merges. without drops the entries whose keys the user turned off, and edits
 * compares what is left with current item metadata to get concrete Edit values. Each method builds
 * a new Proposal and never changes the receiver.
 */
package com.alvitec.core.vault

import com.alvitec.core.memory.OfferRef
import com.alvitec.core.vault.EditKind.*
import kotlinx.serialization.Serializable

/** Reviewable changes proposed for the vault: per-item edits keyed by item id, merges, offered
 *  categories, a summary and batches of deletes. */
@Serializable
data class Proposal(
    val items: Map<String, ItemProposal> = emptyMap(),
    val merges: List<ProposedMerge> = emptyList(),
    val offers: List<OfferRef> = emptyList(),
    val summary: String = "",
    val deletes: List<VaultDelete> = emptyList(),
) {
    /** Whether the key of a [kind] edit on [id] is in [off]. */
    private fun withoutOff(
        off: Set<String>,
        kind: EditKind,
        id: String,
    ): Boolean = off.contains(kind.key + ":" + id)

    /** The concrete edits this proposal makes against [meta]. Items without metadata are skipped,
     *  and values that are already in place produce no edit. */
    fun edits(meta: Map<String, ItemMeta>): List<Edit> = buildList {
        // Lookups use p.id, not the map key, and an item whose id is missing from meta yields no
        // edits at all.
        items.values.forEach { p ->
            val item = meta[p.id] ?: return@forEach
            // The title is trimmed before it is compared, so a proposed "  Mail " against an
            // existing "Mail" yields no edit.
            if (p.title != null && p.title.trim()
                    .takeIf { it.isNotEmpty() && it != meta[p.id]?.title } != null
            ) add(
                Edit(item.id, Name, p.title.trim())
            )
            // Group edits apply only to Login items. A blank proposal becomes null, which is an
            // edit that clears an existing group.
            if (p.group != null && (meta[p.id]?.kind == Kind.Login) && p.group.trim()
                    .ifEmpty { null } != meta[p.id]?.group
            ) add(Edit(item.id, Group, p.group.trim().ifEmpty { null }))
            if (p.tags != null) {
                // With proposed tags ["a", " b", "b"] and existing tags ["b", "c"], now is ["a",
                // "b"], giving Tag a and Untag c.
                val now = p.tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                (now - meta[p.id]?.tags.orEmpty().toSet()).forEach { add(Edit(item.id, Tag, it)) }
                (meta[p.id]?.tags.orEmpty() - now.toSet()).forEach { add(Edit(item.id, Untag, it)) }
            }
            // A blank service trims to null, so it clears a set service and is skipped when none
            // is set.
            if (p.service != null && p.service.trim().ifEmpty { null } != meta[p.id]?.service) add(
                Edit(
                    item.id,
                    Service,
                    p.service.trim().ifEmpty { null })
            )
            // A site is only offered when the item has no web site yet (app links don't count).
            if (p.site != null) p.site.trim().removePrefix("https://").removePrefix("http://")
                .trimEnd('/').let { site ->
                    if (site.isNotEmpty() && !site.contains("://") && ((meta[p.id]?.sites
                            ?: emptyList()).none { !it.site.startsWith("androidapp://") }) ) add(
                        Edit(item.id, Site, site)
                    )
                }
            // A username is proposed only when the Login item has a username that is non-null but
            // blank, so an existing username is never overwritten.
            if (p.username != null && ((meta[p.id]?.kind) == Kind.Login) && ((meta[p.id]?.username) != null && ((meta[p.id]?.username?.isBlank()) ?: false)) && p.username.trim()
                    .isNotEmpty()
            ) add(Edit(item.id, Username, p.username.trim()))
            if (meta[p.id]?.kind == Kind.Login) p.apps.orEmpty()
                .filter { pkg -> (meta[p.id]?.sites ?: emptyList()).none { it.site == "androidapp://$pkg" } }
                .forEach { add(Edit(item.id, App, it)) }
        }
    }

    /** Folds one model [output] into this proposal, mapping its ids through [remap]; ids that
     *  cannot be mapped are dropped. Only apps in [merge] are kept. A new merge replaces earlier
     *  ones with the same ref or sharing any id, and merges left with nothing to drop go. */
    fun patched(output: VaultOutput, remap: (String) -> String?, merge: Set<String>): Proposal {
        val merged = items.toMutableMap()
        // A proposal whose id remap rejects is ignored.
        output.items.forEach { proposal ->
            val id = remap(proposal.id) ?: return@forEach
            val prev = merged[id]
            // Null output fields fall back to the earlier value, so a later output can add or
            // change a field but cannot unset it.
            merged[id] = ItemProposal(
                id = id,
                title = proposal.title ?: prev?.title,
                group = proposal.group ?: prev?.group,
                tags = proposal.tags ?: prev?.tags,
                service = proposal.service ?: prev?.service,
                site = proposal.site ?: prev?.site,
                username = proposal.username ?: prev?.username,
                apps = proposal.apps?.filter { it in merge }?.toSet()?.toList() ?: prev?.apps,
            )
        }
        // Earlier merges whose ref the output lists under unmerge are withdrawn before the new
        // merges are folded in.
        val unmerges = merges.filter { it.ref !in output.unmerge }
        val carried = output.merges.fold(unmerges) { acc, next ->
            val keep = remap(next.keep) ?: return@fold acc
            // The drop list loses the keep id and any duplicates, so a merge whose drops all map
            // to keep ends up empty and is removed by the filter below.
            val drop = next.drop.mapNotNull(remap)
                .filter { it != keep }.toSet().toList()
            val merge = ProposedMerge(ref = next.id, keep = keep, drop = drop, why = next.why)
            // If an earlier merge keeps A and drops B, a new merge that keeps B and drops C shares
            // B, so the earlier one is removed and the new one is appended.
            acc.filter { existing ->
                existing.ref != merge.ref
                    && (listOf(existing.keep) + existing.drop).none { it in listOf(merge.keep) + merge.drop }
            } + merge
        }.filter { it.drop.isNotEmpty() }
        // Empty offers and a blank summary keep the earlier values rather than erasing them.
        val offers = output.offers.ifEmpty { offers }
        val summary = output.summary.ifBlank { summary }
        // Each id is deleted at most once, in the first batch that names it.
        val deletes = output.deletes?.let { batches ->
            var seen = LinkedHashSet<String>()
            // Batches [x, y] then [y, z] become [x, y] and [z]. A null deletes list keeps the
            // earlier batches, but an empty list replaces them with none.
            batches.map { batch ->
                val ids = batch.ids
                    .mapNotNull(remap)
                    .filter { seen.add(it) }
                batch.copy(ids = ids)
            }.filter { it.ids.isNotEmpty() }
        } ?: deletes
        return Proposal(merged, carried, offers, summary, deletes)
    }

    /** Returns a copy without the edits whose keys are in [off]; tags the item already has in
     *  [meta] stay, and tags whose removal was turned off are added back. */
    fun without(off: Set<String>, meta: Map<String, ItemMeta>): Proposal {
        // With nothing turned off, the same instance is returned.
        if (off.isEmpty()) return this
        return Proposal(
            items = items.mapValues { (id, p) ->
                val prev = meta[id]
                // The off keys are built from the map key id, while the stored id stays p.id.
                ItemProposal(
                    id = p.id,
                    title = p.title.takeUnless { withoutOff(off, Name, id) },
                    group = p.group.takeUnless { withoutOff(off, Group, id) },
                    tags = p.tags?.let { tags ->
                        val prevTags = prev?.tags ?: emptyList()
                        // With proposed tags [a], existing tags [b] and "untag:id:b" turned off,
                        // the result is [a, b]. Existing tags pass even when their "tag:" key is
                        // off.
                        tags.filter { it in prevTags || !off.contains("tag:$id:$it") } +
                            prevTags.filter { it !in tags && off.contains("untag:$id:$it") }
                    },
                    service = p.service.takeUnless { withoutOff(off, Service, id) },
                    site = p.site.takeUnless { withoutOff(off, Site, id) },
                    username = p.username.takeUnless { withoutOff(off, Username, id) },
                    apps = p.apps?.filterNot { off.contains("app:$id:$it") },
                )
            },
            merges = merges.filterNot {
                // The key sorts all ids in the merge, so it is the same whichever id is kept.
                off.contains("merge:" + (listOf(it.keep) + it.drop).sorted().joinToString(","))
            },
            offers = offers,
            summary = summary,
            deletes = deletes.map { d ->
                d.copy(
                    ids = d.ids.filterNot { off.contains("delete:$it") }
                )
            }.filter { it.ids.isNotEmpty() },
        )
    }
}
