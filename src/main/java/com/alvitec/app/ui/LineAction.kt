/*
 * Runs one of three line actions by kind: picking the line, moving a shortcut's offer back into
 * the stored offers, or searching the typed words within one site. The line must be set before
 * each invoke.
 */
package com.alvitec.app.ui

import com.alvitec.core.memory.Memory
import com.alvitec.core.memory.Origin
import com.alvitec.core.sheet.Line
import com.alvitec.core.sheet.Sheet

/** A line's tap or action. The line is set before each use. */
private class LineAction(private val sheets: Sheet, private val kind: Int) : () -> Unit {
    lateinit var line: Line

    override fun invoke() {
        when (kind) {
            0 -> sheets.pick(line)
            1 -> (line as Line.Shortcut).offer.let { o ->
                val recall = sheets.recall as Memory
                o.action.target?.let { target ->
                    recall.db.transaction {
                        // The stored rows for the target give way to this offer, which keeps
                        // their origin.
                        val stored = recall.q.offerByTarget(target).executeAsList()
                        stored.forEach { recall.q.removeOffer(it.id) }
                        val origin = Origin.entries.firstOrNull { stored.firstOrNull()?.origin.equals(it.name, true) }
                        recall.addOffer(o.title, o.action, origin ?: Origin.Local, o.icon ?: "public", o.aliases.map { "$it" })
                    }
                    // Reloading makes the offer list match the stored rows; with no target nothing
                    // is written or reloaded, but the sheet still refreshes.
                    recall.offerList.value = recall.loadOffers()
                }
                sheets.refresh()
            }
            else -> {
                // With no site the action returns early, so nothing is recorded, opened or closed.
                val site = (line as Line.Search).site ?: return
                val typed = sheets.current.value.words.trim()
                val privately = sheets.current.value.private
                if (!privately) sheets.recall.record(typed, "Search “$typed” on $site")
                // Words " cats " with site example.org search for site:example.org cats, passing
                // the sheet's private flag along.
                sheets.shell.open(sheets.provider().url("site:$site $typed"), privately)
                sheets.close()
            }
        }
    }
}
