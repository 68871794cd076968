/*
 * Hands an item id from a stored list to a stored callback, with classId choosing between a strict
 * and a lenient lookup of the first entry.
 */
package com.alvitec.app.ui

import com.alvitec.core.vault.ItemMeta

class LiveFillKtLambda0(private val classId: Int) :
    Function0<Unit> {
    lateinit var callback: Any
    lateinit var metas: Any

    override fun invoke() {
        when (classId) {
            0 -> {
                val f = callback as (String) -> Unit
                val list = metas as List<ItemMeta>
                // An empty list throws here, while the other branch skips the call instead.
                f(list[0].id)
            }
            else -> {
                val f = callback as (String) -> Unit
                val list = metas as List<ItemMeta>
                val item = list.firstOrNull()
                if (item != null) f(item.id)
            }
        }
    }


}
