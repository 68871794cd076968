/*
 * Keeps feedback notes as Feedback processes and folds each note's typed pieces into its text
 * through the model relay. A note's JSON state is read through work and written through save.
 * Pieces reach add, which starts a turn, queues the piece if a turn is already running, or appends
 * the words as typed when the mode forbids feedback. Each turn runs in a coroutine and registers
 * itself in runs and jobs. When the turn ends it either saves the folded text or appends the
 * pieces as typed, and then starts one new turn for any pieces queued meanwhile.
 */
package com.alvitec.core.system

import com.alvitec.app.Records
import com.alvitec.core.backend.WireJson
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.trails.ProcessKind
import com.alvitec.core.trails.Processes

import java.util.LinkedHashMap

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject


/**
 * Feedback notes kept as processes: typed pieces are folded into the note by the relay, one turn per note at a time,
 * with pieces that arrive meanwhile queued for the next turn.
 */
class FeedbackDrafts(
    internal val processes: Processes,
    private val feedback: Feedback,
    private val relay: ModelRelay,
    internal val screenshots: Records,
    private val mode: StateFlow<Mode>,
    internal val scope: CoroutineScope,
    private val say: (String) -> Unit,
) {

    /**
     * words holds the turn's piece words joined by spaces, and since holds the turn's start time
     * in epoch milliseconds.
     */
    data class Running(val words: String, val since: Long)

    @Serializable
    data class Output(val text: String)

    /** one typed part of a note: what is sent to the relay and what is appended to the note. */
    data class Piece(val said: String, val words: String)

    /**
     * An id is present here only while a turn for that note is in flight, so add and more use it
     * to choose between queueing and sending.
     */
    internal val runs = MutableStateFlow<Map<String, Running>>(emptyMap())
    val running: StateFlow<Map<String, Running>> = runs.asStateFlow()

    /** notes whose latest pieces were appended as typed instead of folded by the relay. */
    internal val asSaidOn = MutableStateFlow<Set<String>>(emptySet())
    val asSaid: StateFlow<Set<String>> = asSaidOn.asStateFlow()

    internal val sendingNow = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Holding each note's job lets gone cancel an in-flight turn.
     */
    private val jobs = LinkedHashMap<String, Job>()
    /**
     * Pieces that arrive during a turn collect here in arrival order and are sent together as the
     * next turn.
     */
    private val waiting = LinkedHashMap<String, MutableList<Piece>>()

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Returns the id of the first Feedback process, or null when there is none.
     */
    fun current(): String? = processes.of(ProcessKind.Feedback).firstOrNull()?.id

    fun gone(id: String) {
        jobs.remove(id)?.cancel()
        waiting.remove(id)
        screenshots.drop(id)
    }

    /**
     * While a turn runs, the piece goes to add and is queued. Otherwise it is appended as typed
     * without the relay, and the note is not marked as said.
     */
    fun more(id: String, words: String) {
        val text = words.trim()
        if (text.isEmpty()) return
        val piece = Piece("typed: $text", text)
        if (id in runs.value) {
            add(id, piece)
        } else {
            asSaid(id, listOf(piece), sent = false)
        }
    }

    /** the attached screenshot, or else the latest one if it was taken no earlier than [OFFER_WINDOW] before the note. */
    internal fun offer(work: FeedbackWork): ShotOffer? {
        work.attached?.let { return ShotOffer(it, true) }
        val latest = screenshots.latest() ?: return null
        val offer = ShotOffer(latest, false)
        // For example, with started at 1,000,000 ms and a window of 600,000 ms, latest is offered
        // only if it is at least 400,000.
        return if (latest >= work.started - OFFER_WINDOW.inWholeMilliseconds) offer else null
    }

    /** appends the pieces' words to the note as they are. */
    fun asSaid(id: String, pieces: List<Piece>, sent: Boolean) {
        val current = work(id) ?: return
        // Blank parts are dropped, so note "a" with pieces "b" and " " becomes "a\nb".
        val thread = (listOf(current.text) + pieces.map { it.words })
            .filter { it.isNotBlank() }.joinToString("\n")
        // Truncation keeps the first LIMIT characters, so the oldest text survives.
        save(id, current.copy(text = thread.take(LIMIT)))
        if (sent) {
            asSaidOn.update { it + id }
        }
    }

    fun add(id: String, piece: Piece) {
        if (work(id) == null) return
        // A new piece clears the typed-append mark, because it will be folded or queued again.
        asSaidOn.update { it - id }
        if (id in runs.value) {
            waiting.getOrPut(id) { mutableListOf() } += piece
            return
        }
        // This returns Unit from asSaid, so the piece is kept in the note even when the relay is
        // not allowed.
        if (!mode.value.allows(Activity.Feedback, true)) return asSaid(id, listOf(piece), sent = false)
        turn(id, listOf(piece))
    }

    /** folds the pieces into the note through the relay. */
    fun turn(id: String, pieces: List<Piece>) {
        val current = work(id) ?: return
        // The entry is registered before launch, so a piece arriving right away is queued instead
        // of starting a second turn.
        runs.update {
            it + (id to Running(
                words = pieces.joinToString(" ") { piece -> piece.words },
                since = now(),
            ))
        }
        val job = scope.launch {
            // set only when the relay gave no new text, so the pieces are appended as typed
            var unfolded = false
            try {
                /** a note without a talk yet starts one from its text. */
                val talk = current.talk ?: FeedbackTalk(
                    buildJsonObject { put("text", JsonPrimitive(current.text)) },
                    emptyList(),
                    current.text,
                )
                /** the note was changed since the relay last saw it: tell it what it reads now. */
                val notes = if (talk.known != current.text) {
                    // The whole update, including its header, is capped at LIMIT characters.
                    listOf("AlviTec: the note now reads:\n${current.text}".take(LIMIT))
                } else {
                    emptyList()
                }
                val said = pieces.map { it.said.take(LIMIT) }
                val output = relay.turn(
                    RelayRequest(
                        "feedback",
                        Feature.FEEDBACK,
                        talk.data,
                        history = talk.history,
                        said = notes + said.takeLast(20 - notes.size),
                        onDevice = true,
                    )
                )
                // text is null when the turn is not Done or its output does not decode as Output.
                val text = (output as? Turn.Done)?.output?.let { element ->
                    runCatching { WireJson.decodeFromJsonElement(Output.serializer(), element).text }.getOrNull()
                }
                // If the note was removed during the turn, nothing is saved. Because unfolded
                // stays false, the pieces are not appended either.
                val latest = work(id) ?: return@launch
                if (output is Turn.Done && text != null) {
                    val folded = text.trim().take(LIMIT)
                    // known is set to the folded text, so the next turn sends no change note
                    // unless the text is edited meanwhile.
                    save(id, latest.copy(text = folded, talk = FeedbackTalk(talk.data, talk.history + output.blob, folded)))
                    return@launch
                }
                if (output is Turn.Failed && !output.retryable) {
                    // A non-retryable failure drops the talk, so the next turn starts a fresh one
                    // from the note's text.
                    save(id, latest.copy(talk = null))
                }
                unfolded = true
            } finally {
                jobs.remove(id)
                runs.update { it - id }
                if (unfolded) asSaid(id, pieces, sent = true)
                /** pieces that arrived while this turn ran. */
                val next = waiting.remove(id)
                if (next != null && work(id) != null) {
                    if (mode.value.allows(Activity.Feedback, true)) {
                        // All queued pieces go into a single new turn, which registers itself
                        // again before this finally returns.
                        turn(id, next)
                    } else {
                        asSaid(id, next, sent = false)
                    }
                }
            }
        }
        jobs[id] = job
    }

    /** A spoken piece: folded into the note through the relay like any added piece. */
    fun say(id: String, words: String) {
        val text = words.trim()
        if (text.isEmpty()) return
        add(id, Piece("said: $text", text))
    }

    /** Stops the change running on the note; the note stays as it was, and queued pieces are dropped. */
    fun cancel(id: String) {
        waiting.remove(id)
        jobs.remove(id)?.cancel()
    }

    /** Asks the relay again to fold a note whose words went in as said. */
    fun retry(id: String) {
        if (id in runs.value || !mode.value.allows(Activity.Feedback, true)) return
        asSaidOn.update { it - id }
        turn(id, emptyList())
    }

    /**
     * Hands the draft to the feedback outbox; once stored, the draft and its process end. The
     * outcome is said, and the sending mark is cleared whatever happens.
     */
    internal suspend fun upload(draft: FeedbackWork, attachment: ByteArray?, id: String) {
        try {
            val delivery = feedback.words(draft.text, draft.place, attachment) {
                gone(id)
                processes.end(id)
            }
            say.invoke(when (delivery) {
                Delivery.Sent -> "Feedback sent · thank you"
                Delivery.Refused -> "Feedback refused by the server"
                Delivery.Waiting -> "Feedback saved · it goes out when AlviTec is reachable"
            })
        } finally {
            sendingNow.update { it - id }
        }
    }

    internal fun save(id: String, idea: FeedbackWork) {
        // Ids without a process are ignored, so late saves after removal do nothing.
        if (processes.get(id) == null) return
        processes.setWork(id, WireJson.encodeToString(FeedbackWork.serializer(), idea))
    }

    /** opens a feedback process for a note and returns its id. */
    fun start(note: String?, source: String): String {
        // A null note becomes an empty string capped at LIMIT.
        val thought = note?.trim().orEmpty().take(LIMIT)
        return processes.start(ProcessKind.Feedback, emptyList<Any>()).also {
            save(it, FeedbackWork(thought, source, now(), null, null))
        }
    }

    internal fun work(id: String): FeedbackWork? {
        // A missing record, another process kind, absent work or undecodable JSON all give null,
        // which every caller treats as the note being gone.
        val record = processes.get(id)?.takeIf { it.kind == ProcessKind.Feedback } ?: return null
        val json = record.work ?: return null
        return runCatching { WireJson.decodeFromString(FeedbackWork.serializer(), json) }.getOrNull()
    }

    companion object {
        val OFFER_WINDOW = 10.minutes
        private const val LIMIT = 8000
    }
}
