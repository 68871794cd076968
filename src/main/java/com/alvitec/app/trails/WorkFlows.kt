/*
 * Builds the chat commands that open the feedback and password-organizing work flows or close and
 * show open pages, each handler reading its query and acting through shared Wiring parts such as
 * the browser, history, drafts, organizer and shell. start must run once so processOnScreen
 * mirrors the shell's place: Feedback or Organize while either is shown, null otherwise.
 */
package com.alvitec.app.trails

import com.alvitec.app.Wiring
import com.alvitec.core.request.Command
import com.alvitec.core.shell.Place
import com.alvitec.app.system.UiEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

////
//// Commands that hand off to a work flow or set one up. [commands] is what chat offers.
////

class WorkFlows(val w: Wiring) {

    /** The work flow the shell has on screen, if any. */
    val processOnScreen = MutableStateFlow<Place?>(null)

    /** Feedback, closing and showing pages, and organizing passwords. */
    val commands: List<Command>
        get() = listOf(
            Command("feedback", "Open a feedback draft for AlviTec's developer; query: the words that are already the feedback, as the user said them, if any",
                { call ->
                    if (w.browser.privateSession.value) w.appCommands.say("Feedback can't be written in a private session · end it first")
                    else {
                        // An open draft takes new words through more rather than a second draft
                        // being started; a null or blank query adds nothing to it.
                        val open = w.feedbackDrafts.current()
                        if (open == null) w.feedbackDrafts.start(call.query, w.feedbackPlace)
                        else call.query?.takeIf { it.isNotBlank() }?.let { w.feedbackDrafts.more(open, it) }
                        // The feedback place is shown in both branches, so a call with no query
                        // still opens the draft.
                        w.shell.place(Place.Feedback)
                    }
                }, 12),
            // The user asks to close pages; each keeps its place in History. Private pages are never matched.
            Command("close_pages", "Close open pages the user is done with; each stays in History; query: their ids from <open_pages>, separated by commas",
                { call ->
                    val ids = (call.query ?: "").split(',', ' ', ';').map(String::trim).filter(String::isNotEmpty)
                    val appCommands = w.appCommands
                    // Ids match by prefix, so a query of "a3" closes every non-private open page
                    // whose id starts with "a3"; an empty query yields no ids and closes nothing.
                    val closing = w.history.open().filter { t -> !t.private && ids.any { t.id.startsWith(it) } }
                    if (closing.isEmpty()) appCommands.say("Those pages are already closed")
                    else {
                        closing.forEach { w.browser.close(it) }
                        // This is emitted directly rather than through say so it carries "history"
                        // as a second value; one page gives the singular text, three give "Closed
                        // 3 pages · they're in History".
                        appCommands.sent.tryEmit(UiEvent.Say(
                            if (closing.size == 1) "Closed · it's in History" else "Closed ${closing.size} pages · they're in History", "history"))
                    }
                }, 12),
            Command("show_page", "Show one of the pages the user has open; query: its id from <open_pages>",
                { call ->
                    val id = (call.query ?: "").trim()
                    // The empty check stops a blank query from prefix-matching every id; when
                    // several pages share the prefix, the first wins.
                    val tab = w.history.open().firstOrNull { !it.private && id.isNotEmpty() && it.id.startsWith(id) }
                    if (tab != null) w.browser.show(tab) else w.appCommands.say("That page is already closed")
                }, 4),
            // The user asks to change the saved passwords in words. Opens a review; nothing changes
            // until Apply. Refused in a private session.
            Command("organize_passwords", "Organize or change the saved passwords in words: delete a set of them, groups, tags, services, duplicates; opens a review, nothing changes until Apply; query: what the user asked, in their words",
                { call ->
                    if (w.browser.privateSession.value) w.appCommands.say("Passwords can't be organized in a private session")
                    else {
                        // A null query starts the review with an empty request.
                        w.organize.start(call.query ?: "")
                        w.shell.place(Place.Organize)
                    }
                }, 12),
        )

    /** Follows the shell's place and notes which work flow is on screen. */
    fun start() {
        // The collector lives as long as w.scope, so each further call to start adds another
        // collector.
        w.scope.launch {
            w.shell.current.collect { place ->
                processOnScreen.value = when (place) {
                    Place.Feedback -> place
                    Place.Organize -> place
                    else -> null
                }
            }
        }
    }
}
