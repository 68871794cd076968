/*
 * Answers a reader's question by collecting source text from the one place the reader chose,
 * clipping it, and sending it as an `answer` turn through the relay. The payload also carries
 * memories, local time, region, area and the recent thread. Every lateinit supplier, `whereabouts`
 * and `relay` must be assigned before `look` runs, or reading one throws. A completed reply is
 * decoded, stripped of link markup, and returned as a Found with at most one web source.
 */
package com.alvitec.core.custom

import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.system.localNow
import com.alvitec.core.backend.WireJson
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.request.Exchanged
import com.alvitec.core.request.Found
import com.alvitec.core.request.LookIn
import com.alvitec.core.request.Source
import com.alvitec.core.shell.Over

/**
 * Answers a reader's question through the relay's `answer` feature, grounded
 * in the one place the reader chose to look.
 */
class Answers {

    lateinit var page: suspend (Over) -> SourceText?
    lateinit var written: suspend (String) -> SourceText?
    lateinit var history: () -> String
    /**
     * Takes the query text and returns the matching saved items, or null. `look` turns a null
     * result into a "no saved item matches" note instead of giving up.
     */
    lateinit var passwords: (String) -> SavedItems?
    lateinit var memories: () -> List<String>
    lateinit var whereabouts: PhoneWhereabouts
    lateinit var relay: ModelRelay

    /**
     * Look in the one place the reader chose and ask for an answer grounded in
     * what was found there, or null (nothing found there, or no usable reply).
     * [Over.isPrivate] keeps history from being read.
     */
    suspend fun look(
        question: String,
        lookIn: LookIn,
        over: Over,
        thread: List<Exchanged>,
        passwordQuery: String?,
    ): Found? {
        // Every branch of the `when` assigns `place` exactly once, so the val is definitely set
        // before the payload uses it as `from`. Copied text reports itself as "page".
        val place: String
        val text: SourceText? = when (lookIn) {
            LookIn.Page -> {
                place = "page"
                page.invoke(over) ?: return null
            }
            LookIn.Copied -> {
                place = "page"
                // Copied needs `over.written`. If it is absent, or `written` yields null, `look`
                // returns null before the relay is asked.
                val copied = over.written ?: return null
                written.invoke(copied) ?: return null
            }
            // The matching saved item, or a note that none matched.
            LookIn.Passwords -> {
                place = "passwords"
                // Falls back to the question itself when no separate password query is given.
                val query = passwordQuery ?: question
                val found = passwords.invoke(query)
                SourceText(
                    url = "",
                    title = "Passwords",
                    text = found?.text
                        ?: "No saved item matches “$query”.",
                    notes = emptyList(),
                )
            }
            LookIn.History -> {
                place = "history"
                // A private page never reads history.
                val beenThere = when {
                    over.isPrivate -> "History isn't read from a private page."
                    else -> history.invoke().ifBlank { "History is empty." }
                }
                SourceText("", "History", beenThere, emptyList())
            }
            // A web answer has no source text.
            LookIn.Web -> {
                place = "web"
                null
            }
            // A question about AlviTec itself has no source text either.
            LookIn.AlviTec -> {
                place = "alvitec"
                null
            }
        }
        // Let the whereabouts settle before region and area are read.
        whereabouts.settled()
        // Caps each field before sending. For example, a page text of 100,000 characters sends
        // only its first 80,000. This stays null for Web and AlviTec.
        val safe = text?.let {
            it.copy(
                url = it.url.take(4000),
                title = it.title.take(1000),
                text = it.text.take(80000),
            )
        }
        // Only the last 8 exchanges go out, each as "asked · came" capped at 1000 characters. With
        // 12 exchanges, exchanges 5 through 12 are sent.
        val payload = AnswerData(
            question = question.take(4000),
            from = place,
            source = safe,
            memories = memories.invoke(),
            now = localNow(),
            region = whereabouts.region(),
            area = whereabouts.area(),
            thread = thread.takeLast(8).map {
                "${it.asked} · ${it.came}".take(1000)
            },
        )
        // The last argument tells the relay whether the grounding comes from passwords.
        val element = WireJson.encodeToJsonElement(AnswerData.serializer(), payload)
        val turn = relay.turn(
            RelayRequest(
                "answer",
                Feature.ANSWER,
                element,
                null,
                null,
                null,
                true,
                lookIn == LookIn.Passwords,
            )
        )
        // Any turn that isn't Turn.Done, or a Done with null output, ends with no answer.
        val done = (turn as? Turn.Done)?.output ?: return null
        // A decoding failure of any kind returns null instead of propagating.
        val found = try {
            WireJson.decodeFromJsonElement(AnswerOutput.serializer(), done)
        } catch (e: Throwable) {
            return null
        } ?: return null

        // Strip link markup the model leaves in the prose; keep the plain words.
        val words = found.reply.replace(LINK) { it.groupValues[1] }.trim()
        // For example, "see [the guide](page)" becomes "see the guide". A reply that is empty
        // after trimming gives null.
        if (words.isEmpty()) return null

        // Keep only the first source with an http(s) address; the answer
        // stands without one.
        val source = found.sources.firstOrNull {
            it.url.startsWith("https://") || it.url.startsWith("http://")
        }?.let {
            Source().apply {
                // A source with a blank title shows its url instead.
                title = it.title.ifBlank { it.url }
                url = it.url
            }
        }
        // The value, trimmed; null when blank.
        val value = found.value?.trim()?.takeIf { it.isNotEmpty() }
        return Found().apply {
            this.text = words
            this.value = value
            this.source = source
        }
    }

    /**
     * In LINK, group 1 is the link text and group 2 an address without whitespace; only group 1 is
     * kept.
     */
    private companion object {
        /** A markdown link in the model's prose. */
        val LINK = Regex("""\[([^\]]*)]\(([^)\s]*)\)""")
    }
}
