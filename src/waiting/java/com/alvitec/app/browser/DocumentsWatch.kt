/*
 * Top-level suspend helpers: one waits for a document fetch and reports its outcome, one runs a
 * block under a MutatorMutex at a given priority, one emits the animator duration scale each time
 * a channel signals, one downloads and verifies speech model parts for a worker, and one waits a
 * limited time for a sign-in approval. They share no state. Each works only on the scope, mutex,
 * channel or worker passed to it.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.alvitec.app.browser

import android.util.Log

import androidx.work.workDataOf

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * The fetch type decides how to wait. Managed hands the callback to documents.finished. Own waits
 * on its saved deferred, and a non-null result counts as success. done gets the outcome only after
 * the wait ends.
 */
private suspend fun runFetchDone(
    scope: kotlinx.coroutines.CoroutineScope,
    fetching: Documents.Fetching,
    documents: Documents,
    function: (Boolean) -> Unit,
    done: (Boolean) -> Unit,
) {
    val ok =
        when (fetching) {
            is Documents.Managed -> documents.finished(fetching, function)
            is Documents.Own -> {
                // The callback runs in its own coroutine on the same deferred. That coroutine is
                // cancelled once this one has its answer.
                val awaiting = scope.launch { function(fetching.saved.await() != null) }
                (fetching.saved.await() != null)
                    .also { awaiting.cancel() }
            }
        }
    done(ok)
}

private suspend fun <R> runWithPriority(
    scope: kotlinx.coroutines.CoroutineScope,
    priority: androidx.compose.foundation.MutatePriority,
    mutex: androidx.compose.foundation.MutatorMutex,
    function: suspend () -> R,
): R {
    // The scope must carry a Job, or the !! throws.
    val job = scope.coroutineContext[Job]!!
    val mutator = androidx.compose.foundation.MutatorMutex.Mutator(priority, job)
    // Registers this job as the current mutator before it waits on the lock. The priority decides
    // whether an existing mutator is cancelled.
    mutex.tryMutateOrCancel(mutator)
    return mutex.mutex.withLock {
        try {
            function()
        } finally {
            // compareAndSet clears the slot only while it still holds this mutator, so a newer
            // mutator that replaced it stays registered.
            mutex.currentMutator.compareAndSet(mutator, null)
        }
    }
}

/**
 * Each element received from the channel causes a fresh settings read. The value is 1f when the
 * setting is unset.
 */
private suspend fun observeAnimationScale(
    resolver: android.content.ContentResolver,
    uri: android.net.Uri,
    observer: Any,
    context: android.content.Context,
    channel: kotlinx.coroutines.channels.Channel<Unit>,
    collector: kotlinx.coroutines.flow.FlowCollector<Float>,
) {
    // The observer must be a ContentObserver, or the cast throws ClassCastException.
    resolver.registerContentObserver(uri, false, observer as android.database.ContentObserver)
    try {
        for (ignored in channel) {
            collector.emit(
                android.provider.Settings.Global.getFloat(
                    context.contentResolver,
                    android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ),
            )
        }
    } finally {
        // Runs whether the loop ends because the channel closed or because the coroutine was
        // cancelled.
        resolver.unregisterContentObserver(observer)
    }
}

/**
 * Returns true only if impl completes with true within approvals.patience. A timeout or any other
 * value gives false.
 */
private suspend fun awaitApproval(
    scope: kotlinx.coroutines.CoroutineScope,
    approvals: com.alvitec.core.vault.SignInApprovals,
    question: com.alvitec.core.vault.SignInQuestion,
    s: String,
    s1: String,
    impl: kotlinx.coroutines.CompletableDeferred<Any?>,
): Boolean {
    val prompt =
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
            approvals.confirm(question, s, s1).join()
        }
    val answered =
        kotlinx.coroutines.withTimeoutOrNull(approvals.patience) {
            impl.await() == true
        } == true
    prompt.cancel()
    return answered
}
