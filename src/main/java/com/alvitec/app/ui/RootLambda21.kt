/*
 * Stores a value in a shared Compose state and then switches the navigator's password view to
 * "search" or "list", depending on classId. Both navigator and state are lateinit, so the caller
 * must assign them before the first invoke or the access throws.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.ui.kit.StatusUi
import com.alvitec.core.navigation.Navigator

class RootLambda21(private val classId: Int) : Function1<Any?, Any?> {
    lateinit var navigator: Navigator

    lateinit var state: MutableState<Any?>

    public override fun invoke(p0: Any?): Any? {
        when(classId) {
            0 -> {
                val s = p0 as String
                state.value = s
                navigator.setPasswords("search")
                return Unit
            }
            else -> {
                val working = p0 as StatusUi.Working
                state.value = working
                navigator.setPasswords("list")
                return Unit
            }
        }
    }
}
