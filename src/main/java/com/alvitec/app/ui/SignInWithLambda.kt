/*
 * Two callbacks share one name cell and the working-line state. One changes the step and the other
 * changes the name.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.core.vault.SignInLine
import kotlin.jvm.internal.Ref

/** Shows each new step of the sign-in on the working line, under the current name. */
class SignInWithLambda(val ref: Ref.ObjectRef<String>, val state: MutableState<SignInLine.Working?>) : (String) -> Unit {
    override fun invoke(it: String) {
        // The name is read from ref at call time, so a rename made earlier shows up with the next
        // step.
        state.value = SignInLine.Working(ref.element, it)
    }

}

/** Keeps the new name and shows it on the working line, if one is up, at its current step. */
class SignInWithNameLambda(val ref: Ref.ObjectRef<String>, val state: MutableState<SignInLine.Working?>) : (String) -> Unit {
    override fun invoke(it: String) {
        ref.element = it
        // When no working line is up, state stays null and the new name lives only in ref until
        // the next step.
        state.value = state.value?.let { working -> SignInLine.Working(it, working.step) }
    }

}
