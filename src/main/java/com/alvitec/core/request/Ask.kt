/*
 * The ask pipeline behind the answer sheet: a question typed or said in the ask sheet is answered
 * through the relay from the one place it is looked up in (the open page, or the web when no page
 * is open), and the sheet shows it working, answered or failed. The wiring builds it in
 * `Parts(wiring)` and fills every collaborator; the shell's actions (stop, close, open the
 * source, ask again) work on [current], [job] and [waiting].
 */
package com.alvitec.core.request

import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.ui.ShellRequests
import com.alvitec.app.voice.DelegatedTasks
import com.alvitec.core.custom.Answers
import com.alvitec.core.custom.Writer
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.shell.Over
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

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
    /** What the memory has learned of the user, one line each. */
    lateinit var learning: () -> List<String>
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
     * Answers [question]: the sheet shows it working, then the answer from the open page (from
     * the web when no page is open), or why none came. A running answer is cancelled first.
     */
    fun start(question: String) {
        job?.cancel()
        waiting = null
        show(question, Shown.Working("Looking"))
        val over = over
        val lookIn = if (over.tab != null || over.written != null) LookIn.Page else LookIn.Web
        job = scope.launch {
            val found = try {
                looking.look(question, lookIn, over, exchange.toList(), null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (found == null) {
                show(question, Shown.Failed("No answer came · try asking again"))
                return@launch
            }
            exchange += Exchanged().apply { asked = question; came = found.text }
            show(question, Shown.Answer(found.text, found.value, found.source))
        }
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
