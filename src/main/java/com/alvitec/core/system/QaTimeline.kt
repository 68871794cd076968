/*
 * Captures QA timeline events as JSON lines and uploads them to the backend in batches. record
 * builds each line lazily, applying private-mode filtering, secret scrubbing and size caps, then
 * either stores it at once or hands it to a background coroutine that drains the inbox into the
 * queue database. switch starts a session by resetting the counters, or ends it by deleting stored
 * rows. foreground runs a periodic upload loop while the app is in front and makes one upload
 * attempt when it goes back, and send serializes uploads through a mutex.
 */
package com.alvitec.core.system

import android.content.ContentValues
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.core.backend.Backend
import com.alvitec.core.relay.Filled
import com.alvitec.core.relay.QaMark
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** QA timeline capture + background upload; records into the durable queue. */
class QaTimeline(
    val queue: QaQueueDb,
    private val backend: Backend,
    private val start: JsonObject,
    private val filled: Filled,
    private val scope: CoroutineScope,
) : Timeline {

    /** One unit for the upload actor. */
    private sealed interface Item {
        /**
         * Holds a closure, so on the async path the JSON line is built on the IO writer rather
         * than on the caller's thread.
         */
        class Event(val line: () -> String) : Item
        /**
         * Because it travels through the same channel, the delete runs only after every event
         * queued before it has been stored.
         */
        data object Clear : Item
    }

    // Events handed to the background writer.
    private val inbox = Channel<Item>(Channel.UNLIMITED)
    // Live private-mode switch: when it answers true, transferable QA fields are stripped
    // at the single emit site.
    @Volatile
    var private: () -> Boolean = { false }

    @Volatile
    private var on = false

    override fun getOn(): Boolean = on

    @Volatile
    private var session = ""
    /**
     * Numbers events within a session and is reset by switch, so the session event gets 0.
     */
    private val seq = AtomicLong()
    /**
     * Counts marks handed out per session; the first mark is "c1".
     */
    private val calls = AtomicInteger()
    private val sending = Mutex()
    /**
     * The running periodic upload loop, if any; at most one is kept.
     */
    private var front: Job? = null
    /**
     * Characters written since the last trim.
     */
    private var sinceTrim = 0L

    init {
        // Drains the inbox into the durable queue off the caller's thread.
        scope.launch(Dispatchers.IO) {
            for (item in inbox) {
                when (item) {
                    is Item.Event -> runCatching { store(item.line()) }
                    Item.Clear -> queue.db.delete("event", null, null)
                }
            }
        }
    }

    override fun mark(): QaMark? =
        // Null outside a session and in private mode: nothing staged, nothing sent.
        if (!on || private()) {
            null
        } else {
            QaMark().apply {
                session = this@QaTimeline.session
                call = "c${calls.addAndGet(1)}"
            }
        }

    override fun record(kind: String, fields: JsonObject, sync: Boolean) {
        if (!on) return
        val sid = session
        // Sequence number and time are taken now rather than when the lazy line is built, so they
        // reflect call order.
        val n = seq.getAndIncrement()
        val at = System.currentTimeMillis()
        // Private mode: screen and perf events lose the dropped fields and are marked
        // private; the open kinds pass through unchanged; every other kind is replaced
        // by the private marker alone.
        val fieldsSafe = if (private()) {
            when {
                kind == "screen" || kind.startsWith("perf.") ->
                    JsonObject(fields.filterKeys { it !in PRIVATE_DROPS } + PRIVATE)

                kind in OPEN_KINDS -> fields

                else -> PRIVATE
            }
        } else {
            fields
        }
        val line: () -> String = {
            // Stored line is final: stripped of secret values and bounded in size.
            val clean = strip(fieldsSafe) as JsonObject
            val payload = if (clean.toString().length > 32_000) {
                // Cap long strings first; cut the whole object if it is still too big.
                val textCapped = buildJsonObject {
                    // For example, a 20 000-char string becomes its first 12 000 chars plus an
                    // ellipsis; if the object still serializes above 32 000 chars, it is replaced
                    // by its first 16 000 serialized chars under "cut".
                    clean.forEach { (k, v) ->
                        val safe = if (v is JsonPrimitive && v.isString &&
                            v.content.length > 12_000
                        ) JsonPrimitive(v.content.take(12_000) + "…") else v
                        put(k, safe)
                    }
                }
                if (textCapped.toString().length > 32_000) {
                    buildJsonObject { put("cut", JsonPrimitive(textCapped.toString().take(16_000))) }
                } else {
                    textCapped
                }
            } else {
                clean
            }
            buildJsonObject {
                put("session", sid)
                put("seq", JsonPrimitive(n))
                put("at", JsonPrimitive(at))
                put("kind", kind)
                put("fields", payload)
            }.toString()
        }
        // The sync path writes on the caller's thread and bypasses the channel, so this line can
        // land before earlier async lines; seq keeps the logical order.
        if (sync) {
            runCatching { store(line()) }
        } else {
            // The channel is unlimited, so this never suspends or drops for lack of room.
            inbox.trySend(Item.Event(line))
        }
    }

    fun foreground(front: Boolean) {
        record(
            "app",
            buildJsonObject {
                put(
                    "state",
                    if (front) "front" else "back",
                )
            },
            false,
        )
        // The old loop is cancelled first, so repeated front calls never stack loops.
        this.front?.cancel()
        this.front = null
        if (front) {
            // Upload on a fixed beat; failures double the wait up to the cap.
            this.front = scope.launch {
                var wait = INTERVAL
                while (true) {
                    delay(wait)
                    // For example, the waits run 30 s, then 60, 120, 240 and 480 s on failures,
                    // capped at 600 s; one success resets the wait to 30 s.
                    wait = if (send()) INTERVAL else (wait * 2).coerceAtMost(MAX_BACKOFF)
                }
            }
        } else {
            // Going back makes one upload attempt with no retry loop.
            scope.launch { send() }
        }
    }

    /** Durably enqueue one line; trims the queue after every ~500 000 chars written. */
    @Synchronized
    fun store(line: String) {
        queue.db.insert("event", null, ContentValues().apply { put("line", line) })
        sinceTrim += line.length
        // The counter restarts at zero instead of keeping the overshoot.
        if (sinceTrim > 500_000) {
            sinceTrim = 0
            queue.trim()
        }
    }

    /**
     * Recursively scrub the session's secret values out of an event's fields.
     * Anything not a String is copied through.
     */
    fun strip(el: JsonElement): JsonElement = when (el) {
        is JsonObject -> JsonObject(el.mapValues { (_, v) -> strip(v) })
        is JsonArray -> JsonArray(el.map { strip(it) })
        is JsonPrimitive -> {
            if (!el.isString) {
                el
            } else {
                var s = el.content
                val values = filled.values.value
                // Longest values are replaced first, so with "abc" and "abcdef" the text "abcdef"
                // becomes one "•••" instead of "•••def"; the any check skips the sort when nothing
                // matches.
                if (values.isNotEmpty() && values.any { s.contains(it) }) {
                    values.sortedByDescending { it.length }.forEach { s = s.replace(it, HIDDEN) }
                }
                JsonPrimitive(s)
            }
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    fun switch(active: Boolean) {
        // Activating while already on is ignored, so the session id and counters are kept.
        if (active && on) return
        if (active) {
            // The session id is the first 16 hex chars of a random UUID with the dashes removed.
            session = Uuid.random().toString().replace("-", "").take(16)
            seq.set(0); calls.set(0); on = true
            // Opens every session with the start fields as event 0.
            record("session", start, false)
        } else {
            on = false
            inbox.trySend(Item.Clear)
        }
    }

    suspend fun send(): Boolean = sending.withLock { sendQueued() }

    suspend fun sendQueued(): Boolean {
        // Without a credential nothing is sent.
        if (backend.credential.value == null) return false
        // Returning true while off means the caller does not back off.
        if (!on) return true
        // Lines go out as fetched from the queue: select → POST → consume per batch.
        var lines = withContext(Dispatchers.IO) { queue.pending() }
        while (lines.isNotEmpty()) {
            if (!on) return true
            // Stored rows are already JSON text, so they are joined raw; two rows become
            // {"events":[row1,row2]}.
            val payload = lines.joinToString(prefix = "{\"events\":[", postfix = "]}", separator = ",") { it }
            // Cancellation propagates; every other fault defers the upload.
            val status = try {
                backend.exchange(HttpMethod.Post, "/api/qa", payload) { it.status }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return false   // Transport fault; backoff defers.
            }
            if (status.value !in setOf(400, 413) && !status.isSuccess()) {
                return false   // Retryable: defer.
            }
            // Only the rows sent are consumed; rejected (400/413) rows are dropped too
            // so they cannot block the queue.
            withContext(Dispatchers.IO) { queue.consume(lines) }
            if (!on) return true         // Clear raced the POST: don't chain
            // Keeps posting batches until the queue is empty; batch size is whatever pending
            // returns.
            lines = withContext(Dispatchers.IO) { queue.pending() }
        }
        return true
    }


    companion object {
        // Upload cadence.
        val INTERVAL = 30.seconds
        // Cap for the failure backoff.
        val MAX_BACKOFF = 10.minutes
        const val HIDDEN = "•••"   // Replacement for scrubbed secret values.
        // Kinds that pass through unchanged in private mode.
        val OPEN_KINDS = setOf("session", "app", "feedback", "crash", "anr", "native-crash", "mic", "back")
        // Fields removed from screen and perf events in private mode.
        val PRIVATE_DROPS = setOf("subject", "label")
        /**
         * Marker merged into, or replacing, event fields in private mode.
         */
        val PRIVATE = buildJsonObject { put("private", true) }
    }
}
