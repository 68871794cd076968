/*
 * Lays out the app chips of the password edit screen. Branch 0 composes a full-width FlowRow with
 * 56 dp start padding, 16 dp end padding and 8 dp horizontal spacing. Its content is a second
 * instance with classId 1, which receives copies of state and function. That child walks
 * state.apps and emits one InputChip per entry. Each chip gets a semantics block keyed on its
 * entry and a click handler keyed on both the entry and function.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.alvitec.app.SheetWiringLambda3
import com.alvitec.app.ui.RootLambda19
import com.alvitec.app.ui.kit.`padding_qDBjuR0$default`
import com.alvitec.app.ui.kit.loweredFlowRow
import com.alvitec.app.ui.kit.loweredInputChip

// 앱 칩 영역 조각. classId 0 은 리스트 아이템 안에 FlowRow 를 두고, 그 외는 FlowRow 안에서 state.apps 마다 InputChip 을 그린다.
class PasswordEditScreenLambda3(
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    // 칩 목록(apps)을 가진 편집 상태.
    var state: PasswordEditState? = null
    // 칩 클릭 람다가 칩과 함께 캡처하는 콜백.
    var function: Function1<AppChipUi, Unit>? = null
    /**
     * p1 is the receiver scope and is never read. p2 and p3 are cast to the composer and the
     * flags, so other argument types throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId) {
            // 외곽 FlowRow.
            0 -> {
                val composer = p2 as GapComposer
                val flags = p3 as Int
                // The flags are masked with 0x11 and compared with 16. For example, flags 0x10
                // give false as the second argument, while 0x11 or 0 give true.
                if (composer.shouldExecute(flags.and(0x11).let { it != 16 }, flags.and(1))) {
                    val modifier = `padding_qDBjuR0$default`(
                        Modifier.fillMaxWidth(), 56.0f, 0.0f, 16.0f, 0.0f, 10
                    )
                    val horizontalArrangement = Arrangement.spacedBy(8.0f.dp)
                    val content = composableLambda(
                        composer,
                        1409892931,
                        true,
                        PasswordEditScreenLambda3(1).apply {
                            state = this@PasswordEditScreenLambda3.state
                            function = this@PasswordEditScreenLambda3.function
                        },
                    )
                    loweredFlowRow(modifier, horizontalArrangement, content, composer, 1572912)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // InputChip.
            else -> {
                val state = this.state
                val function = this.function
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(flags.and(0x11).let { it != 16 }, 1 and flags)) {
                    // state must be non-null here. An empty apps list emits no chips but still
                    // runs the group.
                    val apps = state!!.apps
                    val size = apps.size
                    var index = 0
                    while (index < size) {
                        val ui = apps[index]
                        index++
                        val uiChanged = composer.changed(ui)
                        var rememberedValue = composer.rememberedValue()
                        // The semantics block is rebuilt only when this chip's entry differs from
                        // the one stored at the slot, or when the slot is still empty.
                        if (uiChanged || rememberedValue === androidx.compose.runtime.Composer.Companion.Empty) {
                            val defaultImpl = RootLambda19(19)
                            defaultImpl.first = ui
                            rememberedValue = defaultImpl
                            composer.updateRememberedValue(rememberedValue)
                        }
                        val properties = rememberedValue as Function1<SemanticsPropertyReceiver, Unit>
                        val semantics = Modifier.semantics(false, properties)
                        // The non-short-circuit or makes both changed calls run every time. Each
                        // call consumes its slot, so the slot sequence stays the same whichever
                        // one reports a change.
                        val invalid = composer.changed(function) or composer.changed(ui)
                        var clickValue = composer.rememberedValue()
                        if (invalid || clickValue === Composer.Empty) {
                            // The tap hands the chip to function.
                            clickValue = { function!!.invoke(ui) }
                            composer.updateRememberedValue(clickValue)
                        }
                        val onClick = clickValue as Function0<Unit>
                        // Because this lambda is remembered by position, each chip keeps its own
                        // label lambda, whose block is replaced by a child capturing the current
                        // ui.
                        val label = composableLambda(
                            composer,
                            1016396208,
                            true,
                            SheetWiringLambda3(17).apply {
                                this.ui = ui
                            },
                        )
                        // The chip's trailing icon is the kit's close symbol.
                        loweredInputChip(onClick, label, semantics, false, `lambda$1425591541`, composer, 12583302)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
