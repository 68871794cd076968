/*
 * The coroutine and UI helpers that stood beside readSseBody in SseRelayCallBody.kt: they wait here
 * until the shell and browser classes they name compile, and then join that file again.
 */
package com.alvitec.core.relay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutatePriority
import androidx.compose.animation.core.MutatorMutex
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleRegistry
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.text
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Slots
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Each received item starts a separate child coroutine running settle with the same animatable and
 * states. The loop ends when the channel is closed.
 */
internal suspend fun <T> CoroutineScope.collectShellItems(
    items: Channel<T>,
    animatable: Animatable<*, *>,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    settle: suspend CoroutineScope.(T, Animatable<*, *>, MutableState<*>, MutableState<*>) -> Unit,
) {
        for (launched in items) {
            // An item already waiting in the channel replaces this one.
            val item = items.tryReceive().getOrNull() ?: launched
            launch { settle(item, animatable, firstState, secondState) }
        }
}

/**
 * Runs block while holding the mutex at default priority. A later mutate of equal or higher
 * priority cancels it.
 */
internal suspend fun <R> MutatorMutex.mutateRelay(block: suspend () -> R): R =
    mutate(MutatePriority.Default) { block() }

// Observes the lifecycle until it is destroyed, running block while it is at least in state.
internal suspend fun CoroutineScope.repeatOnLifecycleRelay(
    lifecycle: LifecycleRegistry,
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit,
) {
    // A destroyed lifecycle emits no further events, so the function returns at once instead of
    // suspending forever.
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return

    val scope = this
    // States other than CREATED, STARTED and RESUMED map to null, which matches no event, so block
    // never runs for them.
    val startEvent = when (state) {
        Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
        Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
        Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
        else -> null
    }
    val stopEvent = when (state) {
        Lifecycle.State.CREATED -> Lifecycle.Event.ON_DESTROY
        Lifecycle.State.STARTED -> Lifecycle.Event.ON_STOP
        Lifecycle.State.RESUMED -> Lifecycle.Event.ON_PAUSE
        else -> null
    }
    var launchedJob: Job? = null
    var observer: LifecycleEventObserver? = null
    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            var cancellableContinuation: CancellableContinuation<Unit>? = continuation
            val mutex = Mutex()
            val newObserver = LifecycleEventObserver { _, event ->
                if (event == startEvent) {
                    // Each start launches block in the caller's scope. The mutex makes a new run
                    // wait until the previous, cancelled run has finished.
                    launchedJob = scope.launch {
                        mutex.withLock {
                            coroutineScope(block)
                        }
                    }
                    return@LifecycleEventObserver
                }
                if (event == stopEvent) {
                    // Leaving the state cancels the running block, and the next start launches a
                    // fresh one.
                    launchedJob?.cancel()
                    launchedJob = null
                    return@LifecycleEventObserver
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // The reference is cleared after resuming, so the continuation is resumed at
                    // most once.
                    cancellableContinuation?.resume(Unit)
                    cancellableContinuation = null
                    return@LifecycleEventObserver
                }
            }
            observer = newObserver
            // A newly added observer receives events up to the current state, so block starts at
            // once if the lifecycle is already at the target state.
            lifecycle.addObserver(newObserver)
        }
    } finally {
        // Runs on destroy and when the caller is cancelled: the block is stopped and the observer
        // is detached from the lifecycle.
        launchedJob?.cancel()
        observer?.let(lifecycle::removeObserver)
    }
}

/**
 * Each slot key returned by Slots.of must be the id of a field in the same frame. The lookup with
 * first depends on that.
 */
suspend fun tabFieldsPair(
    tab: WebViewTab,
    items: List<ItemMeta>,
): Pair<List<Any?>, List<ItemMeta>> {
    // The editable slots of every frame in the tab.
    val fields = ArrayList<Any?>()
    tab.fields().forEach { r ->
        fields.addAll(Slots.of(r.fields).filterKeys { slot ->
            r.fields.first { it.id == slot }.editable
        }.values)
    }

    // Usernames shorter than three characters are never looked up on the page.
    val identities = items.filter {
        it.username.length >= 3
    }.filter { item -> tab.bridge.text().any { it.contains(item.username) } }

    // fields keeps the order of frames and slots, and identities keeps the order of items.
    return fields to identities
}
