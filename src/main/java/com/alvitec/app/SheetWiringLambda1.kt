/*
 * Handles two sheet callbacks selected by classId. Id 0 routes an Action by its kind to opening a
 * URL, running a search, or running a command. Any other id turns a text into feedback, starting
 * or extending a draft unless a private session is active. Both read their collaborators from
 * builder, which must be assigned before invoke, and both return Unit.
 */
package com.alvitec.app

import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.browser.addressOf
import com.alvitec.core.request.Action
import com.alvitec.core.request.CommandCall
import com.alvitec.core.request.PageRef
import com.alvitec.core.shell.Place

/** Sheet wiring lambdas with one argument; [classId] selects which body runs. */
class SheetWiringLambda1(val classId: Int) : (Any?) -> Any? {
    lateinit var builder: Parts

    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val requests = builder.headers as ShellRequests
                val wiring = builder.url as Wiring
                val action = o as Action
                // Branches on the ordinal, so the first three declared kinds map to URL, search
                // and command in that order, and any other ordinal throws.
                when (action.kind.ordinal) {
                    0 -> {
                        val url = action.url
                        if (url != null) {
                            // When addressOf returns null, the raw url is opened unchanged, and
                            // the current private-session flag decides the tab's privacy.
                            requests.open(addressOf(url) ?: url, wiring.browser.privateSession.value)
                        }
                    }
                    1 -> {
                        val query = action.query
                        if (query != null) {
                            requests.open(
                                wiring.settings.searchProvider.value.url(query),
                                wiring.browser.privateSession.value
                            )
                        }
                    }
                    2 -> {
                        val command = action.command
                        if (command != null) {
                            val over = requests.over
                            val pageUrl = over.value.url
                            // The page currently shown over the sheet, if any
                            val ref = if (pageUrl != null) {
                                // A missing title becomes an empty string, so a ref built from a
                                // known URL always has a non-null title.
                                PageRef(pageUrl, over.value.title ?: "", over.value.tab)
                            } else {
                                null
                            }
                            wiring.commands.run(
                                command,
                                CommandCall(command, action.query, action.url, ref, emptyList())
                            )
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return Unit
            }
            else -> {
                val text = o as String
                val wiring = builder.url as Wiring
                if (wiring.browser.privateSession.value) {
                    // The private check comes first, so while private no draft is touched and the
                    // shown place stays as it is.
                    wiring.appCommands.say("Feedback can't be written in a private session \u00b7 end it first")
                } else {
                    val draft = wiring.feedbackDrafts.current()
                    if (draft == null) {
                        // Empty text starts a draft with no initial text, while blank but
                        // non-empty text is passed on as is.
                        wiring.feedbackDrafts.start(if (text.isNotEmpty()) text else null, wiring.feedbackPlace)
                    } else if (!text.isBlank()) {
                        wiring.feedbackDrafts.more(draft, text)
                    }
                    (builder.headers as ShellRequests).place(Place.Feedback)
                }
                return Unit
            }
        }
    }
}
