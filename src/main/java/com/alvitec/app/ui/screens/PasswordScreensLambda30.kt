/*
 * Draws one lazy-list item for the two-step codes block: classId 0 shows the section header and
 * any other id shows a "Show less" or "N more" link, both read from f0. Each branch wraps f1 in a
 * remembered BackupFlowsLambda4 click object, so recompositions with the same f1 reuse one object.
 * f0 and f1 are lateinit and must be assigned before the first invoke.
 */
@file:OptIn(InternalComposeApi::class)

package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import com.alvitec.app.ui.BackupFlowsLambda4
import com.alvitec.app.ui.kit.ListLink
import com.alvitec.app.ui.kit.SectionHeader

class PasswordScreensLambda30(
    private val classId: Int,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    lateinit var f0: CodesUi

    lateinit var f1: Function1<Any?, Unit>

    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        flags: Int,
    ) {
        val ui = f0
        val function = f1
        when (classId) {
            0 -> {
                // The body runs unless the 0x11 bits of flags are exactly 16; for example 0x10
                // skips to the group end and keeps the prior output, while 0x11 or 0 draws again.
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val count = ui.count.toString()
                    val folded = ui.folded
                    val functionChanged = composer.changed(function)
                    var onClick = composer.rememberedValue()
                    // The wrapper is rebuilt when f1 differs from the last composition, or when
                    // the slot holds Composer.Empty on the first pass.
                    if (functionChanged || onClick === Composer.Empty) {
                        onClick = BackupFlowsLambda4(9, function)
                        composer.updateRememberedValue(onClick)
                    }
                    // The count shows only while folded: with folded true and count 5 the header
                    // gets "5", and when unfolded it gets null.
                    SectionHeader(
                        "2-step codes",
                        if (!folded) null else count,
                        folded,
                        onClick as Function0<Unit>,
                        composer,
                        6,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // With open true the text is "Show less"; otherwise, for example, more = 3
                    // gives "3 more".
                    val text = if (ui.open) "Show less" else "${ui.more} more"
                    val functionChanged = composer.changed(function)
                    var onClick = composer.rememberedValue()
                    if (functionChanged || onClick === Composer.Empty) {
                        onClick = BackupFlowsLambda4(10, function)
                        composer.updateRememberedValue(onClick)
                    }
                    ListLink(text, onClick as Function0<Unit>, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
