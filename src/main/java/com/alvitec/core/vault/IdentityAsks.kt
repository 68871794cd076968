/*
 * The queue of identity asks: SignInPage posts them, and each tab's shell takes out the first ask
 * for its tab (IdentityAskCollector). Asks for tabs that have closed are dropped.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.Browser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Asks waiting for their tab's shell; [say] tells the user an ask's note. */
class IdentityAsks(private val browser: Browser, private val say: (String) -> Unit) {
    /** The asks not yet taken, oldest first; a collector removes what it takes. */
    val queued = MutableStateFlow<List<IdentityAsk>>(emptyList())

    /** The queue as the shells watch it. */
    val asks: StateFlow<List<IdentityAsk>> = queued.asStateFlow()

    /** Queues [ask] while its tab is open and tells its note, if any. */
    fun post(ask: IdentityAsk) {
        if (browser.tab(ask.tab) == null) return
        queued.update { list -> list.filter { browser.tab(it.tab) != null } + ask }
        ask.note?.let(say)
    }
}
