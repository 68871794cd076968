/*
 * Builds the choices update that switches a whole round on or off, picking the keys by the round's
 * position: merge keys for the second round, delete keys for the third, and that round's own edit
 * keys for any later one.
 */
package com.alvitec.core.trails

import com.alvitec.core.vault.Choices
import com.alvitec.core.vault.Round

/** Turns every choice of one round on or off. */
internal class OrganizeLambda0(private val round: Round, private val organize: Organize, private val everything: Boolean) : (OrganizeWork) -> Choices {
    override operator fun invoke(it: OrganizeWork): Choices {
        val choices = it.choices
        return when (round.ordinal) {
            // The first round has nothing to choose.
            0 -> choices
            1 -> {
                val merged = choices.setAll(organize.mergeKeys(it, everything), everything)
                // When everything is turned on, the keys mergeKeys gives for false are still
                // removed from the off set.
                if (everything) merged.copy(off = merged.off - organize.mergeKeys(it, false).toSet()) else merged
            }
            2 -> choices.setAll(Organize.deleteKeys(it), everything)
            else -> choices.setAll(organize.rounds(it).edits(round).map { edit -> edit.key }, everything)
        }
    }
}
