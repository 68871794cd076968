/*
 * Which parts of the password list are folded. The list keeps the keys the user toggled in the
 * "password_folds" setting; most parts start open, so a toggled key is folded, while the trash and
 * the full list of codes start folded, so toggling those opens them.
 */
package com.alvitec.app.ui

/** The folded state of the password list's sections, groups, trash and codes, from the [toggled] keys. */
class Folds(private val toggled: Set<String>) {

    /** Whether the part under [key] is folded; "trash" and "codes:all" are folded until toggled. */
    fun folded(key: String): Boolean = (key in toggled) != (key in START_FOLDED)

    private companion object {
        val START_FOLDED = setOf("trash", "codes:all")
    }
}
