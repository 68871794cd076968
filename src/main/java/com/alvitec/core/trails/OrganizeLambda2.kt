/*
 * Records a picked code or password for one key in the matching map of the choices, then passes
 * the updated copy to organize.chosen, whose result becomes the new choices.
 */
package com.alvitec.core.trails

import com.alvitec.core.vault.Choices
import java.util.Collections
import java.util.LinkedHashMap

/** Records the chosen code for [key]. */
internal class OrganizeLambda2(private val organize: Organize, private val key: String, private val value: String) : (OrganizeWork) -> Choices {
    override operator fun invoke(it: OrganizeWork): Choices {
        val choices = it.choices
        val entries = choices.code
        // An empty map becomes a single-entry map; otherwise a copy keeps the old order and
        // replaces or appends the key, so the map the choices held is left as it was.
        val merged = if (entries.isEmpty()) Collections.singletonMap(key, value) else LinkedHashMap(entries).apply { put(key, value) }
        return organize.chosen(it, key, choices.copy(code = merged))
    }
}

/** Records the chosen password for [key]. */
internal class OrganizePasswordLambda(private val organize: Organize, private val key: String, private val value: String) : (OrganizeWork) -> Choices {
    override operator fun invoke(it: OrganizeWork): Choices {
        val choices = it.choices
        val entries = choices.password
        val merged = if (entries.isEmpty()) Collections.singletonMap(key, value) else LinkedHashMap(entries).apply { put(key, value) }
        return organize.chosen(it, key, choices.copy(password = merged))
    }
}
