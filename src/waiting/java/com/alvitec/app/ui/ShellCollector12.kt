/*
 * Routes each emitted value to one of several collection behaviours chosen by classId. The three
 * untyped slots scope, nav and snackbar mean something different in each case, and each branch
 * casts them to the type that case expects. They are lateinit, so they must all be assigned before
 * the first emit. The cases apply a notice, recompute a produced boolean, restart a job for each
 * value, open a tapped page and drop a leading run of values. Any other id hands the value to
 * withContextUndispatched.
 */
package com.alvitec.app.ui

import androidx.compose.animation.core.TransitionInstance
import androidx.compose.foundation.gestures.AnchoredDragFinishedSignal
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScopeImpl
import com.alvitec.app.Wiring
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.trails.Organize
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched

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

            1 -> {
                // A false value yields false without calling the stored function. A true value
                // lets the function held in snackbar decide from the transition's current and
                // target states.
                val state = value as Boolean
                val transition = scope as TransitionInstance
                (nav as ProduceStateScopeImpl<Boolean>).value = if (state)
                    ((snackbar as MutableState<*>).value as Function2<Any?, Any?, Boolean>)(
                        transition.currentState,
                        transition.targetState
                    ) else false
            }

            // Cancels the running job and waits for it before launching again for the new value.
            2 -> {
                val ref = nav as Ref.ObjectRef<Job?>
                val previous = ref.element
                if (previous != null) {
                    // Joining after the cancel means the old job has fully ended before the next
                    // one starts, so two runs never overlap. The ref keeps the newest job for the
                    // next value.
                    previous.cancel(AnchoredDragFinishedSignal())
                    previous.join()
                }
                // UNDISPATCHED starts the new job on the current thread and runs it until its
                // first suspension.
                ref.element = (scope as CoroutineScope).launch(start = CoroutineStart.UNDISPATCHED) {
                    startPage(
                        snackbar as Function2<Any?, Any?, Any?>,
                        value,
                        scope as CoroutineScope
                    )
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

            4 -> { // Drops values while the predicate holds, then passes every value on.
                val flowCollector = scope as FlowCollector<Any?>
                val booleanRef = nav as Ref.BooleanRef
                // Once the flag is set it stays set, so the predicate is never called again. For
                // values 1, 2, 5, 1 with the predicate it < 3, the values 1 and 2 are dropped and
                // 5 and 1 are passed on.
                if (booleanRef.element) flowCollector.emit(value) else {
                    if (!((snackbar as suspend (Any?) -> Any?)(value) as Boolean)) {
                        booleanRef.element = true
                        flowCollector.emit(value)
                    }
                }
            }

            else -> withContextUndispatched(nav as CoroutineContext, value, scope, snackbar as suspend (Any?) -> Any?)
        }
    }
}
