/*
 * Click handler that hides the sign-in prompt, clears the busy flag and launches signIn with the
 * current session and the captured callbacks.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alvitec.app.Wiring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Resets both flags, then starts sign-in in the given scope.
class ImportPasswordsSignIn(private val s: String, private val showSignIn: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val session: State<String?>, private val scope: CoroutineScope, private val wiring: Wiring, private val function: (Any?) -> Unit, private val function1: (Any?) -> Unit, private val status: MutableState<Any?>, ) : () -> Unit {
    override fun invoke() {
        showSignIn.value = false; busy.value = false
        // The session is read once here, so the coroutine uses its value at click time even if the
        // state changes later.
        val session = session.value
        scope.launch { signIn(wiring, function, function1, s, session, status, showSignIn, busy) }
    }
}
