/*
 * Compares by classId: 0 and 2 compare strings case-insensitively through lowercase, while 1 and
 * any other value swap the operands, so larger ItemSite.verified or Open.at values sort first.
 */
package com.alvitec.app.ui

import com.alvitec.core.vault.ItemSite

private class LivePasswordsComparator(private val classId: Int) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = when (classId) {
        0 -> (left as String).lowercase().compareTo((right as String).lowercase())
        1 -> (right as ItemSite).verified.compareTo((left as ItemSite).verified)
        2 -> (left as String).lowercase().compareTo((right as String).lowercase())
        else -> (right as LiveSheet.Open).at.compareTo((left as LiveSheet.Open).at)
    }
}
