/*
 * Turns a finished transcript into an edit or a send on the sheet. It snapshots the sheet's field
 * and the current page, runs one relay turn, and applies the decoded judgment only if the sheet
 * still matches that snapshot. `judging` marks the turn while it runs, and `earlier` carries
 * unsent words into the next judgment. All lateinit members must be assigned before `judge` is
 * first called.
 */
package com.alvitec.core.voice

import com.alvitec.app.voice.DelegatedSheet
import com.alvitec.core.backend.WireJson
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.shell.Over
import com.alvitec.core.system.Qa
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// judges a finished utterance against the screen and the field it would land in. the relay's "hear"
// feature answers with an optional rewritten request and whether to send it; when no judgment comes
// back, the words are appended to the field as heard.
class Hearing {
    lateinit var relay: ModelRelay
    lateinit var sheet: DelegatedSheet
    lateinit var thoughts: Channel<Any?>

    // the screen the user is on, read live at each judgment, and whether a turn may be judged at all.
    lateinit var over: () -> Over
    lateinit var canJudge: () -> Boolean

    // true while the relay turn of a judgment is in flight.
    lateinit var judging: MutableStateFlow<Boolean>

    // the last words that came back with neither a request nor a send, and when they were heard;
    // passed along as context to a judgment made within 30 seconds.
    var earlier: Pair<String, Long>? = null

    /**
     * Every call records the raw words to the QA timeline when it is on. When `canJudge` is false,
     * no relay turn is made and the words are appended the same way as in `fallback`.
     */
    suspend fun judge(transcript: String) {
        Qa.timeline.let { t ->
            if (t.on) t.record("heard", buildJsonObject { put("text", transcript) }, false)
        }

        // the field is only read while the sheet is shown.
        val held = sheet.shown.value
        // Trimmed so that the comparison after the turn ignores surrounding whitespace. A hidden
        // sheet counts as an empty field.
        val written = if (held) sheet.words.value.trim() else ""
        if (canJudge()) {
            val now = System.currentTimeMillis()
            // Example: words kept at 10_000 ms and judged at 39_999 ms are passed along, but at
            // 40_000 ms they are not. A stale pair is not cleared here.
            val earlier = earlier?.takeIf { (_, at) -> now - at < 30_000L }?.first
            // A written page gives its title. Otherwise a page with a url gives its title and the
            // url part between "://" and the next '/'. When neither applies, the screen is null.
            val screen = over().let { page ->
                page.written?.let { "written page: ${page.title.orEmpty()}" }
                    ?: page.url?.let { "page: ${page.title.orEmpty()} (${it.substringAfter("://").substringBefore('/')})" }
            }
            // The flag is reset in `finally`, so it also drops when the turn throws or the
            // coroutine is cancelled.
            judging.value = true
            val reply = try {
                // Each value is capped at 1000 characters before it is encoded.
                thinking(HearData(screen = screen?.take(1000), field = written.take(1000), earlier = earlier?.take(1000), thought = transcript.take(1000)))
            } finally {
                judging.value = false
            }
            // A null reply and a reply that fails to decode as HearOutput both take the fallback
            // path.
            val out = reply?.let { runCatching { WireJson.decodeFromJsonElement(HearOutput.serializer(), it) }.getOrNull() }
                ?: return fallback(held, written, transcript)

            // the sheet changed while the judgment was out (shown or hidden, or the field edited):
            // the judgment is dropped whole.
            if (sheet.shown.value != held || (held && sheet.words.value.trim() != written)) return

            // A blank or whitespace-only request counts as no request.
            val wrote = out.request?.trim()?.takeIf { it.isNotEmpty() }
            Qa.timeline.let { t ->
                if (t.on) t.record(
                    "judged",
                    buildJsonObject {
                        wrote?.let { put("request", it) }
                        put("send", out.send)
                    },
                    false,
                )
            }

            // words that were neither rewritten nor sent are kept as context for the next thought.
            this.earlier = if (wrote == null && !out.send) transcript to now else null

            // only a request that differs from the field is written into it.
            if (wrote != null && wrote != written) sheet.heard(wrote)

            // send only when there is something to send: the written request, or the field as it stood.
            if (out.send && (wrote ?: written).isNotEmpty()) sheet.send()
        } else if (held) sheet.heard(listOf(written, transcript).filter { it.isNotEmpty() }.joinToString(" "))
    }

    // without a judgment the words are appended to the field, if the sheet was shown.
    private fun fallback(held: Boolean, written: String, transcript: String) {
        if (held) sheet.heard(listOf(written, transcript).filter { it.isNotEmpty() }.joinToString(" "))
    }

    // one relay turn of the "hear" feature: the output of a finished turn, else null.
    private suspend fun thinking(data: HearData): JsonElement? = when (val t = relay.turn(RelayRequest("hear", Feature.HEAR, WireJson.encodeToJsonElement(HearData.serializer(), data), earn = true))) {
        is Turn.Done -> t.output
        else -> null
    }
}
