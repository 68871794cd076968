/*
 * The ask pipeline behind the answer sheet: a request typed or said in the ask sheet is first read
 * through the relay (RequestData, RequestOutput), then answered from the one place the reading
 * chose (the open page, or the web when no page is open and the reading failed), started as a
 * task, written up as a page, kept in mind or run as a command. The sheet shows it working,
 * answered or failed. The wiring builds it in `Parts(wiring)` and fills every collaborator; the
 * shell's actions (stop, close, open the source, ask again) work on [current], [job] and [waiting].
 */
package com.alvitec.core.request

import com.alvitec.app.Commands
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.system.localNow
import com.alvitec.app.ui.ShellRequests
import com.alvitec.app.voice.DelegatedTasks
import com.alvitec.core.backend.WireJson
import com.alvitec.core.custom.Answers
import com.alvitec.core.custom.Writer
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.WriteOrder
import com.alvitec.core.shell.WrittenFrom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/** Answers the sheet's questions; every collaborator is assigned by the wiring. */
class Ask {
    lateinit var relay: ModelRelay
    lateinit var scope: CoroutineScope
    lateinit var shell: ShellRequests
    internal lateinit var written: Writer
    lateinit var tasks: DelegatedTasks
    /** The direct commands (the wiring's command list). */
    lateinit var commands: Any
    /** The store of what the app knows of the user (the wiring's query store, kind 22). */
    lateinit var knowing: Any
    lateinit var looking: Answers
    lateinit var whereabouts: PhoneWhereabouts
    /** Keeps a fact the user asked to be kept in mind. */
    lateinit var learning: (String) -> Unit
    /** The web search address of a question, in the chosen search engine. */
    lateinit var searchUrl: (String) -> String
    lateinit var current: MutableStateFlow<AnswerSheet?>
    /** The answer sheet as the shell shows it; null when closed. */
    lateinit var sheet: StateFlow<AnswerSheet?>
    lateinit var showingNow: MutableStateFlow<Boolean>
    /** Whether the voice is judging what it heard, which the sheet shows. */
    lateinit var hearing: StateFlow<Boolean>
    /** The page the question is asked over. */
    lateinit var over: Over
    /** The questions and answers of this sheet, oldest first, sent along with a follow-up. */
    lateinit var exchange: ArrayList<Exchanged>
    /** The answer being worked on, if any. */
    var job: Job? = null
    /** An action the sheet offers with its Waiting line, run once by the shell. */
    var waiting: (() -> Unit)? = null

    /** Shows [shown] for [question] on the answer sheet. */
    fun show(question: String, shown: Shown) {
        current.value = AnswerSheet(question, shown)
        showingNow.value = true
    }

    /**
     * Does [question]: the sheet shows it working while the request is read, then the answer from
     * the place the reading chose, or why none came; a task, a written page or a command closes
     * the sheet. A running answer is cancelled first.
     */
    fun start(question: String) {
        job?.cancel()
        waiting = null
        show(question, Shown.Working("Looking"))
        val over = over
        job = scope.launch {
            val read = try {
                read(question, over)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            when (read?.act) {
                Act.Task -> {
                    tasks.start(question, read.title.orEmpty(), over)
                    close()
                }
                Act.Write -> {
                    val id = UUID.randomUUID().toString()
                    val order = WriteOrder()
                    order.words = question; order.title = read.title ?: question; order.from = WrittenFrom.Web
                    order.tabs = emptyList<String>(); order.isPrivate = over.isPrivate
                    close()
                    written.write(order, id)
                    shell.showWritten(id)
                }
                Act.Remember -> {
                    val fact = read.remember?.trim().orEmpty().ifEmpty { question }
                    learning(fact)
                    show(question, Shown.Answer("Kept in mind · $fact"))
                }
                Act.Command -> {
                    close()
                    (commands as Commands).run(read.command.orEmpty(), CommandCall(question, read.query, over.url, null, listOf(question)))
                }
                else -> answer(question, over, read?.lookIn)
            }
        }
    }

    /** Reads what [question] asks for through the relay, or null when no reading came. */
    private suspend fun read(question: String, over: Over): RequestOutput? {
        val data = RequestData(
            request = question.take(4000),
            page = over.url?.takeIf { over.written == null }?.let { PageRef(it, over.title.orEmpty()) },
            written = over.written?.let { over.title.orEmpty() },
            commands = (commands as Commands).all.map { CommandInfo().apply { name = it.name; does = it.does } },
            memories = looking.memories(),
            now = localNow(),
            thread = exchange.takeLast(8).map { "${it.asked} · ${it.came}".take(1000) },
        )
        val request = RelayRequest("ask", Feature.ANSWER, WireJson.encodeToJsonElement(RequestData.serializer(), data), userStarted = true)
        val done = (relay.turn(request) as? Turn.Done)?.output ?: return null
        return runCatching { WireJson.decodeFromJsonElement(RequestOutput.serializer(), done) }.getOrNull()
    }

    /** Answers [question] from [lookIn]; without one, from the page under the sheet, else the web. */
    private suspend fun answer(question: String, over: Over, lookIn: LookIn?) {
        val place = lookIn ?: if (over.tab != null || over.written != null) LookIn.Page else LookIn.Web
        val found = try {
            looking.look(question, place, over, exchange.toList(), null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (found == null) {
            show(question, Shown.Failed("No answer came · try asking again"))
            return
        }
        exchange += Exchanged().apply { asked = question; came = found.text }
        show(question, Shown.Answer(found.text, found.value, found.source))
    }

    /** Closes the answer sheet: the running answer stops and the exchange starts afresh. */
    fun close() {
        job?.cancel()
        job = null
        waiting = null
        exchange.clear()
        current.value = null
        showingNow.value = false
    }
}
