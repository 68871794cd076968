/*
 * Produces choices updates for a single key or for a whole group; each one reads the current
 * choices from the work and returns a changed copy through set or setAll.
 */
package com.alvitec.core.trails

import com.alvitec.core.vault.Choices
import com.alvitec.core.vault.EditKind
import com.alvitec.core.vault.Round

/** Turns one choice on or off; a merge that still needs a choice can't be turned on. */
internal class OrganizeLambda1(private val organize: Organize, private val key: String, private val on: Boolean) : (OrganizeWork) -> Choices {
    override operator fun invoke(it: OrganizeWork): Choices {
        val choices = it.choices
        // Only turning a merge key on is checked: if its plan needs a choice, the choices come
        // back unchanged, while a null plan or turning a key off falls through to set.
        if (on && key.startsWith("merge:")) {
            val plan = organize.plan(it, key)
            if (plan != null && plan.needsChoice) return choices
        }
        return choices.set(key, on)
    }
}

/** Turns on or off every group edit that puts entries into [group]. */
internal class OrganizeGroupLambda(private val organize: Organize, private val on: Boolean, private val group: String) : (OrganizeWork) -> Choices {
    override operator fun invoke(it: OrganizeWork): Choices {
        val choices = it.choices
        val keys = organize.rounds(it).edits(Round.Groups)
            .filter { edit -> edit.kind == EditKind.Group && edit.value == group }
            .map { edit -> edit.key }
        return choices.setAll(keys, on)
    }
}
