/*
 * Draws a password visibility toggle in Compose. Branches 0 and 1 emit an IconButton whose click
 * handler and semantics block are remembered lambdas built from the shared state. Its content is
 * another instance of this class, with classId 3 or 2, that draws only the icon. The icon's name
 * comes from state.value and its tint from scheme.onSurfaceVariant. Both scheme and state must be
 * assigned before the composer invokes any instance, because the button branches copy them into
 * the child and the icon branches dereference them with !!.
 */
package com.alvitec.app.ui.screens

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.alvitec.app.ui.RootLambda28
import com.alvitec.app.ui.kit.Symbol_MBs18nI
import com.alvitec.app.ui.kit.loweredIconButton

// The button's words, as the edit form's eye says them.
private fun eyeWords(state: MutableState<Boolean>?): (SemanticsPropertyReceiver) -> Unit =
    { it.contentDescription = if (state!!.value) "Hide" else "Show" }

// 비밀번호 표시 토글 조각. classId 0/1 은 IconButton(onClick·semantics·아이콘 content)을, 그 외는 그 안의 visibility 아이콘을 그린다.
class PasswordEditScreenLambda12(
    val classId: Int,
) : Function2<Any?, Any?, Any?> {
    // 비밀번호를 보이는 중인지 여부.
    var state: MutableState<Boolean>? = null
    // 아이콘 색을 가져올 ColorScheme.
    var scheme: ColorScheme? = null
    /**
     * Dispatches on classId on every call. Every branch casts p1 to GapComposer and p2 to Int, so
     * any other argument types throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            // state 가 바뀌면 onClick/semantics 람다를 다시 만드는 IconButton.
            0 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                // The composer decides from the low flag bits whether this group must run. When it
                // need not run, the else branch calls skipToGroupEnd so the slot table stays
                // aligned with the previous composition.
                if (composer.shouldExecute(flags.and(3).let { it != 2 }, flags.and(1))) {
                    // changed compares state with the value stored at this slot, so a different
                    // MutableState instance rebuilds the click lambda while the same instance
                    // reuses the remembered one.
                    val stateChanged = composer.changed(this.state)
                    var rememberedValue = composer.rememberedValue()
                    // The handler is rebuilt either when state changed or on the first
                    // composition, when the slot still holds Composer.Empty.
                    val invalid =
                        stateChanged || rememberedValue === Composer.Empty

                    if (invalid) {
                        val onClickLambda = RootLambda28(27)
                        onClickLambda.state = this.state as MutableState<Any?>
                        rememberedValue = onClickLambda
                        composer.updateRememberedValue(rememberedValue)
                    }
                    val onClick = rememberedValue as Function0<Unit>
                    // A second changed call is needed because each call consumes its own slot, so
                    // the semantics lambda is keyed on state separately from the click lambda.
                    val title = composer.changed(this.state)
                    var value = composer.rememberedValue()
                    if (title || value === Composer.Empty) {
                        value = eyeWords(this.state)
                        composer.updateRememberedValue(value)
                    }
                    // Passing false for mergeDescendants keeps the button's semantics from being
                    // merged with those of its children.
                    val iconButton = Modifier.semantics(false, value as Function1<SemanticsPropertyReceiver, Unit>)
                    // composableLambda keeps one composable lambda under the constant key
                    // and updates its block on each pass, so the icon content keeps its identity
                    // while seeing the newly built child with the current scheme and state.
                    val content = composableLambda(
                        composer,
                        1872086164,
                        true,
                        PasswordEditScreenLambda12(3).apply {
                            scheme = this@PasswordEditScreenLambda12.scheme
                            state = this@PasswordEditScreenLambda12.state
                        },
                    )
                    loweredIconButton(onClick, iconButton, content, composer, 1572864)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // 람다를 한 번만 만들어 두는 IconButton.
            1 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags.and(3).let { it != 2 }, flags.and(1))) {
                    // No changed key guards either remember here, so both lambdas hold the state
                    // captured when their slot was first filled, and later assignments to this
                    // instance's state do not reach them.
                    var rememberedValue = composer.rememberedValue()
                    if (rememberedValue === androidx.compose.runtime.Composer.Companion.Empty) {
                        val defaultImpl = RootLambda28(26)
                        defaultImpl.state = this.state as MutableState<Any?>
                        rememberedValue = defaultImpl
                        composer.updateRememberedValue(rememberedValue)
                    }
                    val onClick = rememberedValue as Function0<Unit>
                    var value = composer.rememberedValue()
                    if (value === androidx.compose.runtime.Composer.Companion.Empty) {
                        value = eyeWords(this.state)
                        composer.updateRememberedValue(value)
                    }
                    val iconButton = Modifier.semantics(false, value as Function1<SemanticsPropertyReceiver, Unit>)
                    val content = composableLambda(
                        composer,
                        667903573,
                        true,
                        PasswordEditScreenLambda12(2).apply {
                            scheme = this@PasswordEditScreenLambda12.scheme
                            state = this@PasswordEditScreenLambda12.state
                        },
                    )
                    loweredIconButton(onClick, iconButton, content, composer, 1572870)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // 보이는 중이면 visibility_off, 아니면 visibility 아이콘.
            2 -> {
                // Both fields are read into locals first. A null state or scheme throws
                // NullPointerException at the !! below, so the parent must set them before
                // composing this lambda.
                val scheme = this.scheme
                val state = this.state
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags.and(3).let { it != 2 }, flags.and(1))) {
                    // Reading state.value during composition registers the read in this group, so
                    // changing the MutableState recomposes the icon. For example, value true
                    // yields the name visibility_off.
                    Symbol_MBs18nI(
                        if (state!!.value) {
                            "visibility_off"
                        } else {
                            "visibility"
                        },
                        null,
                        scheme!!.onSurfaceVariant,
                        0.0f,
                        composer,
                        0,
                        10
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // classId 2 와 같은 아이콘.
            else -> {
                // Reached for classId 3 and for any id outside 0 to 2.
                val scheme = this.scheme
                val state = this.state
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags.and(3).let { it != 2 }, flags.and(1))) {
                    Symbol_MBs18nI(
                        if (state!!.value) {
                            "visibility_off"
                        } else {
                            "visibility"
                        },
                        null,
                        scheme!!.onSurfaceVariant,
                        0.0f,
                        composer,
                        0,
                        10
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
