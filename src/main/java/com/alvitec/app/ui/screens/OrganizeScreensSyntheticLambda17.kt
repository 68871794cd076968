/*
 * Adapts a two-argument pick callback into a no-argument action. It calls the callback with the
 * stored row's key and the stored option's item id, then returns Unit.
 */
package com.alvitec.app.ui.screens

import com.alvitec.core.vault.MergeRow
import com.alvitec.core.vault.Option

class OrganizeScreensSyntheticLambda17(@JvmField val classId: Int) : Function0<Any?> {
    lateinit var onPick: Function2<Any?, Any?, Any?>
    lateinit var row: MergeRow
    lateinit var option: Option

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                onPick.invoke(row.key, option.item.id)
                return Unit
            }
            else -> {
                onPick.invoke(row.key, option.item.id)
                return Unit
            }
        }
    }
}
