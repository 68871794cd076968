/*
 * The small pieces the organize review is built from: which rounds are pending, a merge's row,
 * the checked state of a list of rows, an item's reference and the line an edit reads as.
 */
package com.alvitec.core.vault

/** Builders for the organize review's rows. */
object Reviews {

    /**
     * The rounds still to show, in order: the You round when there are identities to pick from,
     * and every other round with something in it; rounds in [done] are left out.
     */
    fun pending(rounds: Rounds, you: Boolean, done: Set<Round>): List<Round> = Round.entries.filter { round ->
        round !in done && if (round == Round.You) you else rounds.count(round) > 0
    }

    /**
     * The row of a planned merge. Its passwords are offered once each, dated by when they were
     * set through [zones]; the chosen one is the plan's.
     */
    fun mergeRow(plan: MergePlan, rounds: Rounds, zones: (Long) -> String): MergeRow {
        val checked = rounds.on(plan.merge.key)
        val passwords = plan.items.filter { it.passwordTag != null }.distinctBy { it.passwordTag }.map { meta ->
            Option(ref(meta), meta.passwordSince?.let(zones) ?: "", meta.id == plan.password)
        }
        return MergeRow(
            plan.merge.key, checked && !plan.needsChoice, checked && plan.needsChoice,
            plan.items.map(::ref), plan.merge.why, passwords,
        )
    }

    /** True when every row is checked, false when none is, null when some are. */
    fun state(on: List<Boolean>): Boolean? = when {
        on.all { it } -> true
        on.none { it } -> false
        else -> null
    }

    /** A time as [format] writes it, such as "12 March 2026" for a saved or changed date. */
    fun date(at: Long, format: (Long) -> String): String = format(at)

    /** How a row names [meta]. */
    fun ref(meta: ItemMeta): ItemRef = ItemRef(meta.id, meta.title, meta.username, meta.sites.firstOrNull()?.site)

    /**
     * The line [edit] reads as on [meta]. A service names the sites the other items give it, e.g.
     * "Service Google · also accounts.google.com".
     */
    fun line(edit: Edit, meta: ItemMeta, on: Boolean, services: Map<String, Set<String>>): Line {
        val value = edit.value
        val text = when (edit.kind) {
            EditKind.Name -> "Name \u201c$value\u201d"
            EditKind.Group -> if (value == null) "Leaves ${meta.group ?: "its group"}" else "Moves to $value"
            EditKind.Tag -> "Tag $value"
            EditKind.Untag -> "No tag $value"
            EditKind.Service -> {
                val sites = services[value].orEmpty() - meta.sites.map { it.site }.toSet()
                listOfNotNull(if (value == null) "No service" else "Service $value", sites.takeIf { it.isNotEmpty() }?.let { "also " + it.sorted().joinToString(", ") })
                    .joinToString(" \u00b7 ")
            }
            EditKind.Site -> "Adds $value"
            EditKind.Username -> "Username $value"
            EditKind.App -> "Adds the app $value"
        }
        return Line().apply {
            key = edit.key
            kind = edit.kind
            this.on = on
            this.text = text
        }
    }
}
