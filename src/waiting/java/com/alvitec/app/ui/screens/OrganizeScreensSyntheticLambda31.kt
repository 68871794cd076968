/*
 * Hosts the organize screen as a two-argument composable body. It casts the first argument to the
 * composer, ignores the second, and forwards every captured field to OrganizeScreen.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class OrganizeScreensSyntheticLambda31 : Function2<Any?, Any?, Any?> {
    lateinit var state: OrganizeState
    lateinit var onBack: Function0<Any?>
    lateinit var onChip: Function1<Any?, Any?>
    lateinit var onRowAction: Function2<Any?, Any?, Any?>
    lateinit var onMergePick: Function2<Any?, Any?, Any?>
    lateinit var onMergeShow: Function1<Any?, Any?>
    lateinit var onRowToggle: Function1<Any?, Any?>
    lateinit var onMergeSet: Function2<Any?, Any?, Any?>
    lateinit var onGroupAction: Function2<Any?, Any?, Any?>
    lateinit var onRound: Function2<Any?, Any?, Any?>
    lateinit var onYouItem: Function1<Any?, Any?>
    lateinit var onOpenApp: Function1<Any?, Any?>
    lateinit var onApply: Function0<Any?>
    lateinit var onCancel: Function0<Any?>
    lateinit var onRetry: Function0<Any?>
    lateinit var onDone: Function0<Any?>
    lateinit var selectedKeys: Set<*>

    override fun invoke(o: Any?, o1: Any?): Any? {
        val composer = o as GapComposer
        // The arguments are positional and follow the field order exactly, so adding or reordering
        // a field means changing this call too. The last argument passes changed flags derived
        // from a fixed value.
        PressMenuKt.OrganizeScreen(state, onBack, onChip, onRowAction, onMergePick, onMergeShow, onRowToggle, onMergeSet,
                onGroupAction, onRound, onYouItem, onOpenApp, onApply, onCancel, onRetry, onDone, selectedKeys,
                composer, Updater.updateChangedFlags(9))
        return Unit
    }
}
