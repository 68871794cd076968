/*
 * Lays out the app chips of the password edit screen. Branch 0 composes a full-width FlowRow with
 * 56 dp start padding, 16 dp end padding and 8 dp horizontal spacing. Its content is a second
 * instance with classId 1, which receives copies of state and function. That child walks
 * state.apps and emits one InputChip per entry. Each chip gets a semantics block keyed on its
 * entry and a click handler keyed on both the entry and function.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ChipKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import com.alvitec.app.SheetWiringLambda3
import com.alvitec.app.ui.RootLambda19
import com.alvitec.core.vault.CodesLambda1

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
                if (composer.shouldExecute(flags.and(1), flags.and(0x11).let { it != 16 })) {
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(
                        SizeKt.FillWholeMaxWidth, 56.0f, 0.0f, 16.0f, 0.0f, 10
                    )
                    val horizontalArrangement = OffsetKt.spacedBy_0680j_4(8.0f)
                    val content = Expect_jvmKt.rememberComposableLambda(
                        1409892931,
                        PasswordEditScreenLambda3(1).apply {
                            state = this@PasswordEditScreenLambda3.state
                            function = this@PasswordEditScreenLambda3.function
                        },
                        composer
                    )
                    OffsetKt.FlowRow(
                        modifier, horizontalArrangement, null,
                        null, 0, 0, content, composer, 1572912, 60
                    )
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
                if (composer.shouldExecute(1 and flags, flags.and(0x11).let { it != 16 })) {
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
                            defaultImpl.ui = ui
                            rememberedValue = defaultImpl
                            composer.updateRememberedValue(rememberedValue)
                        }
                        val properties = rememberedValue as Function1<SemanticsPropertyReceiver, Unit>
                        val semantics = SemanticsModifierKt.semantics(Modifier, false, properties)
                        // The non-short-circuit or makes both changed calls run every time. Each
                        // call consumes its slot, so the slot sequence stays the same whichever
                        // one reports a change.
                        val invalid = composer.changed(function) or composer.changed(ui)
                        var clickValue = composer.rememberedValue()
                        if (invalid || clickValue === Composer.Empty) {
                            val onDoubleClickLabel = CodesLambda1(13)
                            onDoubleClickLabel.function = function
                            onDoubleClickLabel.ui = ui
                            clickValue = onDoubleClickLabel
                            composer.updateRememberedValue(clickValue)
                        }
                        val onClick = clickValue as Function0<Unit>
                        // Because this lambda is remembered by position, each chip keeps its own
                        // label lambda, whose block is replaced by a child capturing the current
                        // ui.
                        val label = Expect_jvmKt.rememberComposableLambda(
                            1016396208,
                            SheetWiringLambda3(17).apply {
                                this.ui = ui
                            },
                            composer
                        )
                        ChipKt.InputChip(
                            onClick,
                            label,
                            semantics,
                            false,
                            PressMenuKt.chipIcon,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            composer,
                            12583302
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
