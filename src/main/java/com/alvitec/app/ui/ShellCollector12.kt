/*
 * Routes each emitted value to one of several collection behaviours chosen by classId. The three
 * untyped slots scope, nav and snackbar mean something different in each case, and each branch
 * casts them to the type that case expects. They are lateinit, so they must all be assigned before
 * the first emit. The cases apply a notice and open a tapped page. The library collectors R8
 * merged in (a produced boolean, a job restarted per value, a dropped leading run and
 * withContextUndispatched) stand in ShellCollector12Library.kt.
 */
package com.alvitec.app.ui

import androidx.compose.material3.SnackbarHostState
import com.alvitec.app.Wiring
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.trails.Organize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Flow collector shared by several call sites; [classId] selects which one it acts as. */
class ShellCollector12(private val classId: Int) : FlowCollector<Any?> {
    lateinit var scope: Any
    lateinit var nav: Any
    lateinit var snackbar: Any

    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                val notice = value as Organize.Notice
                // Only an applied notice switches the navigator to the list and shows its text; an
                // unapplied notice is ignored.
                if (notice.applied) {
                    (nav as Navigator).setPasswords("list")
                    say(scope as CoroutineScope, snackbar as SnackbarHostState, notice.text)
                }
            }

            3 -> {
                // A null path is ignored. Otherwise the pending page tap is cleared before going
                // to the Written screen for that path and closing the sheet.
                val path = value as String?
                if (path != null) {
                    (scope as Wiring).shell.pageTaps.value = null
                    (nav as Navigator).go(At(Screen.Written, path))
                    (snackbar as ShellParts).sheet.close()
                }
            }

        }
    }
}
