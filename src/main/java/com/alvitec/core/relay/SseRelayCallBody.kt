/*
 * Turns a relay HTTP response into RelayEvents and provides coroutine and UI helpers for the pages
 * that use it. readSseBody sends a failing status as one Failed event. Otherwise it reads the body
 * line by line as server-sent events, passes each finished event through parseEvent and stops at
 * the first Done or Failed. The other helpers conflate a channel of items into settle calls, run a
 * block under a MutatorMutex or while a lifecycle is in a state, and apply an organize round
 * behind a vault unlock. The last pairs a tab's editable slots with the vault items whose username
 * appears in the tab.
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
import com.alvitec.core.backend.WireJson
import com.alvitec.core.relay.SseRelayKt.CODE
import com.alvitec.core.relay.SseRelayKt.FIELD
import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.OrganizeWork
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Proposal
import com.alvitec.core.vault.Round
import com.alvitec.core.vault.Slots
import com.alvitec.core.vault.VaultLocked
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.LineEnding
import io.ktor.utils.io.readLine
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * On normal return exactly one Done or Failed event has been sent. This is either the status
 * failure, the first terminal stream event, or the cut-stream failure at the end.
 */
internal suspend fun ProducerScope<RelayEvent>.readSseBody(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            // Each step is wrapped in runCatching, so an unreadable body, bad JSON or a missing
            // "error" object only loses the detail; error is then null.
            val body = runCatching { response.bodyAsText() }.getOrNull()
            val error = runCatching {
                WireJson.parseToJsonElement(body ?: "")
                    .jsonObject.getValue("error").jsonObject
            }.getOrNull()
            // code and field are kept only when present, not JSON null and matching the CODE and
            // FIELD patterns. Only text fitting those patterns enters the message.
            val code = error?.get("code")?.jsonPrimitive
                ?.takeUnless { it is JsonNull }?.content
                ?.takeIf { it.matches(CODE) }
            val field = error?.get("field")?.jsonPrimitive
                ?.takeUnless { it is JsonNull }?.content
                ?.takeIf { it.matches(FIELD) }
            // A 429 whose error has both parts gives "http 429 <code> at <field>" with retryable
            // true. A 404 with no usable body gives "http 404" with retryable false.
            send(RelayEvent.Failed(
                listOfNotNull("http ${response.status.value}", code, field?.let { "at $it" })
                    .joinToString(" "),
                retryable = response.status.value == 408 ||
                    response.status.value == 429 || response.status.value >= 500,
            ))
            return
        }
        // State of the event being read: the name defaults to "message", and hasData tells an
        // empty data line apart from no data line at all.
        val channel = response.bodyAsChannel()
        var eventName = "message"
        val data = StringBuilder()
        var hasData = false

        suspend fun flush(): Boolean {
            // An event with no data line is dropped. The name still resets, so an "event" line
            // never carries over into the next event.
            val event = if (hasData) parseEvent(eventName, data.toString()) else null
            eventName = "message"; data.setLength(0); hasData = false
            if (event != null) {
                send(event)
                // A terminal event ends the stream.
                if (event is RelayEvent.Done || event is RelayEvent.Failed) return true
            }
            return false
        }

        while (true) {
            // readLine returns null when the body channel ends, which leaves the loop.
            val line = channel.readLine(LineEnding.Default) ?: break
            /* A blank line ends the event. */
            when {
                line.isEmpty() -> if (flush()) return
                /* Lines beginning with ':' are comments. */
                line.startsWith(":") -> Unit
                else -> {
                    // A line without a colon is a field with an empty value. Only one space after
                    // the colon is removed, so "data:  x" yields " x". Fields other than event and
                    // data are ignored.
                    val field = line.substringBefore(':')
                    val value = if (':' in line) line.substringAfter(':').removePrefix(" ") else ""
                    when (field) {
                        "event" -> eventName = value
                        "data" -> {
                            // Data lines join with newlines: "data: a" then "data: b" give the
                            // payload "a\nb".
                            if (hasData) data.append('\n')
                            data.append(value); hasData = true
                        }
                    }
                }
            }
        }
        // Only completion yields Done: without it the stream was cut.
        send(RelayEvent.Failed("stream ended without done", retryable = true))
}

/**
 * Recognised names parse their payload as a JSON object. A missing key, wrong JSON type or bad
 * number throws and becomes a non-retryable Failed event. "failed" reaches the else branch and
 * reads reason and retryable.
 */
