/*
 * Watches a translation session's more counter for one tab document and starts the next
 * Translator.Pump2 early once two requests are in flight. The flag is checked and set before
 * launching, so a shared ref lets these pumps make that early start only once. The loop ends when
 * the document changes, which is checked only after more changes.
 */
package com.alvitec.core.vault

import com.alvitec.core.translate.Translator
import com.alvitec.core.browser.Tab
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private class SavingSent4Pump(
    private val scope: CoroutineScope,
    private val document: Int,
    private val tab: Tab,
    private val session: Translator.Session,
    private val translator: Translator,
    private val ref: Ref.BooleanRef,
) {
    suspend fun run() {
        val more = session.more
        val intValue = more.value
        // The value present at start is skipped, so the first check comes after one change.
        more.first { it != intValue }
        // Wakes on every change of [more]; once two requests are in flight the next
        // pump is started early, only once.
        while (tab.documents == document) {
            if (!ref.element && session.inFlight >= 2) {
                ref.element = true
                scope.launch { Translator.Pump2(document, tab, session, translator, ref).run() }
            }
            val current = more.value
            more.first { it != current }
        }
    }
}
