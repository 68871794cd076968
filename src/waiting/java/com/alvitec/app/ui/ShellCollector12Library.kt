/*
 * Flow collectors of the Compose and coroutines libraries that R8 merged into ShellCollector12:
 * produceState's boolean from a transition, a collectLatest-style restart per value, dropWhile
 * and withContextUndispatched. They use members the libraries keep private or internal, so this
 * file stays out of the build; the libraries' own operators do this work.
 */
package com.alvitec.app.ui

import androidx.compose.animation.core.TransitionInstance
import androidx.compose.foundation.gestures.AnchoredDragFinishedSignal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScopeImpl
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched

@Suppress("UNCHECKED_CAST")
internal suspend fun shellCollector12Library(classId: Int, scope: Any, nav: Any, snackbar: Any, value: Any?) {
    when (classId) {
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