private fun parseEvent(type: String, payload: String): RelayEvent? = when (type) {
        "text", "tool_call", "usage", "done", "failed", "search" -> {
            try {
                val o = WireJson.parseToJsonElement(payload).jsonObject
                when (type) {
                    "text" -> RelayEvent.Text(o.getValue("delta").jsonPrimitive.content)
                    "tool_call" -> RelayEvent.ToolCall(
                        id = o.getValue("id").jsonPrimitive.content,
                        name = o.getValue("name").jsonPrimitive.content,
                        arguments = o.getValue("arguments").jsonObject,
                    )
                    "usage" -> RelayEvent.Usage(
                        inputTokens = o.getValue("inputTokens").jsonPrimitive.long,
                        cachedTokens = o.getValue("cachedTokens").jsonPrimitive.long,
                        outputTokens = o.getValue("outputTokens").jsonPrimitive.long,
                        costUsd = o.getValue("costUsd").jsonPrimitive.content.toDouble(),
                    )
                    "done" -> RelayEvent.Done(
                        output = o["output"]?.takeUnless { it is JsonNull },
                        blob = o.getValue("blob").jsonPrimitive.content,
                    )
                    // Either half may be absent.
                    "search" -> RelayEvent.Searched(
                        query = o["query"]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content,
                        url = o["url"]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content,
                    )
                    else -> RelayEvent.Failed(
                        o.getValue("reason").jsonPrimitive.content,
                        o.getValue("retryable").jsonPrimitive.boolean,
                    )
                }
            } catch (e: Exception) {
                RelayEvent.Failed("malformed $type event", retryable = false)
            }
        }
        else -> null   /* Unknown event names are skipped, never break the stream. */
}

// Applies a round's proposal once the vault is unlocked; the page leaves
// applyingNow on every exit.
internal suspend fun applyOrganizeChanges(
    organize: Organize,
    pageHost: String,
    unionProposal: Proposal,
    snapshot: OrganizeWork,
    round: Round,
) {
    try {
        // Unlock is asked for only when the vault is locked. A refused unlock emits a notice and
        // returns, and the finally block still clears applyingNow.
        if (!organize.vault.unlocked() &&
            !organize.vault.unlock("Apply the changes to Passwords")
        ) {
            organize.notes.emit(Organize.Notice(
                pageHost,
                "Not applied · the fingerprint wasn't confirmed",
                "fingerprint",
                false,
            ))
            return
        }
        // The page's current work wins over the snapshot taken at launch.
        val liveSnapshot = organize.work(pageHost) ?: snapshot
        val applied = try {
            // apply runs on the organize.applyOn context and returns the applied text and the
            // unchecked entries.
            withContext(organize.applyOn) {
                organize.apply(unionProposal, liveSnapshot, round)
            }
        } catch (e: VaultLocked) {
            // The vault locked again before the changes could be applied.
            organize.notes.emit(Organize.Notice(
                pageHost,
                "Passwords locked again · try once more",
                "lock",
                false,
            ))
            return
        }
        // Unchecked items join the ignored set.
        if (applied.unchecked.isNotEmpty()) {
            val settings = organize.settings
            // The stored value is the current ignored set joined with the unchecked keys, so a key
            // already ignored appears once.
            settings.put(
                "organize_ignored",
                WireJson.encodeToString(
                    Organize.IGNORED_SET,
                    organize.ignored() + applied.unchecked.keys,
                ),
            )
        }
        // They also leave the proposal and the choices, and the round counts as done.
        val items2 = organize.vault.items()
        // Items are read after apply, so without() resolves the unchecked keys against the vault
        // as it now is.
        val itemsById = items2.associateBy { it.id }
        organize.next(
            pageHost,
            liveSnapshot.copy(
                proposal = unionProposal.without(applied.unchecked.keys, itemsById),
                choices = liveSnapshot.choices.copy(
                    off = liveSnapshot.choices.off - applied.unchecked.values.toSet(),
                    on = liveSnapshot.choices.on - applied.unchecked.values.toSet(),
                ),
                done = liveSnapshot.done + round,
            ),
            round, applied.text,
        )
    } finally {
        // Runs on every exit, including both early returns and any exception, so the page is never
        // left marked as applying.
        organize.applyingNow.update { it - pageHost }
    }
}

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
                    if (event != Lifecycle.Event.ON_DESTROY) return@LifecycleEventObserver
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
